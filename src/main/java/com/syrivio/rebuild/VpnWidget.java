/*
 * Home screen widget provider: on each update it builds one activity PendingIntent for the quick
 * control screen and sets it as the toggle's click action on every widget id in the batch. Request
 * code 5 is fixed, and FLAG_IMMUTABLE is added only on Android 6.0 and later.
 */
package com.syrivio.rebuild;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.syrivio.main.R;

public final class VpnWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent action = PendingIntent.getActivity(context, 5,
                new Intent(context, QuickControlActivity.class), flags);
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.vpn_widget);
            views.setOnClickPendingIntent(R.id.widget_toggle, action);
            manager.updateAppWidget(id, views);
        }
    }
}
