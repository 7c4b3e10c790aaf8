/*
 * Renders home-screen widgets that each control one device, room or scene, and turns their button
 * taps into SDK commands. Each widget id maps to a stored object through WidgetPrefs.
 * updateAppWidget loads that object, picks a layout and a control sub-view by its type, and pushes
 * the result to AppWidgetManager. A tap arrives as a broadcast in onReceive, which first redraws
 * the widget with the pressed operation and then sends the command; a redraw queued 500 ms later
 * restores the idle look. Commands are kept as observables in this provider instance and disposed
 * when widgets are deleted.
 */
package pl.solrora.ysh2.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.service.ApiObservable;

import java.util.ArrayList;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.device.GeneralDeviceType;
import pl.solrora.ysh2.room.RoomIcon;
import pl.solrora.ysh2.utils.Helpers;

public class RemoteControlAppWidget extends AppWidgetProvider {

    /**
     * Action strings for the click broadcasts; onReceive matches them by exact equality, so the
     * intents built by the control views must use these constants.
     */
    public static final String DEVICE_ACTION = "pl.solrora.ysh2.widget.RemoteControlAppWidget.DEVICE_ACTION";
    public static final String ROOM_ACTION = "pl.solrora.ysh2.widget.RemoteControlAppWidget.ROOM_ACTION";
    public static final String RUN_SCENARIO = "pl.solrora.ysh2.widget.RemoteControlAppWidget.RUN_SCENARIO";

    /**
     * Shared SDK adapter, read once when the class loads; both the static redraw helpers and the
     * instance command methods use it.
     */
    private static AdapterSDK sdk = AdapterSDK.getInstance();

    /**
     * Subscriptions started by this provider instance; onDeleted disposes each of them.
     */
    protected ArrayList<ApiObservable> observableList = new ArrayList<>();

    /**
     * Adds the observable to the list before subscribing so it can be disposed later, and returns
     * it so calls can be chained.
     */
    public ApiObservable addObservable(ApiObservable observable) {
        observableList.add(observable);
        observable.subscribe();
        return observable;
    }

    @Override
    public void onEnabled(Context context) {
    }

    /**
     * Redraws without an operation; -1 is the value that skips the button animation and the
     * follow-up redraw.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        updateAppWidget(context, appWidgetManager, appWidgetId, -1);
    }

    /**
     * An operation of 0 or more marks a redraw caused by a tap: the matching control animates and
     * a second redraw is queued. For example, operation 2 animates button 2, then 500 ms later
     * this method runs again with -1 and draws the plain state.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, final int operation) {
        // Null when no entry is stored for this id, which falls through to the missing-object
        // branch.
        Object object = WidgetPrefs.loadWidgetObject(context, appWidgetId);

        // Default layout, kept for devices and for the missing case; the room and scene branches
        // replace it with their own layouts.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.remote_control_app_widget);

        if (object instanceof Device) {
            Device device = (Device) object;
            views.setViewVisibility(R.id.rcaw_state_textview, View.GONE);
            views.setImageViewResource(R.id.rcaw_device_type_image, GeneralDeviceType.getForDevice(device).getImageResource());
            views.setTextViewText(R.id.rcaw_device_name_textview, device.getDeviceAlias());
            DeviceControlView deviceSubView = new DeviceControlView(context, appWidgetId, device);
            views.addView(R.id.rcaw_device_control_view_container, deviceSubView.getDeviceView());
            // The Handler binds to the calling thread's looper, and the queued redraw uses the
            // three-argument form so it does not animate again and repeat itself.
            if (operation > -1) {
                deviceSubView.animateControlButton(operation);
                // let's check for new widget state after 500 ms
                new Handler().postDelayed(() -> updateAppWidget(context, appWidgetManager, appWidgetId), 500);
            }

        } else if (object instanceof Room) {
            Room group = (Room) object;

            // Rooms use a separate group layout, so everything set below goes into this new
            // instance.
            views = new RemoteViews(context.getPackageName(), R.layout.remote_control_app_widget_group);

            views.setTextViewText(R.id.rcaw_device_name_textview, group.getName());
            views.setViewVisibility(R.id.rcaw_state_textview, View.GONE);
            views.setImageViewResource(R.id.rcaw_device_type_image, RoomIcon.getIconResourceId(group));

            GroupControlView groupSubView = new GroupControlView(context, appWidgetId, group);
            views.addView(R.id.rcaw_device_control_view_container, groupSubView.getDeviceView());
            if (operation > -1) {
                groupSubView.animateControlButton(operation);
                new Handler().postDelayed(() -> updateAppWidget(context, appWidgetManager, appWidgetId), 500);
            }
        } else if (object instanceof Scene) {
            Scene scenario = (Scene) object;

            // Scenes have no type icon, so a layout without the image view is used.
            views = new RemoteViews(context.getPackageName(), R.layout.remote_control_app_widget_noimage);

            views.setTextViewText(R.id.rcaw_device_name_textview, scenario.getSceneName());
            views.setViewVisibility(R.id.rcaw_state_textview, View.GONE);

            ScenarioControlView scenarioSubView = new ScenarioControlView(context, appWidgetId, scenario);
            views.addView(R.id.rcaw_device_control_view_container, scenarioSubView.getDeviceView());
            if (operation > -1) {
                scenarioSubView.animateControlButton(operation);
                new Handler().postDelayed(() -> updateAppWidget(context, appWidgetManager, appWidgetId), 500);
            }
        } else {
            // Covers both no stored object and an unknown type: the controls are hidden and the
            // text explains why, followed by the prompt to remove the widget.
            views.setViewVisibility(R.id.rcaw_device_control_view_container, View.GONE);
            views.setViewVisibility(R.id.rcaw_state_textview, View.VISIBLE);
            views.setTextViewText(R.id.rcaw_state_textview, context.getResources().getString(R.string.remotecontrol_widget_presented_object_missing) + "\n\n" + context.getResources().getString(R.string
                    .remotecontrol_widget_remove_widget));
        }
        // Only this call makes the built views appear; everything above only configures the
        // RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is redrawn independently from its own stored object.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Removes the stored object for each deleted id; deletePrefsEntry also redraws every
            // remaining widget.
            WidgetPrefs.deletePrefsEntry(context, appWidgetId);
        }
        // Disposes every command subscription this provider instance started.
        for (ApiObservable observable : observableList)
            observable.dispose();
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Without a signed-in user this only shows a toast. Success is ignored. On failure the error
     * code selects a string resource named "error_no_<code>", so code 17 looks up error_no_17, and
     * when no such resource exists getIdentifier returns 0 and the toast shows the exception
     * message instead.
     */
    public void operateDevice(Context context, Device device, int operate) {
        if (!sdk.isUserLogged()) {
            Toast.makeText(context, "Please sign-in", Toast.LENGTH_LONG).show();
            return;
        }
        addObservable(sdk.deviceExecute(device, "operation", operate)
                .success(r -> {
                }).error(e -> {
                    String code = e.getCode();
                    int resId = context.getResources().getIdentifier("error_no_" + code, "string", context.getPackageName());
                    Toast.makeText(context, context.getString(R.string.error_desc, code, resId > 0 ? context.getString(resId) : e.getMessage()), Toast.LENGTH_LONG).show();
                }));
    }

    /**
     * Same flow as operateDevice, but the command goes to the whole room.
     */
    public void operateGroup(Context context, Room room, int operate) {
        if (!sdk.isUserLogged()) {
            Toast.makeText(context, "Please sign-in", Toast.LENGTH_LONG).show();
            return;
        }
        addObservable(sdk.roomExecute(room, "operation", operate)
                .success(r -> {
                }).error(e -> {
                    String code = e.getCode();
                    int resId = context.getResources().getIdentifier("error_no_" + code, "string", context.getPackageName());
                    Toast.makeText(context, context.getString(R.string.error_desc, code, resId > 0 ? context.getString(resId) : e.getMessage()), Toast.LENGTH_LONG).show();
                }));
    }

    /**
     * Same sign-in check and error toast; running a scene takes no operation value.
     */
    public void runScenario(Context context, Scene scenario) {
        if (!sdk.isUserLogged()) {
            Toast.makeText(context, "Please sign-in", Toast.LENGTH_LONG).show();
            return;
        }
        addObservable(sdk.sceneExecute(scenario)
                .success(r -> {
                }).error(e -> {
                    String code = e.getCode();
                    int resId = context.getResources().getIdentifier("error_no_" + code, "string", context.getPackageName());
                    Toast.makeText(context, context.getString(R.string.error_desc, code, resId > 0 ? context.getString(resId) : e.getMessage()), Toast.LENGTH_LONG).show();
                }));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The "appWidgetId" key equals AppWidgetManager.EXTRA_APPWIDGET_ID, which the click
        // intents set. A missing "action" extra gives operation 0, so scene taps still animate and
        // queue the follow-up redraw.
        int id = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        int operate = intent.getIntExtra("action", 0);

        if (intent.getAction().equals(DEVICE_ACTION)) {
            // The widget is redrawn with the operation before the command is sent, so the tap
            // shows feedback even when the object is null or the user is not signed in.
            Device device = (Device) WidgetPrefs.loadWidgetObject(context, id);
            updateAppWidget(context, AppWidgetManager.getInstance(context), id, operate);
            if (device != null) {
                operateDevice(context, device, operate);
            }
        }

        if (intent.getAction().equals(ROOM_ACTION)) {
            Room room = (Room) WidgetPrefs.loadWidgetObject(context, id);
            updateAppWidget(context, AppWidgetManager.getInstance(context), id, operate);
            if (room != null) {
                operateGroup(context, room, operate);
            }
        }

        if (intent.getAction().equals(RUN_SCENARIO)) {
            Scene scenario = (Scene) WidgetPrefs.loadWidgetObject(context, id);
            updateAppWidget(context, AppWidgetManager.getInstance(context), id, operate);
            if (scenario != null) {
                runScenario(context, scenario);
            }
        }
        // Lets the base class dispatch the standard widget broadcasts to onUpdate and onDeleted;
        // the custom actions above are not handled there.
        super.onReceive(context, intent);
    }

    /**
     * Redraws every placed instance of this provider, so a change to the stored entries shows up
     * on all of them.
     */
    public static void refreshAllWidgets(Context context) {
        ComponentName name = new ComponentName(context, RemoteControlAppWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(name);
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Looks the device up by its MAC and shows a toast with its new position, but only when some
     * widget presents that device and the device reports its state back (bidirectional).
     */
    public static void onDeviceUpdate(Context context, String deviceMac, String deviceType) {
        Device device = sdk.getDevice(deviceMac);
        if (WidgetPrefs.isPrefsEntry(context, WidgetPresentedObject.ObjectType.DEVICE, WidgetPrefs.getObjectId(device)) && Helpers.isDeviceBidirectional
                (device)) {
            Toast.makeText(context, context.getString(R.string.remotecontrol_widget_device_moved_to_position, device.getDeviceAlias(), device.getCurrentPosition
                    ()), Toast.LENGTH_LONG).show();
        }
    }
}
