/*
 * Shows every installed app in a list and keeps one set of package names in step with the row
 * checkboxes. onCreate loads the set into the allowed field. Each row the adapter builds reads
 * that field to tick its box. Each box change edits the field and writes the whole set back
 * through Utils.saveAllowedApps.
 */
package com.syrivio.main;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syrivio.main.Util.Utils;

import java.util.List;
import java.util.Set;

/**
 * Lists the installed apps with a checkbox each. The checked apps are the ones the tunnel carries;
 * the set is saved on every change.
 */
public class AllowedVpnApps extends AppCompatActivity {
    ListView list;
    Set<String> allowed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allowed_vpn_apps);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // readAllowedApps returns a new HashSet, so the rows can add to and remove from this
        // field; the stored value only changes when it is saved.
        allowed = Utils.readAllowedApps(this);
        final PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);

        list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<ApplicationInfo>(this, R.layout.app_row_item, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused when the ListView offers one, so every view in it is
                // set again here for the new app.
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.app_row_item, parent, false);
                final ApplicationInfo app = getItem(position);
                ((ImageView) row.findViewById(R.id.app_icon)).setImageDrawable(app.loadIcon(pm));
                ((TextView) row.findViewById(R.id.list_app_name)).setText(app.loadLabel(pm));
                ((TextView) row.findViewById(R.id.app_package)).setText(app.packageName);
                CheckBox box = row.findViewById(R.id.chkbox);
                // A recycled row still carries the listener of the app it showed before. Without
                // clearing it, setChecked would add or remove that earlier app and save the set.
                box.setOnCheckedChangeListener(null);
                box.setChecked(allowed.contains(app.packageName));
                box.setOnCheckedChangeListener((button, checked) -> {
                    if (checked) {
                        allowed.add(app.packageName);
                    } else {
                        allowed.remove(app.packageName);
                    }
                    Utils.saveAllowedApps(AllowedVpnApps.this, allowed);
                });
                return row;
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
