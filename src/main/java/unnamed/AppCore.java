package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.syrivio.main.Util.Utils;
import com.syrivio.main.model.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * The user and server model the VPN service reads. It is what the sign-in screen stored: signed in
 * is the saved login flag, the servers are those of the saved login response. When the login flag
 * changes (sign-in, logout), the listeners hear of it on the handler.
 */
public final class AppCore {
    public final Handler handler = new Handler(Looper.getMainLooper());
    final Context context;
    final List<GuardedListener> listeners = new ArrayList<>();

    // kept here because SharedPreferences holds its listeners weakly
    private final SharedPreferences.OnSharedPreferenceChangeListener loginWatcher =
            (preferences, key) -> {
                if (Utils.KEY_LOGIN.equals(key)) {
                    handler.post(new CoreTask(this, 3));
                }
            };

    public AppCore(Context context) {
        this.context = context;
        Utils.prefs(context).registerOnSharedPreferenceChangeListener(loginWatcher);
    }

    public UserSnapshot snapshot() {
        boolean signedIn = Utils.readislogin(context);
        List<ServerInfo> servers = new ArrayList<>();
        if (signedIn) {
            List<Server> saved = Utils.readservers(context);
            for (int i = 0; i < saved.size(); i++) {
                servers.add(new ServerInfo(i + 1, saved.get(i)));
            }
        }
        return new UserSnapshot(false, signedIn, servers);
    }

    void notifyListeners() {
        UserSnapshot snapshot = snapshot();
        for (GuardedListener listener : new ArrayList<>(listeners)) {
            listener.accept(snapshot);
        }
    }
}
