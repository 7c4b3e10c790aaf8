/*
 * Builds the RemoteViews for one device on a home-screen widget. The device's general type selects
 * a control set, which picks one of three layouts, swaps the open/close icons for the
 * shutter-style sets and attaches a broadcast PendingIntent to each button. Each intent carries an
 * action code (1 up/on, 2 stop/off, 0 down) and the widget id back to RemoteControlAppWidget.
 * animateControlButton later marks the button for a given code as pressed on the same RemoteViews.
 */
package pl.solrora.ysh2.widget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.solmeno.id3.sdk.data.Device;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.device.ButtonSignalStorage;
import pl.solrora.ysh2.device.ControlActionSetType;
import pl.solrora.ysh2.device.GeneralDeviceType;

public class DeviceControlView {

    private RemoteViews deviceView;
    private Device presentedDevice;
    private ControlActionSetType layoutType;

    public DeviceControlView(Context context, int widgetId, Device device) {
        presentedDevice = device;
        GeneralDeviceType deviceType = GeneralDeviceType.getForDevice(device);
        layoutType = ControlActionSetType.getControlType(deviceType);
        deviceView = new RemoteViews(context.getPackageName(), getLayoutResourceId(layoutType));

        // Both shutter-style sets reuse the up/stop/down layout and differ only in icons:
        // OPEN_STOP_CLOSE shows open on top, while CLOSE_STOP_OPEN shows close on top.
        if (layoutType == ControlActionSetType.OPEN_STOP_CLOSE) {
            deviceView.setImageViewResource(R.id.rcaw_device_control_up_button, R.drawable.ic_rcaw_device_open);
            deviceView.setImageViewResource(R.id.rcaw_device_control_down_button, R.drawable.ic_rcaw_device_close);
        } else if (layoutType == ControlActionSetType.CLOSE_STOP_OPEN) {
            deviceView.setImageViewResource(R.id.rcaw_device_control_up_button, R.drawable.ic_rcaw_device_close);
            deviceView.setImageViewResource(R.id.rcaw_device_control_down_button, R.drawable.ic_rcaw_device_open);
        }

        if (layoutType == ControlActionSetType.TOGGLE) {
            // The single toggle button sends whatever action value ButtonSignalStorage holds for
            // this device's MAC, read when the view is built.
            deviceView.setOnClickPendingIntent(R.id.rcaw_device_control_toggle_button, buildButtonPendingIntent(context, widgetId, ButtonSignalStorage.load(context, presentedDevice.getMac())));
        } else if (layoutType == ControlActionSetType.ON_OFF) {
            deviceView.setOnClickPendingIntent(R.id.rcaw_device_control_on_button, buildButtonPendingIntent(context, widgetId, 1));
            deviceView.setOnClickPendingIntent(R.id.rcaw_device_control_off_button, buildButtonPendingIntent(context, widgetId, 2));
        } else if (layoutType == ControlActionSetType.UP_STOP_DOWN || layoutType == ControlActionSetType.CLOSE_STOP_OPEN || layoutType == ControlActionSetType.OPEN_STOP_CLOSE) {
            deviceView.setOnClickPendingIntent(R.id.rcaw_device_control_up_button, buildButtonPendingIntent(context, widgetId, 1));
            deviceView.setOnClickPendingIntent(R.id.rcaw_device_control_stop_button, buildButtonPendingIntent(context, widgetId, 2));
            // Down sends 0, so the codes 1/2/0 mean up/stop/down whichever icons are shown.
            deviceView.setOnClickPendingIntent(R.id.rcaw_device_control_down_button, buildButtonPendingIntent(context, widgetId, 0));
        }
    }

    public RemoteViews getDeviceView() {
        return deviceView;
    }

    /**
     * Only TOGGLE and ON_OFF have their own layouts; every other type falls to the up/stop/down
     * layout.
     */
    private static int getLayoutResourceId(ControlActionSetType layoutType) {
        int deviceLayoutId;
        switch (layoutType) {
            case TOGGLE:
                deviceLayoutId = R.layout.rcaw_control_layout_one_button;
                break;
            case ON_OFF:
                deviceLayoutId = R.layout.rcaw_control_layout_on_off;
                break;
            default:
                deviceLayoutId = R.layout.rcaw_control_layout_up_stop_down;
        }
        return deviceLayoutId;
    }

    public static PendingIntent buildButtonPendingIntent(Context context, int appWidgetId, int buttonId) {
        Intent intent = new Intent();
        intent.setAction("pl.solrora.ysh2.widget.RemoteControlAppWidget.DEVICE_ACTION");
        intent.setComponent(new ComponentName(context, RemoteControlAppWidget.class));
        // Gives each widget and button its own request code, since extras alone do not make
        // PendingIntents distinct; widget 42 with button 2 gets 42 + 20000000 = 20000042.
        int requestCode = appWidgetId + (buttonId * 10000000);
        intent.putExtra("action", buttonId);
        intent.putExtra("appWidgetId", appWidgetId);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
        // FLAG_IMMUTABLE stops the sender from filling in the intent.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Changes only the held RemoteViews, so the pressed image appears only once these views are
     * pushed to the widget; codes other than 0, 1 or 2 change nothing.
     */
    public void animateControlButton(int action) {
        if (action == 2) {
            if (layoutType == ControlActionSetType.TOGGLE) {
                deviceView.setImageViewResource(R.id.rcaw_device_control_toggle_button, R.drawable.ic_rcaw_device_toggle_pressed);
            } else if (layoutType == ControlActionSetType.ON_OFF) {
                // The on/off layout reuses the stop-pressed image for the off button.
                deviceView.setImageViewResource(R.id.rcaw_device_control_off_button, R.drawable.ic_rcaw_device_stop_pressed);
            } else {
                deviceView.setImageViewResource(R.id.rcaw_device_control_stop_button, R.drawable.ic_rcaw_device_stop_pressed);
            }
        } else if (action == 1) {
            if (layoutType == ControlActionSetType.ON_OFF) {
                deviceView.setImageViewResource(R.id.rcaw_device_control_on_button, R.drawable.ic_rcaw_device_toggle_pressed);
            } else if (layoutType == ControlActionSetType.OPEN_STOP_CLOSE) {
                deviceView.setImageViewResource(R.id.rcaw_device_control_up_button, R.drawable.ic_rcaw_device_open_pressed);
            } else if (layoutType == ControlActionSetType.CLOSE_STOP_OPEN) {
                deviceView.setImageViewResource(R.id.rcaw_device_control_up_button, R.drawable.ic_rcaw_device_close_pressed);
            } else {
                deviceView.setImageViewResource(R.id.rcaw_device_control_up_button, R.drawable.ic_rcaw_device_up_pressed);
            }
        } else if (action == 0) {
            if (layoutType == ControlActionSetType.OPEN_STOP_CLOSE) {
                deviceView.setImageViewResource(R.id.rcaw_device_control_down_button, R.drawable.ic_rcaw_device_close_pressed);
            } else if (layoutType == ControlActionSetType.CLOSE_STOP_OPEN) {
                deviceView.setImageViewResource(R.id.rcaw_device_control_down_button, R.drawable.ic_rcaw_device_open_pressed);
            } else {
                deviceView.setImageViewResource(R.id.rcaw_device_control_down_button, R.drawable.ic_rcaw_device_down_pressed);
            }
        }
    }
}
