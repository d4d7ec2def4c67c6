/*
 * Lets the user pick or type a primary and secondary DNS address and stores them through Utils as
 * one dash-joined string. onCreate loads any stored pair into the two fields and wires the
 * buttons. Clear stores an empty string, and save checks both fields as IP addresses before
 * storing them. Choosing a preset in the spinner fills both fields from the list map and presses
 * the save button, so presets go through the same check and storage path.
 */
package com.syrivio.main;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syrivio.main.Util.Utils;

import java.util.HashMap;
import java.util.Map;

public class ActivitySmartDns extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    Spinner defs;
    Button clr, save;
    EditText dns1, dns2;

    /**
     * Maps each preset name shown in the spinner to its pair in the same "primary-secondary" form
     * used for storage, so one split handles both.
     */
    Map<String, String> list = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_dns);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        list.put("Google", "8.8.8.8-8.8.4.4");
        list.put("Cloudflare", "1.1.1.1-1.0.0.1");
        list.put("Quad9", "9.9.9.9-149.112.112.112");
        list.put("OpenDNS", "208.67.222.222-208.67.220.220");
        list.put("Comodo", "8.26.56.26-8.20.247.20");

        dns1 = findViewById(R.id.dns1);
        dns2 = findViewById(R.id.dns2);
        clr = findViewById(R.id.clrBtn);
        save = findViewById(R.id.saveBtn);
        defs = findViewById(R.id.spinner3);
        defs.setOnItemSelectedListener(this);

        String dns = Utils.readdns(getApplicationContext());

        // stored as "primary-secondary", empty when cleared
        if (!"".equals(dns)) {
            // Relies on the stored value holding both addresses joined by a single dash, as the
            // save handler writes it; dd[0] is the primary and dd[1] the secondary.
            String[] dd = dns.split("-");
            dns1.setText(dd[0]);
            dns2.setText(dd[1]);
        }

        clr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty string is what onCreate treats as no stored pair, so the fields stay
                // blank on the next launch.
                Utils.savedns(getApplicationContext(), "");
                dns1.setText("");
                dns2.setText("");

                Toast.makeText(ActivitySmartDns.this, getString(R.string.dns_cleared), Toast.LENGTH_SHORT).show();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String d1 = dns1.getText().toString();
                String d2 = dns2.getText().toString();


                if (Patterns.IP_ADDRESS.matcher(d1).matches() && Patterns.IP_ADDRESS.matcher(d2).matches()) {
                    String dns = d1 + "-" + d2;
                    Utils.savedns(getApplicationContext(), dns);
                    Toast.makeText(ActivitySmartDns.this, getString(R.string.dns_setting_saved), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ActivitySmartDns.this, getString(R.string.valid_ip_req), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner item text is the lookup key; an item with no entry in list gives null and
        // leaves the fields unchanged.
        String item = parent.getItemAtPosition(position).toString();
        String dns = list.get(item);

        if (dns != null) {
            String[] dd = dns.split("-");
            dns1.setText(dd[0]);
            dns2.setText(dd[1]);
            // Runs the save listener, so the preset is checked, stored and confirmed by toast at
            // once.
            save.performClick();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
