/*
 * Configuration screen shown when a remote-control widget is placed. It lists devices, scenes and
 * rooms from the SDK and binds the one the user picks to the new widget id. onCreate reads the id
 * and wires the views, onResume loads the lists or reports that sign-in is needed, and updateViews
 * fills the lists. A tap saves the choice through WidgetPrefs, redraws the widget and returns
 * RESULT_OK, while a local broadcast can ask the screen to rebuild its lists.
 */
package pl.solrora.ysh2.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Scene;

import java.util.ArrayList;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;

public class RemoteControlAppWidgetConfigureActivity extends Activity {

    /**
     * When true, saved names get a "[DEMO] " prefix and the info text gets a mode note.
     */
    boolean isDemoMode = false;

    ListView deviceSelectList;
    ListView scenarioSelectList;
    ListView groupSelectList;
    RadioGroup widgetTypeRadioGroup;
    TextView infoTextView;
    Button cancelButton;
    Button refreshButton;
    LinearLayout loadingLayout;

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id; in that case the
     * activity closes at once.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    AdapterSDK id3Sdk;

    /**
     * Filled in onResume only when the user is signed in; updateViews reads all three.
     */
    ArrayList<Device> devices;
    ArrayList<Scene> scenarios;
    ArrayList<Room> groups;

    /**
     * Local broadcast action that makes this screen rebuild its lists; the receiver stays
     * registered from onCreate until onDestroy.
     */
    public static final String CLOSE_LOADING_DIALOG = "RemoteControlAppWidget.CLOSE_LOADING_DIALOG";

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(CLOSE_LOADING_DIALOG)) {
                updateViews();
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set before anything else so that leaving the screen without a choice makes the launcher
        // drop the widget; only a successful pick replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.remote_control_app_widget_configure);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid id there is nothing to configure, so the activity ends with the canceled
        // result.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        loadingLayout = findViewById(R.id.rcaw_loading_layout);
        infoTextView = findViewById(R.id.rcaw_info_textview);
        cancelButton = findViewById(R.id.rcaw_cancel_button);
        refreshButton = findViewById(R.id.rcaw_refresh_button);
        deviceSelectList = findViewById(R.id.remotecontrol_appwidget_device_select_list);
        scenarioSelectList = findViewById(R.id.remotecontrol_appwidget_scenario_select_list);
        groupSelectList = findViewById(R.id.remotecontrol_appwidget_group_select_list);

        widgetTypeRadioGroup = findViewById(R.id.remotecontrol_appwidget_type_radiogroup);

        refreshButton.setOnClickListener(view -> updateViews());

        // Shows exactly one of the three lists for the selected type; any other id changes
        // nothing.
        widgetTypeRadioGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            if (id == R.id.remotecontrol_appwidget_device_radiobutton) {
                deviceSelectList.setVisibility(View.VISIBLE);
                scenarioSelectList.setVisibility(View.GONE);
                groupSelectList.setVisibility(View.GONE);
            } else if (id == R.id.remotecontrol_appwidget_scenario_radiobutton) {
                deviceSelectList.setVisibility(View.GONE);
                scenarioSelectList.setVisibility(View.VISIBLE);
                groupSelectList.setVisibility(View.GONE);
            } else if (id == R.id.remotecontrol_appwidget_group_radiobutton) {
                deviceSelectList.setVisibility(View.GONE);
                scenarioSelectList.setVisibility(View.GONE);
                groupSelectList.setVisibility(View.VISIBLE);
            }
        });

        // Each list passes its adapter's item, a Device, Scene or Room, to onListItemClick.
        deviceSelectList.setOnItemClickListener((adapterView, view, i, l) -> onListItemClick(adapterView.getAdapter().getItem(i)));
        scenarioSelectList.setOnItemClickListener((adapterView, view, i, l) -> onListItemClick(adapterView.getAdapter().getItem(i)));
        groupSelectList.setOnItemClickListener((adapterView, view, i, l) -> onListItemClick(adapterView.getAdapter().getItem(i)));

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(CLOSE_LOADING_DIALOG));
    }

    private void onListItemClick(Object object) {

        // Checks stored entries of the object's type with this id. A match stops the save and shows
        // a message.
        WidgetPresentedObject.ObjectType type = object instanceof Scene ? WidgetPresentedObject.ObjectType.SCENARIO
                : object instanceof Room ? WidgetPresentedObject.ObjectType.GROUP : WidgetPresentedObject.ObjectType.DEVICE;
        // The id comes from getObjectId, for example a device's MAC, so this screen will not
        // create a second widget for an object that is already shown.
        if (WidgetPrefs.isPrefsEntry(this, type, WidgetPrefs.getObjectId(object))) {
            showMessage(getString(R.string.remotecontrol_widget_already_exists));
            return;
        }
        // commit is synchronous, so false here means the entry was not written and the widget
        // stays unconfigured.
        if (!WidgetPrefs.saveWidgetObject(RemoteControlAppWidgetConfigureActivity.this, mAppWidgetId, object, isDemoMode ? "[DEMO] " : "")) {
            showMessage(getString(R.string.remotecontrol_widget_save_error));
            return;
        }
        // Push widget update to surface with the newly saved object
        RemoteControlAppWidget.updateAppWidget(RemoteControlAppWidgetConfigureActivity.this, AppWidgetManager.getInstance(RemoteControlAppWidgetConfigureActivity.this),
                mAppWidgetId);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // The result is set before the message, so closing through the cancel button still returns
        // RESULT_OK.
        setResult(RESULT_OK, resultValue);

        showMessage(getString(R.string.remotecontrol_widget_created_resize) + "\n");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume starts again from the loading state, so the lists are reloaded each time
        // the screen comes back.
        widgetTypeRadioGroup.setVisibility(View.GONE);
        deviceSelectList.setVisibility(View.GONE);
        scenarioSelectList.setVisibility(View.GONE);
        groupSelectList.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);

        infoTextView.setText(R.string.remotecontrol_widget_loading_data);
        loadingLayout.setVisibility(View.VISIBLE);

        id3Sdk = AdapterSDK.getInstance();

        if (id3Sdk.isUserLogged()) {
            devices = id3Sdk.getDeviceList();
            groups = id3Sdk.getRoomList();
            scenarios = id3Sdk.getSceneList();
            updateViews();
        } else {
            // Credentials are requested, but the screen only shows the sign-in prompt and does not
            // wait for them.
            id3Sdk.getUserCredentials();
            loadingLayout.setVisibility(View.GONE);
            showError(getResources().getString(R.string.remotecontrol_widget_user_should_login));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    private void updateViews() {
        loadingLayout.setVisibility(View.GONE);

        // With no devices the screen shows only an error, even if scenes or rooms exist.
        if (devices.size() < 1) {
            showError(getResources().getString(R.string.remotecontrol_widget_no_devices_in_central));
            return;
        }

        infoTextView.setText(R.string.remotecontrol_widget_select_devices);
        findViewById(R.id.rcaw_info_container).setVisibility(View.GONE);
        if (isDemoMode) infoTextView.append("\n[ " + getResources().getString(R.string.demo_mode) + " ]");
        cancelButton.setVisibility(View.GONE);

        // The device list is shown first; the radio group appears only when scenes or rooms exist,
        // so the user can switch to those lists.
        deviceSelectList.setAdapter(new ListViewArrayAdapter(this, devices));
        deviceSelectList.setVisibility(View.VISIBLE);

        // An empty scene or room list gets no adapter, and the type prompt replaces the device
        // prompt only when one of them has entries.
        if (scenarios.size() > 0) {
            infoTextView.setText(R.string.remotecontrol_widget_select_type);
            widgetTypeRadioGroup.setVisibility(View.VISIBLE);
            scenarioSelectList.setAdapter(new ListViewArrayAdapter(this, scenarios));
        }

        if (groups.size() > 0) {
            infoTextView.setText(R.string.remotecontrol_widget_select_type);
            widgetTypeRadioGroup.setVisibility(View.VISIBLE);
            groupSelectList.setAdapter(new ListViewArrayAdapter(this, groups));
        }
    }

    public void showError(String error) {
        showMessage(error);
    }

    /**
     * Hides the loading and selection views, shows the info container with the text, and makes the
     * cancel button close the screen; finish then returns whichever result was last set, canceled
     * or OK.
     */
    public void showMessage(String message) {
        loadingLayout.setVisibility(View.GONE);
        widgetTypeRadioGroup.setVisibility(View.GONE);
        deviceSelectList.setVisibility(View.GONE);
        scenarioSelectList.setVisibility(View.GONE);
        groupSelectList.setVisibility(View.GONE);
        findViewById(R.id.rcaw_info_container).setVisibility(View.VISIBLE);
        infoTextView.setText(message);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(view -> finish());
    }

}
