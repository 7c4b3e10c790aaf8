/*
 * Shows the control screen for one device passed in the launching intent under "device", builds a
 * DeviceControlView for it inside the control container, and sends operation commands through
 * id3Sdk. onResume reloads the device by MAC, finishing the screen if it no longer exists, then
 * rebuilds the control view; onPause tears that view down for bidirectional devices, so each
 * resume starts fresh. For bidirectional devices it asks DevicesSynchroniser for current state,
 * and that listener's callbacks, didDeviceDataReceive and onDeviceSyncTimeOut, refresh the view or
 * mark it offline.
 */
package pl.solrora.ysh2.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Room;

import java.util.ArrayList;

import pl.solrora.ysh2.Configuration;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.DeviceStateHolder;
import pl.solrora.ysh2.utils.DevicesSynchroniser;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.Toolbar;
import pl.solrora.ysh2.utils.UserMetrics;

public class DeviceActivity extends BaseActivity
        implements CustomToolbarActionListener, DevicesSynchroniser.DevicesSynchroniserListener {

    private Device mDevice;
    private TextView tvRoom;
    private View deviceOfflineLayout;
    private FrameLayout device_control_container;
    private ImageButton favouriteButton;
    private Toolbar toolbar;
    private DeviceControlView deviceControlView;
    /**
     * True once setDeviceControlView has built a view; only the loader path clears it, so that the
     * first data callback knows to build the view.
     */
    private boolean isDeviceControlViewSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(isLayoutLite ?
                R.layout.activity_device_lite :
                R.layout.activity_device);
        findView();
        init();
        addListener();
        setToolbar();

        // Registers this screen for the synchroniser's data and timeout callbacks handled by
        // didDeviceDataReceive and onDeviceSyncTimeOut.
        DevicesSynchroniser.getInstance().setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Replaces the intent's copy with the SDK's current device by MAC; init must have run
        // first, since the MAC comes from the intent's device.
        mDevice = id3Sdk.getDevice(mDevice.getMac());
        if (mDevice == null) {
            finish();
            return;
        }
        setViews();
        showDeviceView();

        // The limit check runs 500 ms later, after the control view has been rebuilt.
        new Handler().postDelayed(() -> checkLimits(), 500);
    }

    private void showDeviceView() {
        showDeviceView(false);
    }

    /**
     * With showLoader false the view is built at once, and for bidirectional devices a data
     * request with a sync indicator follows when fast mode is off. With showLoader true such a
     * device instead gets a loading dialog and no view, leaving didDeviceDataReceive to build it
     * once data arrives.
     */
    private void showDeviceView(boolean showLoader) {

        if (!showLoader) {
            setDeviceControlView();

            if (Helpers.isDeviceBidirectional(mDevice)) {
                deviceControlView.getBidirectionalDeviceView().updateDeviceInfoView(mDevice);
                if (!Configuration.isFastModeOn(this)) {
                    requestDeviceData(mDevice);
                    deviceControlView.getBidirectionalDeviceView().showSyncView();
                }
            }
        } else {
            if (Helpers.isDeviceBidirectional(mDevice) && !Configuration.isFastModeOn(this)) {
                isDeviceControlViewSet = false;
                showLoadingDialog();
                requestDeviceData(mDevice);
            } else {
                setDeviceControlView();
            }
        }
    }

    /**
     * Warns with a one-button dialog when a bidirectional device lacks either limit position; demo
     * mode skips the check.
     */
    private void checkLimits() {
        if (id3Sdk.isDemoMode()) return;

        if (Helpers.isDeviceBidirectional(mDevice)) {
            if (!Helpers.areBothLimitPositionsSet(mDevice)) {
                DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.warning_excl, R.string.set_limit_positions_warning);
                dialogHelper.showNoResuleDialog();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mDevice != null) {
            if (Helpers.isDeviceBidirectional(mDevice)) {
                // Clearing the container here pairs with onResume, which always rebuilds the
                // control view.
                device_control_container.removeAllViews();
            }
        }
    }

    private void findView() {
        tvRoom = findViewById(R.id.tv_room);
        device_control_container = findViewById(R.id.device_control_container);
        deviceOfflineLayout = findViewById(R.id.device_offline_layout);
    }

    private void addListener() {
    }

    private void init() {
        Intent intent = getIntent();
        mDevice = (Device) intent.getSerializableExtra("device");
    }


    protected void setToolbar() {
        toolbar = super.setToolbar(mDevice.getDeviceAlias());
        toolbar.setActionListener(this);
        // Editing is offered only to non-guest users outside LAN mode.
        if (!id3Sdk.isGuestUser() && !id3Sdk.isLanMode())
            toolbar.addAction(Toolbar.ActionType.EDIT);
    }


    private void setViews() {
        toolbar.setTitle(mDevice.getDeviceAlias());
        Room deviceRoom = id3Sdk.getDeviceRoom(mDevice);

        deviceOfflineLayout.setVisibility(View.GONE);

        View device_room_container = findViewById(R.id.device_room_container);
        if (deviceRoom != null) {
            tvRoom.setText(deviceRoom.getName());
            device_room_container.setVisibility(View.VISIBLE);
        } else {
            tvRoom.setText(null);
            device_room_container.setVisibility(View.GONE);
        }
    }


    /**
     * Set view based on device type.
     */
    private void setDeviceControlView() {

        // Any earlier control view is discarded so the container holds just one.
        device_control_container.removeAllViews();


        deviceControlView = new DeviceControlView(this, mDevice);

        device_control_container.addView(deviceControlView);

        isDeviceControlViewSet = true;

        // The favourite button, present only in some layouts, is hidden whenever the control view
        // is rebuilt.
        favouriteButton = findViewById(R.id.setFavouriteButton);
        if (favouriteButton != null)
            favouriteButton.setVisibility(View.GONE);
    }


    private void onStopButtonClick(View v) {
        addObservable(id3Sdk.deviceExecute(mDevice, "operation", 12) //
                .success(vd ->
                        DeviceLastCommand.getInstance().onCommandRequested(mDevice.getMac(), -10)) // STOP 12 -> -10
                .error(e -> Helpers.displayError(this, e))//
        );
    }

    /**
     * Ustawienie pozycji ulubionej (ustawianej przy długim naciśnięciu)
     */
    private boolean onFavouriteButtonLongClick(View v) {
        // Sends operation 20 and, only after it succeeds, operation 11; the confirmation dialog
        // appears when both succeed, and a failure at either step shows the error instead.
        // Returning true consumes the long click.
        addObservable(id3Sdk.deviceExecute(mDevice, "operation", 20) //R.array.command_device_id
                .success(vd -> {
                    addObservable(id3Sdk.deviceExecute(mDevice, "operation", 11) //R.array.command_device_id
                            .success(vd2 -> {
                                DialogHelper dialogHelper = new DialogHelper(DeviceActivity.this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.favourite_position, R.string.new_fav_pos_set);
                                dialogHelper.showNoResuleDialog();
                            })
                            .error(e -> Helpers.displayError(this, e)) //
                    );
                })
                .error(e -> Helpers.displayError(this, e)) //
        );
        return true;
    }


    /**
     * Sends the given operation index; on success every index except 2 counts toward the device
     * control metric. Always returns false.
     */
    public boolean operateDevice(final int index) {
        addObservable(id3Sdk.deviceExecute(mDevice, "operation", index)
                .success(vd -> {
                    if (index != 2) {
                        UserMetrics.updateControlCount(this, "CONTROL_COUNT_DEVICE");
                    }
                }) //R.array.command_device_id
                .error(e -> Helpers.displayError(this, e)) //
        );
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof Toolbar.ActionType)
            onCustomToolbarActionClick((Toolbar.ActionType) view.getTag());
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType actionType) {
        switch (actionType) {
            case EDIT:
                Intent intent = new Intent(this, EditDeviceActivity.class);
                intent.putExtra("device", mDevice);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void requestDeviceData(Device device) {
        // Devices reached over LAN are not polled; they go straight to the timeout path, which
        // marks the view offline and shows the not-responding dialog.
        if (id3Sdk.isLan(device)) {
            onDeviceSyncTimeOut(device.getMac());
            return;
        }

        DevicesSynchroniser.getInstance().askForDeviceInfo(mDevice);
    }

    @Override
    public void didDeviceDataReceive(String macAddress, String deviceTag, ArrayList<Cmd.DataCmd<Object>> data) {
        super.didDeviceDataReceive(macAddress, deviceTag, data);

        // Callbacks for other devices are ignored; the device is reloaded from the SDK and the
        // screen closes if it has gone.
        if (macAddress.equals(mDevice.getMac())) {
            closeLoadingDialog();
            deviceOfflineLayout.setVisibility(View.GONE);
            Device device = id3Sdk.getDevice(macAddress);
            if (device == null) {
                finish();
                return;
            }
            mDevice = device;

            if (!isDeviceControlViewSet) {
                setDeviceControlView();
            }

            // The controls redraw only when DeviceInfoRequestLooper has marked a result as final
            // since the last redraw; readings that trigger another poll are skipped.
            if (DeviceInfoRequestLooper.getInstance().shouldUpdateView(mDevice)) {
                deviceControlView.onDeviceStateChange(mDevice);
            }

        }
    }

    @Override
    public void onDeviceSyncTimeOut(String deviceId) {
        // The MAC must match this screen's device; the view switches to its offline state and any
        // loading dialog is closed before the dialog appears.
        if (deviceId != null && deviceId.equals(mDevice.getMac())) {
            deviceControlView.onDeviceStateChange(mDevice, DeviceStateHolder.DeviceState.OFFLINE);
            closeLoadingDialog();
            DialogHelper dialogHelper = new DialogHelper(DeviceActivity.this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.connection_error, R.string.device_not_responding);
            dialogHelper.showNoResuleDialog();
        }
    }
}
