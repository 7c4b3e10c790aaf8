/*
 * Builds the widget RemoteViews for a room using the up/stop/down layout in every case. Each
 * button sends a ROOM_ACTION broadcast carrying its action code and the widget id, and
 * animateControlButton marks the matching button as pressed.
 */
package pl.solrora.ysh2.widget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.solmeno.id3.sdk.data.Room;

import pl.solrora.ysh2.R;

public class GroupControlView {
    private RemoteViews deviceView;

    public GroupControlView(Context context, int widgetId, Room room) {
        // Rooms get no toggle or on/off variant, only up/stop/down.
        deviceView = new RemoteViews(context.getPackageName(), R.layout.rcaw_control_layout_up_stop_down);
        deviceView.setOnClickPendingIntent(R.id.rcaw_device_control_up_button, buildButtonPendingIntent(context, widgetId, 1));
        deviceView.setOnClickPendingIntent(R.id.rcaw_device_control_stop_button, buildButtonPendingIntent(context, widgetId, 2));
        deviceView.setOnClickPendingIntent(R.id.rcaw_device_control_down_button, buildButtonPendingIntent(context, widgetId, 0));
    }

    public RemoteViews getDeviceView() {
        return deviceView;
    }

    public static PendingIntent buildButtonPendingIntent(Context context, int appWidgetId, int buttonId) {
        Intent intent = new Intent();
        // An action string different from the device intents keeps room and device PendingIntents
        // apart even when their request codes match.
        intent.setAction("pl.solrora.ysh2.widget.RemoteControlAppWidget.ROOM_ACTION");
        intent.setComponent(new ComponentName(context, RemoteControlAppWidget.class));
        // Uses the same scheme as for devices: widget 7 with stop (2) gets 20000007.
        int requestCode = appWidgetId + (buttonId * 10000000);
        intent.putExtra("action", buttonId);
        intent.putExtra("appWidgetId", appWidgetId);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Codes follow the constructor (1 up, 2 stop, 0 down); any other value leaves the views
     * unchanged.
     */
    public void animateControlButton(int action) {
        if (action == 2) {
            deviceView.setImageViewResource(R.id.rcaw_device_control_stop_button, R.drawable.ic_rcaw_device_stop_pressed);
        } else if (action == 1) {
            deviceView.setImageViewResource(R.id.rcaw_device_control_up_button, R.drawable.ic_rcaw_device_up_pressed);
        } else if (action == 0) {
            deviceView.setImageViewResource(R.id.rcaw_device_control_down_button, R.drawable.ic_rcaw_device_down_pressed);
        }
    }
}
