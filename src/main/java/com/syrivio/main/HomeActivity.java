/*
 * Runs the signed-in main screen: the server list, the selected server's flag and names, the
 * tunnel status and the connect button. A selection is written to two preference files:
 * connection_data holds what the screen shows, and rebuild_ui holds the 1-based server_id the VPN
 * service connects. showSelection keeps the two in step. Between onStart and onStop the activity
 * binds VpnRuntimeService and registers stateListener, which redraws on each state. The connect
 * button goes through toggleConnection, which pauses an active tunnel or gets VPN permission and
 * then connects.
 */
package com.syrivio.main;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrivio.main.Util.ServerAdapter;
import com.syrivio.main.Util.Utils;
import com.syrivio.main.model.Server;
import com.syrivio.rebuild.TeklanApplication;
import com.syrivio.rebuild.vpn.VpnRuntimeService;

import java.util.List;

import unnamed.RuntimeBinder;
import unnamed.StateListener;
import unnamed.TunnelState;

/**
 * Home screen: the saved servers, the selected one, the tunnel state and the connect button.
 */
public class HomeActivity extends AppCompatActivity implements ServerAdapter.OnItemClickListener {
    RecyclerView recyclerView;
    ImageView flag;
    TextView country, city, status;
    Button connect;
    List<Server> servers;
    VpnRuntimeService service;
    // "connect on app launch": done once, when the service is first bound
    boolean autoStartPending;

    final StateListener stateListener = new StateListener() {
        @Override
        public void onStateChanged(TunnelState state) {
            status.setText(VpnRuntimeService.statusTextFor(state.phase));
            showSelection();
        }
    };

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a RuntimeBinder carries the service; any other binder leaves service null, so
            // toggleConnection stays a no-op.
            if (!(binder instanceof RuntimeBinder)) {
                return;
            }
            service = ((RuntimeBinder) binder).service;
            service.stateListeners.add(stateListener);
            // Runs the listener once with the current state, so the status text is right before
            // the next change arrives.
            stateListener.onStateChanged(service.currentState);
            if (autoStartPending) {
                autoStartPending = false;
                // Only a tunnel that is not active is started; toggleConnection on an active one
                // would pause it instead.
                if (!service.currentState.active) {
                    toggleConnection();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Utils.readislogin(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_home);

        recyclerView = findViewById(R.id.recycler_view);
        flag = findViewById(R.id.iv_flag_home);
        country = findViewById(R.id.tv_country_home);
        city = findViewById(R.id.tv_city_home);
        status = findViewById(R.id.tv_status);
        connect = findViewById(R.id.btn_connection);

        // The list keeps the order of the saved login response, and that order is what the 1-based
        // server_id counts.
        servers = Utils.readservers(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ServerAdapter(servers, this, this));
        showSelection();

        findViewById(R.id.ivSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
            }
        });
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleConnection();
            }
        });
        autoStartPending = Utils.readautoStart(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, VpnRuntimeService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the home screen is showing, so the service may auto-connect again
        ((TeklanApplication) getApplication()).mainLaunching = false;
    }

    @Override
    protected void onStop() {
        // The listener is removed before the reference is dropped, so the service keeps no
        // callback into a stopped activity. The unbind matches the bind that onStart makes each
        // time.
        if (service != null) {
            service.stateListeners.remove(stateListener);
            service = null;
        }
        unbindService(connection);
        super.onStop();
    }

    /** Pauses a tunnel that is up; otherwise asks for VPN permission if needed and connects. */
    void toggleConnection() {
        if (service == null) {
            return;
        }
        if (service.currentState.active) {
            service.pauseAutomation();
            return;
        }
        // prepare returns an intent while the user has not yet granted this app VPN permission,
        // and null once granted. The answer comes back to onActivityResult with request code 1.
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            startActivityForResult(permission, 1);
        } else {
            connectSelected();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted permission connects; a refusal leaves the tunnel as it was.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            connectSelected();
        }
    }

    private void connectSelected() {
        SharedPreferences selection = getSharedPreferences("rebuild_ui", MODE_PRIVATE);
        // Example: no server tapped yet, and the ip in connection_data matches the third server,
        // so onItemClicked stores server_id 3 before resumeConnection reads it. With no match,
        // getInt falls back to 1, the first server.
        if (!selection.contains("server_id")) {
            // nothing tapped yet: take the server the list shows as selected
            String ip = getSharedPreferences("connection_data", MODE_PRIVATE).getString("ip", "");
            for (Server server : servers) {
                if (server.GetIP().equals(ip)) {
                    onItemClicked(server);
                }
            }
        }
        if (service != null) {
            service.resumeConnection(selection.getInt("server_id", 1));
        }
    }

    @Override
    public void onItemClicked(Server server) {
        getSharedPreferences("connection_data", MODE_PRIVATE).edit()
                .putString("city", server.GetCity())
                .putString("country", server.GetCountry())
                .putString("image", server.GetImage())
                .putString("ip", server.GetIP())
                .putString("port", server.GetPort())
                .apply();
        TeklanApplication application = (TeklanApplication) getApplication();
        application.selectedLocation = server.GetCity() + ", " + server.GetCountry();
        application.selectedFlag = server.GetImage();
        // the VPN service numbers the servers 1..n in list order
        getSharedPreferences("rebuild_ui", MODE_PRIVATE).edit()
                .putInt("server_id", servers.indexOf(server) + 1)
                .putString("location", application.selectedLocation)
                .putString("location_flag", application.selectedFlag)
                .apply();
        showSelection();
    }

    private void showSelection() {
        SharedPreferences selected = getSharedPreferences("connection_data", MODE_PRIVATE);
        // the server the VPN service connects, when listed, is the one shown and highlighted
        int id = getSharedPreferences("rebuild_ui", MODE_PRIVATE).getInt("server_id", 0);
        // Example: server_id is 2 but connection_data holds the first server's ip.
        // onItemClicked(servers.get(1)) rewrites connection_data and calls showSelection again,
        // which now finds the two equal and draws. A server_id of 0 (none stored) or past the end
        // skips this step.
        if (id >= 1 && id <= servers.size() && !servers.get(id - 1).GetIP().equals(selected.getString("ip", ""))) {
            onItemClicked(servers.get(id - 1));
            recyclerView.getAdapter().notifyDataSetChanged();
            return;
        }
        // getIdentifier looks the stored image name up as a drawable of this package and gives 0
        // when no drawable has that name.
        flag.setImageResource(getResources().getIdentifier(selected.getString("image", ""), "drawable", getPackageName()));
        country.setText(selected.getString("country", ""));
        city.setText(selected.getString("city", ""));
    }
}
