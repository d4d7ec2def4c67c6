/*
 * Settings screen that shows the stored username and expiry text, opens other screens and logs the
 * user out. While it is in the foreground it stays bound to OpenVPNService: onResume binds,
 * onPause unbinds, and the connection callbacks keep mService set only while the binding is live.
 * Logout first stops a running tunnel through stop_vpn, which needs mService to reach the service,
 * and then wipes the saved credentials.
 */
package com.syrivio.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syrivio.main.Util.Utils;

import de.blinkt.openvpn.core.App;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

public class SettingsActivity extends AppCompatActivity {
    TextView exp,user;
    Button btn_logout;
    /**
     * Language code last applied to this screen; it is static, so every instance shares it and it
     * survives recreate().
     */
    static String SavedLanguage = "";

    @Override
    protected void onResume() {
        super.onResume();
        // This runs before binding, so a language change rebuilds the activity under the new
        // language. The new value is recorded first so the recreated instance does not recreate
        // again.
        if(SavedLanguage!=Utils.readlanguage(this).getLanguage()){
            SavedLanguage = Utils.readlanguage(this).getLanguage();
            recreate();
        }
        Intent intent=new Intent(this,OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE starts the service if needed; each bind here is matched by the unbind
        // in onPause, so the two calls must stay paired.
        bindService(intent, mConnection,  Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(mConnection);
    }

    /**
     * Remote handle to the VPN service; it is null before onServiceConnected and after a
     * disconnect, so callers must check it.
     */
    IOpenVPNServiceInternal mService;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mService =  IOpenVPNServiceInternal.Stub.asInterface(service);

        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };

    /**
     * Marks the connection as down in shared state (App.connection_status, the abort flag and the
     * saved profile) before asking the service to stop. When the service is not bound yet, only
     * that state changes and no stop request is sent.
     */
    public void stop_vpn(){
        App.connection_status = 0;
        OpenVPNService.abortConnectionVPN = true;
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService != null) {
            try {
                mService.stopVPN(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        Window window = getWindow();
        window.setStatusBarColor(Color.argb(255, 6, 9, 25));

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        SavedLanguage = Utils.readlanguage(this).getLanguage();

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        exp = findViewById(R.id.memExp);
        exp.setText(getString(R.string.expires)+Utils.readexpiry(getApplicationContext()));

        user = findViewById(R.id.username);
        user.setText(Utils.readusername(getApplicationContext()));


        btn_logout = findViewById(R.id.btnLogout);
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tunnel is stopped only when App.connection_status is nonzero; a status of 0
                // goes straight to logout.
                if(App.connection_status != 0){
                    stop_vpn();
                }

                logout();
            }
        });
    }

    /**
     * Blanks the saved username and password and clears the login flag before opening
     * LoginActivity. NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login
     * screen cannot return here.
     */
    public void logout() {
        Utils.saveusername(getApplicationContext(),"");
        Utils.savepassword(getApplicationContext(),"");
        Utils.saveislogin(getApplicationContext(), false);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void vpnSetAct(View view) {
        Intent intent = new Intent(this,VpnSettings.class);
        startActivity(intent);
    }

    public void speedAct(View view) {
        Intent intent = new Intent(this,SpeedTest.class);
        startActivity(intent);
    }

    public void viewLogs(View view) {
        Intent intent = new Intent(this,ViewLogsActivity.class);
        startActivity(intent);
    }


    public void languageSet(View view) {
        Intent intent = new Intent(this,LanguageSelectActivity.class);
        startActivity(intent);
    }

    public void webSite(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://provider.example/"));
        startActivity(browserIntent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }



}
