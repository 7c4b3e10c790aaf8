/*
 * Builds the RemoteViews for a scene widget: a single run button whose click sends a RUN_SCENARIO
 * broadcast carrying the widget id to RemoteControlAppWidget.
 */
package pl.solrora.ysh2.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.solmeno.id3.sdk.data.Scene;

import pl.solrora.ysh2.R;

public class ScenarioControlView {

    private RemoteViews deviceView;

    public ScenarioControlView(Context context, int appWidgetId, Scene scenario) {
        deviceView = new RemoteViews(context.getPackageName(), R.layout.rcaw_control_scenario);
        deviceView.setOnClickPendingIntent(R.id.rcaw_scenario_run_button, buildButtonPendingIntent(context, appWidgetId));
    }

    public RemoteViews getDeviceView() {
        return deviceView;
    }

    public static PendingIntent buildButtonPendingIntent(Context context, int appWidgetId) {
        // Broadcast to the widget provider that runs the scenario
        Intent intentClick = new Intent();
        intentClick.setAction(RemoteControlAppWidget.RUN_SCENARIO);
        intentClick.setComponent(new ComponentName(context, RemoteControlAppWidget.class));
        // The click carries only the widget id; onReceive reloads the scene from WidgetPrefs by
        // that id.
        intentClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the widget id as the request code keeps one PendingIntent per widget; with a
        // shared code, FLAG_UPDATE_CURRENT would replace the extras and every widget would send
        // the last id.
        return PendingIntent.getBroadcast(context, appWidgetId, intentClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void animateControlButton(int operate) {
        // Clears the run button image
        deviceView.setImageViewResource(R.id.rcaw_scenario_run_button, 0);
    }
}
