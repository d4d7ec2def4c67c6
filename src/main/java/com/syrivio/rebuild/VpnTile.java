/*
 * Quick Settings tile for the VPN. While the system has the tile listening, it sets the icon and
 * runs the refresher at once, first removing any copy already queued on the main handler; stopping
 * listening removes that queued run. A click lazily creates one controller, reused by later
 * clicks, and passes it a task through unlockAndRun so it runs after the device is unlocked.
 * Destroy releases the controller and stops listening.
 */
package com.syrivio.rebuild;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.syrivio.main.R;

import unnamed.ControllerTask;
import unnamed.IndexedFunction;
import unnamed.TileController;
import unnamed.TileRefresher;

public final class VpnTile extends TileService {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final TileRefresher refreshTask = new TileRefresher(this);

    public TileController controller;
    public boolean listening;

    @Override
    public void onStartListening() {
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_vpn_notification));
        }
        listening = true;
        mainHandler.removeCallbacks(refreshTask);
        refreshTask.run();
    }

    @Override
    public void onStopListening() {
        listening = false;
        mainHandler.removeCallbacks(refreshTask);
    }

    @Override
    public void onClick() {
        if (controller == null) {
            controller = new TileController(this, new IndexedFunction(15, this));
        }
        unlockAndRun(new ControllerTask(controller, 1));
    }

    @Override
    public void onDestroy() {
        if (controller != null) {
            controller.release();
        }
        onStopListening();
        super.onDestroy();
    }

    public static void openQuickControl(VpnTile tile) {
        Intent intent = new Intent(tile, QuickControlActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 14 and later accept only a PendingIntent here, built with request code 4 and the
        // immutable flag; older versions take the Intent directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            tile.startActivityAndCollapse(PendingIntent.getActivity(tile, 4, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            tile.startActivityAndCollapse(intent);
        }
    }
}
