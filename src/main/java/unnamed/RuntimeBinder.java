package unnamed;

import android.os.Binder;

import com.syrivio.rebuild.vpn.VpnRuntimeService;

/** Local binder: clients in the app get the VPN service itself. */
public final class RuntimeBinder extends Binder {
    public final VpnRuntimeService service;

    public RuntimeBinder(VpnRuntimeService service) {
        this.service = service;
    }
}
