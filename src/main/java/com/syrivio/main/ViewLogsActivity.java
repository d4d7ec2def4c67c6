/*
 * Shows the VPN log in a text box that does not raise the keyboard and lets the user copy it.
 * Lines already buffered by VpnStatus are loaded once in onCreate. The activity then registers as
 * a log listener so newLog appends later lines, and onDestroy removes it.
 */
package com.syrivio.main;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VpnStatus;

public class ViewLogsActivity extends AppCompatActivity implements VpnStatus.LogListener {
    EditText logTxt;
    Button copyBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_logs);
        Window window = getWindow();
        window.setStatusBarColor(Color.argb(255, 6, 9, 25));
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        logTxt = findViewById(R.id.logTxtView);
        copyBtn = findViewById(R.id.copy_btn);

        // Keeps the soft keyboard from opening when the box is focused.
        logTxt.setShowSoftInputOnFocus(false);


        // show the buffered log, leaving out lines that match the filter words
        LogItem[] logItems = VpnStatus.getlogbuffer();
        for (LogItem logItem : logItems) {
            String li = logItem.getString(this);
            // A line is skipped when it contains either phrase; contains is case-sensitive, so
            // "VPN Shop" still appears.
            if (!(li.contains("vpn shop") || li.contains("vpnshop"))) {
                logTxt.append("\n" + li);
            }
        }


        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
                // The clip holds the box's whole current text, including lines appended by newLog.
                ClipData clip = ClipData.newPlainText("OpenVPN Log", logTxt.getText());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(), getString(R.string.log_copied), Toast.LENGTH_LONG).show();
            }
        });

        // Registered after the buffer is shown, so later lines arrive through newLog.
        VpnStatus.addLogListener(this);
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops VpnStatus from calling newLog on a destroyed activity's
        // views.
        VpnStatus.removeLogListener(this);
        super.onDestroy();
    }

    @Override
    public void newLog(LogItem logItem) {
        String li = logItem.getString(this);
        // Live lines are checked only for "vpn shop", while the buffer load also drops "vpnshop".
        if (!(li.contains("vpn shop"))) {
            logTxt.append("\n" + li);
        }
        logTxt.setSelection(10);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
