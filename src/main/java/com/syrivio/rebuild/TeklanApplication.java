/*
 * Process-wide state shared by the app's components: the core built once in onCreate, lock and
 * main-launch flags, and volatile connection state and selected location fields, so a write on one
 * thread is seen by readers on others.
 */
package com.syrivio.rebuild;

import android.app.Application;

import unnamed.AppCore;
import unnamed.FailureReason;
import unnamed.TunnelState;
import unnamed.TunnelStats;

public final class TeklanApplication extends Application {
    public AppCore core;
    public boolean ready;
    public boolean locked;
    public boolean mainLaunching;
    public volatile TunnelState connectionState = new TunnelState(new TunnelStats(), "", 0L, 0L, 0L,
            FailureReason.NONE);
    public volatile String selectedLocation = "";
    public volatile String selectedFlag = "";

    @Override
    public void onCreate() {
        super.onCreate();
        core = new AppCore(this);
    }
}
