/*
 * Screen of VPN options where each switch shows a value read through Utils and writes it back on
 * every change. The switches are set from the stored values before their listeners are attached,
 * so loading does not trigger a save. The screen also shows the chosen smart DNS or the off label,
 * refreshed on each resume, and hides the boot-start option on Android 9 and later. Buttons open
 * the system VPN settings, the DNS screen and the allowed-apps screen.
 */
package com.syrivio.main;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.syrivio.main.Util.Utils;

import de.blinkt.openvpn.core.App;

public class VpnSettings extends AppCompatActivity {
    SwitchCompat mSwitch,bSwitch,ipv6,adBlocker;
    SwitchCompat protoSwitch;
    TextView protot,dnstxt,overlay;
    Button btn_seeting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_settings);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);



        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        // overlay is looked up only in this branch, so the field stays null when App.isStart is
        // false.
        if(App.isStart) {
            overlay = findViewById(R.id.activeOverlay);
            overlay.setVisibility(View.VISIBLE);
        }


        protot = findViewById(R.id.protoText);

        protoSwitch = findViewById(R.id.vpn_protocol);

        // A checked switch means TCP and an unchecked one means UDP, and the label shows the
        // matching name.
        protot.setText("VPN Protocol - "+(Utils.readProto(getApplicationContext()) ? "TCP" : "UDP"));
        protoSwitch.setChecked(Utils.readProto(getApplicationContext()));

        protoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The label is rebuilt from the saved value rather than from b, so it shows what
                // Utils stored.
                Utils.saveProto(getApplicationContext(),b);
                protot.setText("VPN Protocol - "+(Utils.readProto(getApplicationContext()) ? "TCP" : "UDP"));
            }
        });

        adBlocker = findViewById(R.id.adbswitch);
        adBlocker.setChecked(Utils.readAdBlocker(getApplicationContext()));
        adBlocker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Utils.saveAdBlocker(getApplicationContext(),b);
            }
        });

        mSwitch = findViewById(R.id.switch1);
        mSwitch.setChecked(Utils.readautoStart(getApplicationContext()));
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Utils.saveautoStart(getApplicationContext(),b);
            }
        });

        ipv6 = findViewById(R.id.ipv6Switch);
        ipv6.setChecked(Utils.readIpv6(getApplicationContext()));
        ipv6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Utils.saveIpv6(getApplicationContext(),b);
            }
        });
        bSwitch = findViewById(R.id.bootSwitch);
        bSwitch.setChecked(Utils.readbootStart(getApplicationContext()));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            bSwitch.setVisibility(View.GONE);
            findViewById(R.id.devstarttxt).setVisibility(View.GONE);
        }

        bSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                    bSwitch.setChecked(false);
                    Toast.makeText(getBaseContext(), "Warning!\nThis feature does not work on devices with Android 9 (Pie) or greater!", Toast.LENGTH_LONG).show();
                }else {
                    // Saving boot start also sets the auto-start switch to the same value. When
                    // that changes its state, mSwitch's listener saves auto-start too, so turning
                    // boot start on or off does the same to auto-start.
                    Utils.savebootStart(getApplicationContext(), b);
                    mSwitch.setChecked(b);
                }
            }
        });

        btn_seeting = findViewById(R.id.btnvpn_seeting);
        btn_seeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // Action for the system VPN settings screen. On a device with no screen for
                    // it, startActivity throws, and the catch shows a short toast instead.
                    Intent intent = new Intent("android.net.vpn.SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Vpn setting not found on this device", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dnstxt = findViewById(R.id.smartDNS);

        // An empty stored value means no smart DNS is set and shows the off label; any other value
        // is shown as it is.
        String d = Utils.readdns(this);
        if(d.equals("")){
            dnstxt.setText(getString(R.string.off));
        }else
            dnstxt.setText(d);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The value is read again on every resume, so a choice made in ActivitySmartDns appears on
        // return.
        String d = Utils.readdns(this);
        if(d.equals("")){
            dnstxt.setText(getString(R.string.off));
        }else
            dnstxt.setText(d);
    }

    public void dnsAct(View view){
        Intent intent = new Intent(this,ActivitySmartDns.class);
        startActivity(intent);
    }

    public void setApps(View view){
        Intent intent = new Intent(this,AllowedVpnApps.class);
        startActivity(intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
