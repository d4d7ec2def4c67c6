package unnamed;

import android.content.SharedPreferences;

import com.syrivio.rebuild.vpn.VpnRuntimeService;

/** A change of the VPN options may start or end automation: re-check on the main thread. */
public final class OptionsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final VpnRuntimeService service;

    public OptionsListener(VpnRuntimeService service) {
        this.service = service;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        service.mainHandler.post(new IndexedPoster(4, service));
    }
}
