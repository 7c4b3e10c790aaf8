/*
 * Guides the user through adding a device, either paired through a hub or as a Wi-Fi motor.
 * Tapping a type tile opens DataActivity with request code 4 to choose a device type. A type
 * result either forwards to AddWifiDeviceActivity or picks a hub: directly when only one exists,
 * otherwise through DataActivity in select mode with request code 5. onHubSelected shows pairing
 * instructions, the pair button calls createDevice, and the SDK answers through didDevicePair
 * while a 20-step handler countdown runs. A successful pairing is added to the account, renamed
 * and saved, then handed to MotorAddHelper, which also receives every other activity result.
 */
package pl.solrora.ysh2.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.service.ApiException;

import java.util.ArrayList;
import java.util.List;

import pl.solrora.ysh2.DataActivity;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;

public class AddDeviceActivity extends BaseActivity {

    /**
     * The only message value the countdown handler posts to itself.
     */
    private static final int COUNTER_MESSAGE = 1;

    /**
     * Seconds left, shown on the pair button; createDevice sets it to 20 and the handler lowers it
     * by one per tick.
     */
    private int count;

    /**
     * True only between createDevice and either the first didDevicePair callback or countdown
     * expiry; pairing callbacks outside that window are ignored.
     */
    private boolean deviceCreating;

    private Button btPair;

    private List<Device> mHubs = new ArrayList<>();
    /**
     * Number of hubs that checkHubs found online; isHubAvailable refuses to continue when it is 0.
     */
    private int activeHubsCount = 0;
    /**
     * Hub used for pairing. checkHubs leaves it at the last online hub in list order, and a hub
     * picked in the request-5 result replaces it.
     */
    private Device selectedHub;

    private GeneralDeviceType selectedType;
    private String selectedWifiType;

    private boolean isBidirectionDeviceSelected = false;
    private boolean isWifiDeviceSelected = false;

    /**
     * Device saved after pairing; back press and countdown expiry delete it through the SDK when
     * it is set.
     */
    private Device createdDevice;

    private boolean deviceRequiresLimitPositions = false;
    private boolean isTopLimitSet = false;
    private boolean isBottomLimitSet = false;
    private MotorAddHelper motorAddHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite ? R.layout.activity_add_device_lite : R.layout.activity_add_device);
        // findView must run before addListener, which attaches the pair button listener to btPair.
        findView();
        init();
        addListener();
        setToolbar(R.string.add_device);
    }

    private void findView() {
        btPair = findViewById(R.id.add_device_pair_button);
    }

    private void init() {
        checkHubs();
    }

    private void checkHubs() {
        // Appends to mHubs and adds to activeHubsCount; init calls it once per activity creation.
        mHubs.addAll(id3Sdk.getHostList());
        for (Device device : mHubs) {
            if (device.isOnline()) {
                activeHubsCount++;
                selectedHub = device;
            }
        }
    }

    /**
     * Shows one warning and returns false. Having no hubs at all is checked before having no
     * online hub, so with 2 offline hubs the user sees the no-active-hub message.
     */
    private boolean isHubAvailable() {
        if (mHubs.size() == 0) {
            new DialogHelper(AddDeviceActivity.this,
                    DialogHelper.DialogType.ATTENTION_SIGLE,
                    R.string.warning_excl,
                    R.string.no_account_hub)
                    .showNoResuleDialog();
            return false;
        } else if (activeHubsCount == 0) {
            new DialogHelper(AddDeviceActivity.this,
                    DialogHelper.DialogType.ATTENTION_SIGLE,
                    R.string.warning_excl,
                    R.string.no_active_hub)
                    .showNoResuleDialog();
            return false;
        } else {
            return true;
        }
    }

    private void onHubSelected() {
        // A USB hub accepts only bidirectional devices here; a standard device stops with a
        // warning and the type layout stays visible.
        if (!isBidirectionDeviceSelected && Helpers.isHubUsb(selectedHub)) {
            new DialogHelper(AddDeviceActivity.this,
                    DialogHelper.DialogType.ATTENTION_SIGLE,
                    R.string.warning_excl,
                    R.string.usb_hub_no_standard)
                    .showNoResuleDialog();
            return;
        }

        findViewById(R.id.add_device_select_type_layout).setVisibility(View.GONE);
        findViewById(R.id.add_device_pair_layout).setVisibility(View.VISIBLE);
        if (isBidirectionDeviceSelected) {
            ((TextView) findViewById(R.id.add_device_pair_textview)).setText(R.string.add_device_bidirectional_instruction);
        } else {
            ((TextView) findViewById(R.id.add_device_pair_textview)).setText(R.string.add_device_standard_instruction);
        }
    }

    private void addListener() {
        findViewById(R.id.add_device_select_standard_layout).setOnClickListener((View v) -> {
            // With exactly one hub and that hub on USB, standard devices are refused before the
            // availability check.
            if (mHubs.size() == 1 && Helpers.isHubUsb(selectedHub)) {
                new DialogHelper(AddDeviceActivity.this,
                        DialogHelper.DialogType.ATTENTION_SIGLE,
                        R.string.warning_excl,
                        R.string.usb_hub_no_standard)
                        .showNoResuleDialog();
                return;
            }

            if (!isHubAvailable()) {
                return;
            }


            isBidirectionDeviceSelected = false;
            isWifiDeviceSelected = false;
            final Intent intent = new Intent(this, DataActivity.class);
            // data_type 4 with request code 4 asks DataActivity for a device type, which comes
            // back as general_device_type_value in onActivityResult.
            intent.putExtra("data_type", 4);
            intent.putExtra("is_device_bidirectional", false);
            ActivityCompat.startActivityForResult(this, intent, 4, null);
        });

        findViewById(R.id.add_device_select_bidirectional_layout).setOnClickListener((View v) -> {
            if (!isHubAvailable()) {
                return;
            }

            isBidirectionDeviceSelected = true;
            isWifiDeviceSelected = false;
            final Intent intent = new Intent(this, DataActivity.class);
            intent.putExtra("data_type", 4);
            intent.putExtra("is_device_bidirectional", true);
            ActivityCompat.startActivityForResult(this, intent, 4, null);
        });

        // Wi-Fi motors skip the hub checks, because they continue in AddWifiDeviceActivity rather
        // than pairing through a hub.
        findViewById(R.id.add_device_select_wifi_motor_layout).setOnClickListener((View v) -> {
            isBidirectionDeviceSelected = false;
            isWifiDeviceSelected = true;
            // Wi-Fi motors always use this single fixed type
            this.selectedWifiType = "22000002";

            final Intent intent = new Intent(this, DataActivity.class);
            intent.putExtra("data_type", 4);
            intent.putExtra("is_device_wifi", true);
            ActivityCompat.startActivityForResult(this, intent, 4, null);
        });

        btPair.setOnClickListener(v -> createDevice());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Type chosen: Wi-Fi motors continue in AddWifiDeviceActivity with the type and the fixed
        // Wi-Fi type, and all other devices still need a hub.
        if (requestCode == 4 && resultCode == 4) {
            selectedType = GeneralDeviceType.fromInt(data.getIntExtra("general_device_type_value", 0));
            if (isWifiDeviceSelected) {
                Intent intent = new Intent(AddDeviceActivity.this, AddWifiDeviceActivity.class);
                intent.putExtra("general_device_type_value", selectedType);
                intent.putExtra("wifi_device_type_value", selectedWifiType);
                startActivity(intent);
            } else {
                // A single hub skips the picker only if checkHubs found it online; otherwise the
                // hub list opens in select mode with request code 5.
                if (mHubs.size() == 1 && selectedHub != null) {
                    onHubSelected();
                } else {
                    final Intent intent = new Intent(this, DataActivity.class);
                    intent.putExtra("select_mode", true);
                    ActivityCompat.startActivityForResult(this, intent, 5, null);
                }
            }
            return;
        } else if (requestCode == 5 && resultCode == 5) {
            // The picked hub arrives as a serialized Device under the hostbox key.
            selectedHub = (Device) data.getSerializableExtra("hostbox");
            onHubSelected();
            return;
        }

        // Every other result belongs to the post-pairing checks, so it is forwarded once
        // MotorAddHelper exists.
        if (motorAddHelper != null)
            motorAddHelper.onActivityResult(requestCode, resultCode, data);
    }

    private void createDevice() {
        deviceCreating = true;
        // With 20, the handler shows 20 down to 2 in one-second steps and resets the button about
        // 19 s after the tap if no pairing callback arrives.
        count = 20;
        handler.sendEmptyMessage(COUNTER_MESSAGE);
        // Removing the listener blocks a second pairing request while one is running; countdown
        // expiry puts it back.
        btPair.setOnClickListener(null);
        if (selectedHub == null) {
            return;
        }
        // Mode 1 requests bidirectional pairing and 0 standard. The success handler is empty
        // because the outcome arrives later through didDevicePair.
        addObservable(id3Sdk.pairDeviceWithHub(selectedHub, selectedType, isBidirectionDeviceSelected ? 1 : 0).success(s -> {

        }).error(e -> showErrorAndQuit(e)));
    }

    @Override
    public void didDevicePair(boolean success, ApiException exc, String mac, String deviceType, Device childDevice) {
        super.didDevicePair(success, exc, mac, deviceType, childDevice);
        // Ignores callbacks that arrive when no pairing is pending, including those after the
        // countdown has given up.
        if (!deviceCreating) {
            return;
        }
        deviceCreating = false;
        // Stops the countdown so it cannot re-arm the button or delete the device while saving
        // continues.
        handler.removeMessages(COUNTER_MESSAGE);
        if (success) {
            showLoadingDialog();
            // savePairedDevice runs whether adding to the account succeeds or fails, and it then
            // reads the device from the SDK by mac.
            addObservable(id3Sdk.addDevice(childDevice.getMac(), childDevice.getDeviceType()).success(s -> {
                savePairedDevice(childDevice);
            }).error(e -> savePairedDevice(childDevice)));
        } else {
            showErrorAndQuit(getString(R.string.error_abnormal_operation));
        }
    }

    private void savePairedDevice(Device sDevice) {
        createdDevice = id3Sdk.getDevice(sDevice.getMac());
        // The alias comes from Helpers.createDeviceName, applied over the full device list.
        createdDevice.setDeviceAlias(Helpers.createDeviceName(this, id3Sdk.getDeviceList()));
        addObservable(id3Sdk.updateDevice(createdDevice).success(device -> {
            // MotorAddHelper is created only after the update succeeds, so onActivityResult
            // forwards nothing before that.
            motorAddHelper = new MotorAddHelper(this, createdDevice);
            motorAddHelper.startChecks();
        }).error(e -> showErrorAndQuit(e)));
    }

    private void showErrorAndQuit(String error) {
        closeLoadingDialog();
        new DialogHelper(AddDeviceActivity.this,
                DialogHelper.DialogType.ERROR_SIGLE,
                getString(R.string.add_device),
                error)
                .showNoResuleDialog();
        // Both error paths close the loading dialog first and leave the screen after reporting.
        finish();
    }

    private void showErrorAndQuit(ApiException apiException) {
        closeLoadingDialog();
        Helpers.displayError(AddDeviceActivity.this, apiException);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (createdDevice != null) {
            // subscribe() starts the delete request; its result is not awaited before the screen
            // closes.
            id3Sdk.deleteDevice(createdDevice).subscribe();
        }
        super.onBackPressed();
    }

    /**
     * Ticks once per second while count is above 1, showing count on the button. It then deletes
     * any created device, ends the pending pairing and re-arms the button as try again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == COUNTER_MESSAGE) {
                if (count > 1) {
                    btPair.setText(String.valueOf(count));
                    count--;
                    this.sendEmptyMessageDelayed(COUNTER_MESSAGE, 1000);
                } else {
                    this.removeMessages(COUNTER_MESSAGE);
                    if (createdDevice != null)
                        id3Sdk.deleteDevice(createdDevice).subscribe();
                    deviceCreating = false;
                    btPair.setText(R.string.try_again_uc);
                    btPair.setOnClickListener(v -> createDevice());
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(COUNTER_MESSAGE);
        // A created device is deleted on destroy only when limit positions are required and at
        // least one limit is still unset.
        if (deviceRequiresLimitPositions) {
            if (!isTopLimitSet || !isBottomLimitSet) {
                if (createdDevice != null) {
                    id3Sdk.deleteDevice(createdDevice);
                }
            }
        }
    }
}
