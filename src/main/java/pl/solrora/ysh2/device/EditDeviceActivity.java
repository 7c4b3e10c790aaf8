/*
 * Edits one device passed as the serializable "device" extra: its name, room, group-control type
 * and control signal, plus motor actions for limits, tilt and direction, and finally saves it
 * through the SDK or deletes it. onCreate closes at once without a device; otherwise it runs
 * findView, init, addListener and setToolbar in that order, and onResume refreshes the motor
 * controls and group-control row. The name and group-control type are held locally until Save,
 * while a room choice is applied to the device as soon as the picker returns. In demo mode the
 * edit rows and toolbar actions do nothing.
 */
package pl.solrora.ysh2.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.service.ApiException;

import pl.solrora.ysh2.DataActivity;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.LimitPosition;
import pl.solrora.ysh2.base.MyOnTouchListener;
import pl.solrora.ysh2.room.RoomIcon;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.DeviceStateHolder;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.Toolbar;
import pl.solrora.ysh2.widget.WidgetPrefs;
import pl.solrora.ysh2.widget.WidgetPresentedObject;

public class EditDeviceActivity extends BaseActivity implements CustomToolbarActionListener {
    private Device mDevice;
    private Room mRoom;
    private GeneralDeviceType generalDeviceType;
    private GroupControlType groupControlType;
    /**
     * Set only when the picker returns a type different from the current one; save() uses it to
     * decide whether to touch DeviceGroupControlTypeStorage at all.
     */
    private boolean groupControlTypeEdited = false;
    /**
     * Pending name, upper-cased on entry, written to the device only by save().
     */
    private String deviceName;
    private View editDeviceGroupControlTypeLayout;
    private View editControlSignalLayout;
    private TextView tvName;
    private TextView tvType;
    private TextView tvRoom;
    private TextView tvHubMac;
    private View reverseDirectionButton;
    private View tiltAdjustButton;
    private View editTopLimitPositionButton;
    private View editBottomLimitPositionButton;
    private Button editFavouritePositionButton;
    private Button deleteFavouritePositionButton;
    private View detectLimitsButton;
    /**
     * True when opened with a "device_added" extra; after a successful save the device screen is
     * opened instead of just closing.
     */
    private boolean isNewDevice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevice = (Device)getIntent().getSerializableExtra("device");
        // Nothing below can work without a device, so the activity closes before any layout is
        // inflated.
        if (mDevice == null) {
            finish();
            return;
        }
        setContentView(isLayoutLite ? R.layout.activity_edit_device_lite : R.layout.activity_edit_device);
        // Order matters: init and addListener use the view fields that findView fills.
        findView();
        init();
        addListener();
        setToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from the editors started here; the
        // favourite-position buttons are hidden again each time.
        setMotorControls();
        updateGroupControlView();
    }

    private void findView() {
        tvName = (TextView) findViewById(R.id.tv_name);
        tvType = (TextView) findViewById(R.id.tv_type);
        tvRoom = (TextView) findViewById(R.id.tv_room);
        tvHubMac = (TextView) findViewById(R.id.tv_hub_mac);
        editDeviceGroupControlTypeLayout = findViewById(R.id.edit_device_controlgroup_layout);
        editControlSignalLayout = findViewById(R.id.edit_device_signal_layout);
        reverseDirectionButton = findViewById(R.id.reverse_direction_button);
        tiltAdjustButton = findViewById(R.id.tilt_adjust_button);
        editTopLimitPositionButton = findViewById(R.id.edit_top_limit_position_button);
        editBottomLimitPositionButton = findViewById(R.id.edit_bottom_limit_position_button);
        editFavouritePositionButton = (Button) findViewById(R.id.edit_favourite_position_button);
        deleteFavouritePositionButton = (Button) findViewById(R.id.delete_favourite_position_button);
        detectLimitsButton = findViewById(R.id.detect_limits_button);

        // These two rows are wired here rather than in addListener, so they respond even in demo
        // mode.
        findViewById(R.id.edit_device_wifi_layout).setOnClickListener(v -> {
            Intent intent = new Intent(this, AddWifiDeviceActivity.class);
            intent.putExtra("device", mDevice);
            startActivity(intent);
        });
        findViewById(R.id.edit_device_firmware_layout).setOnClickListener(v -> {
            Helpers.checkFirmwareUpdate(this, mDevice, false);
        });
    }

    @Override
    public void didDeviceVersionUpdate(boolean success, ApiException exception, String mac, String version) {
        // Only reacts to updates for the device shown here. The text comes from the version
        // argument.
        if(mac.equals(mDevice.getMac())) {
            TextView fwVersionTextView = findViewById(R.id.hub_firmware_textview);
            fwVersionTextView.setText(version);
        }
    }

    private void init() {
        // Only the extra's presence is checked; its value is ignored.
        if(getIntent().hasExtra("device_added")) {
            isNewDevice = true;
        }
        deviceName = mDevice.getDeviceAlias();
        tvName.setText(deviceName);
        generalDeviceType = GeneralDeviceType.getForDevice(mDevice);
        updateDeviceTypeView();

        // A stored override wins; without one the type is derived from the device itself.
        groupControlType = DeviceGroupControlTypeStorage.getDeviceGroupControlType(mDevice.getMac());
        if(groupControlType == null) {
            groupControlType = GroupControlType.getForDevice(mDevice);
        }
        updateGroupControlView();

        mRoom = id3Sdk.getDeviceRoom(mDevice);
        // With no room found, the room row stays as the layout defines it.
        if(mRoom != null) {
            updateRoomView();
        }
        // Wi-Fi devices show the Wi-Fi row with their SSID instead of the hub row; the hub row
        // appears only when more than one host exists, with the host alias or "[unknown]" as its
        // hint.
        if(Helpers.isDeviceWifi(mDevice)) {
            findViewById(R.id.edit_device_hub_layout).setVisibility(View.GONE);
            findViewById(R.id.edit_device_wifi_layout).setVisibility(View.VISIBLE);
            TextView wifiNameTextView = findViewById(R.id.hub_wifi_name_textview);
            wifiNameTextView.setText(mDevice.getSsid());
        }
        else if (id3Sdk.getHostList().size() > 1) {
            Device device = id3Sdk.getDeviceHost(mDevice);
            tvHubMac.setHint((device != null ? device.getDeviceAlias() : "[unknown]"));
            if(isLayoutLite) {
                // The hub image exists only in the lite layout.
                ImageView imageView = findViewById(R.id.edit_device_hub_image);
                imageView.setImageResource(Helpers.getHubImgRes(device));
            }
            findViewById(R.id.edit_device_hub_layout).setVisibility(View.VISIBLE);
        }
    }

    private void setMotorControls() {
        deleteFavouritePositionButton.setVisibility(View.GONE);
        editFavouritePositionButton.setVisibility(View.GONE);
        if (GeneralDeviceType.hasToggleControlSignalEditable(generalDeviceType) || GeneralDeviceType.hasSwitchTypeEditable(mDevice)) {
            editControlSignalLayout.setVisibility(View.VISIBLE);
        }

        // Self-detecting devices get only the detect-limits button; otherwise bidirectional
        // devices get motor options when their type allows it, with reverse direction hidden and
        // tilt hidden unless tilt percentage control exists.
        if(Helpers.hasDeviceLimitsSelfdetection(mDevice)) {
            detectLimitsButton.setVisibility(View.VISIBLE);
        }
        else if(Helpers.isDeviceBidirectional(mDevice)) {
            if (GeneralDeviceType.hasMotorSettingsEditable(generalDeviceType)) {
                findViewById(R.id.edit_device_motor_options_layout).setVisibility(View.VISIBLE);
            }
            reverseDirectionButton.setVisibility(View.GONE);
            if (!GeneralDeviceType.hasTiltPercentageControl(mDevice)) {
                tiltAdjustButton.setVisibility(View.GONE);
            }
        }
    }

    private void addListener() {
        // Returning here leaves the name, room, control and motor rows without click handlers.
        if(id3Sdk.isDemoMode()) {
            return;
        }

        findViewById(R.id.edit_device_name_layout).setOnClickListener(v -> setName());
        findViewById(R.id.edit_device_room_layout).setOnClickListener(v -> {
            Intent intent = new Intent(EditDeviceActivity.this, DataActivity.class);
            intent.putExtra("data_type", 2);
            intent.putExtra("select_mode", true);
            // Request 1; onActivityResult acts only on result code 1 and reads a "room" extra.
            startActivityForResult(intent, 1);
        });

        editDeviceGroupControlTypeLayout.setOnTouchListener(new MyOnTouchListener());
        editDeviceGroupControlTypeLayout.setOnClickListener(v -> {
            Intent intent = new Intent(EditDeviceActivity.this, DataActivity.class);
            intent.putExtra("data_type", 5);
            intent.putExtra("device_type", generalDeviceType);
            // Request 8 with the current device type; the result carries
            // "group_control_type_value".
            startActivityForResult(intent, 8);
        });
        editControlSignalLayout.setOnTouchListener(new MyOnTouchListener());
        editControlSignalLayout.setOnClickListener(v -> {
            // The switch-type editor is chosen when the switch type is editable, otherwise the
            // button-signal editor; both use request 7, and result 7 closes this screen too.
            Class editDeviceSignalActivity = GeneralDeviceType.hasSwitchTypeEditable(mDevice) ? EditDeviceSwitchTypeActivity.class : EditDeviceButtonSignalActivity.class;
            Intent intent = new Intent(EditDeviceActivity.this, editDeviceSignalActivity);
            intent.putExtra("device", mDevice);
            startActivityForResult(intent, 7);
        });

        editTopLimitPositionButton.setOnTouchListener(new MyOnTouchListener());
        editTopLimitPositionButton.setOnClickListener(v -> {
            // The operation command must succeed before the limit editor opens; on failure the
            // error is shown and the user stays here. Bottom uses the same pattern with 14.
            addObservable(id3Sdk.deviceExecute(mDevice, "operation", 13)
                    .success(b -> {
                        Intent intent = new Intent(EditDeviceActivity.this, EditDeviceLimitPositionActivity.class);
                        intent.putExtra("device", mDevice);
                        intent.putExtra("device_limit_position", LimitPosition.TOP);
                        startActivity(intent);
                    })
                    .error(e -> Helpers.displayError(EditDeviceActivity.this, e)));
        });

        editBottomLimitPositionButton.setOnTouchListener(new MyOnTouchListener());
        editBottomLimitPositionButton.setOnClickListener(v -> {
            addObservable(id3Sdk.deviceExecute(mDevice, "operation", 14)
                    .success(b -> {
                        Intent intent = new Intent(EditDeviceActivity.this, EditDeviceLimitPositionActivity.class);
                        intent.putExtra("device", mDevice);
                        intent.putExtra("device_limit_position", LimitPosition.BOTTOM);
                        startActivity(intent);
                    })
                    .error(e -> Helpers.displayError(EditDeviceActivity.this, e)));
        });

        reverseDirectionButton.setOnTouchListener(new MyOnTouchListener());
        reverseDirectionButton.setOnClickListener(v -> {
            // No follow-up screen; only a failure is surfaced.
            addObservable(id3Sdk.deviceExecute(mDevice, "operation", 3)
                    .success(b -> {})
                    .error(e -> Helpers.displayError(EditDeviceActivity.this, e)));
        });

        tiltAdjustButton.setOnTouchListener(new MyOnTouchListener());
        tiltAdjustButton.setOnClickListener(v -> {
            // Same pattern as the limit buttons: the tilt editor opens only after operation 21
            // succeeds.
            addObservable(id3Sdk.deviceExecute(mDevice, "operation", 21)
                    .success(b -> {
                        Intent intent = new Intent(EditDeviceActivity.this, EditDeviceTiltActivity.class);
                        intent.putExtra("device", mDevice);
                        startActivity(intent);
                    })
                    .error(e -> Helpers.displayError(EditDeviceActivity.this, e)));
        });

        detectLimitsButton.setOnTouchListener(new MyOnTouchListener());
        detectLimitsButton.setOnClickListener(v -> {
            // Unlike the single-limit buttons, no command is sent first; the editor opens directly
            // with LimitPosition.BOTH.
            Intent intent = new Intent(EditDeviceActivity.this, EditDeviceLimitPositionActivity.class);
            intent.putExtra("device", mDevice);
            intent.putExtra("device_limit_position", LimitPosition.BOTH);
            startActivity(intent);
        });

        deleteFavouritePositionButton.setOnClickListener(v -> {
            addObservable(id3Sdk.deviceExecute(mDevice, "operation", 20)
                    .success(b -> {})
                    .error(e -> Helpers.displayError(EditDeviceActivity.this, e)));
        });
    }

    protected void setToolbar() {
        Toolbar toolbar = super.setToolbar(R.string.edit_device);
        toolbar.setActionListener(this);
        // Both actions arrive in onCustomToolbarActionClick through onClick.
        toolbar.addAction(Toolbar.ActionType.DELETE);
        toolbar.addAction(Toolbar.ActionType.SAVE);
    }

    private void setName() {
        DialogHelper dh = new DialogHelper(this, DialogHelper.DialogType.ENTER_INFO, R.string.title_device_name, R.string.enter_device_name);
        dh.setEditText(deviceName);
        String name = dh.showSetInfoDialog();

        // A null result leaves the name unchanged; the name is upper-cased at once so the row
        // shows what save() will write.
        if (name != null) {
            deviceName = name.toUpperCase();
            tvName.setText(deviceName);
        }
    }

    private void save() {
        // An empty or missing name stops the save before anything is changed or sent.
        if (deviceName == null || deviceName.equals("")) {
            Toast.makeText(this, R.string.name_cannot_be_empty, Toast.LENGTH_LONG).show();
            return;
        }

        // The local alias and the widget entry are updated before the request is sent.
        mDevice.setDeviceAlias(deviceName.toUpperCase());
        WidgetPrefs.updatePrefsEntry(this, WidgetPresentedObject.ObjectType.DEVICE, mDevice.getMac(), deviceName.toUpperCase());
        showLoadingDialog();
        addObservable(id3Sdk.updateDevice(mDevice)
                .success(device -> {
                    // Storage changes only after the server update succeeds; choosing the device's
                    // default type removes the override, so storage holds only types that differ
                    // from the default.
                    if(groupControlTypeEdited) {
                        if(GroupControlType.getForDevice(mDevice) == groupControlType) {
                            DeviceGroupControlTypeStorage.deleteDeviceGroupControlType(mDevice.getMac());
                        }
                        else {
                            DeviceGroupControlTypeStorage.setDeviceGroupControlType(mDevice.getMac(), groupControlType);
                        }
                    }
                    // A newly added device moves on to its device screen; in both cases this
                    // editor then closes.
                    if (isNewDevice) {
                        Intent intent = new Intent(this, DeviceActivity.class);
                        intent.putExtra("device", device);
                        startActivity(intent);
                    }
                    finish();
                })
                .error(e -> {
                    closeLoadingDialog();
                    Helpers.displayError(EditDeviceActivity.this, e);
                }));
    }

    private void delete() {
        showLoadingDialog();
        addObservable(id3Sdk.deleteDevice(mDevice)
                .success(bool -> {
                    // After deletion the shared state holder marks the MAC DELETED and the widget
                    // entry is removed, so other screens and widgets can drop the device.
                    DeviceStateHolder.getInstance().setDeviceState(mDevice.getMac(), DeviceStateHolder.DeviceState.DELETED);
                    WidgetPrefs.deletePrefsEntry(this, WidgetPresentedObject.ObjectType.DEVICE, mDevice.getMac());
                    finish();
                })
                .error(e -> {
                    closeLoadingDialog();
                    Helpers.displayError(EditDeviceActivity.this, e);
                }));
    }

    private void updateDeviceTypeView() {
        // For example, a Wi-Fi device's type hint gets " [Wi-Fi]" appended.
        tvType.setHint(generalDeviceType.toString(this) + (Helpers.isDeviceWifi(mDevice) ? " [Wi-Fi]" : ""));
        ImageView imageView = findViewById(R.id.device_icon_imageview);
        imageView.setImageResource(generalDeviceType.getImageResource(isLayoutLite));
    }

    private void updateRoomView() {
        if(mRoom != null) {
            tvRoom.setText(mRoom.getName());
            ImageView imageView = findViewById(R.id.room_icon_imageview);
            imageView.setImageDrawable(RoomIcon.getDrawable(this, mRoom.getLogo()));
            // The room icon is set fully opaque once a room is known.
            findViewById(R.id.room_icon_imageview).setAlpha(1.0f);
        }
    }

    private void updateGroupControlView() {
        // A null type shows the NONE name and clears the icon.
        if(groupControlType == null) {
            TextView textView = findViewById(R.id.controlgroup_name_textview);
            textView.setText(GroupControlType.NONE.getNameResource());
            ImageView imageView = findViewById(R.id.controlgroup_icon_imageview);
            imageView.setImageDrawable(null);
        }
        else {
            TextView textView = findViewById(R.id.controlgroup_name_textview);
            textView.setText(groupControlType.getNameResource());
            ImageView imageView = findViewById(R.id.controlgroup_icon_imageview);
            imageView.setImageResource(groupControlType.getImageResource(false));
        }
    }

    @Override
    public void onClick(View v) {
        // Toolbar action views carry their ActionType as tag; other clicks are ignored.
        if (v.getTag() instanceof Toolbar.ActionType) {
            Toolbar.ActionType type = (Toolbar.ActionType) v.getTag();
            onCustomToolbarActionClick(type);
        }
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType actionType) {
        // In demo mode neither delete nor save runs.
        if (id3Sdk.isDemoMode()) {
            return;
        }

        switch (actionType) {
            case DELETE: {
                DialogHelper dh = new DialogHelper(this, DialogHelper.DialogType.WEIGHT_ATTENTION_YES_OR_NOT, R.string.delete, R.string.delete_device_confirm);
                // Deletes only when the user confirms.
                if (dh.showYesOrNoDialog()) {
                    delete();
                }
                break;
            }
            case SAVE:
                save();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch requires the result code to equal its request code.
        if (requestCode == 1 && resultCode == 1) {
            Room room = (Room) data.getSerializableExtra("room");
            // mRoom and the row change only after the SDK confirms the move.
            addObservable(id3Sdk.addDeviceToRoom(mDevice, room)
                    .success(b -> {
                        mRoom = room;
                        updateRoomView();
                    })
                    .error(e -> Helpers.displayError(EditDeviceActivity.this, e)));
        }

        if (requestCode == 4 && resultCode == 4) {
            // A missing extra falls back to 0 for fromInt.
            generalDeviceType = GeneralDeviceType.fromInt(data.getIntExtra("general_device_type_value", 0));
            updateDeviceTypeView();
        }

        if (requestCode == 8 && resultCode == 8) {
            GroupControlType newGroupControlType = (GroupControlType) data.getSerializableExtra("group_control_type_value");
            // Picking the current type again leaves groupControlTypeEdited unset, so save() does
            // not touch storage.
            if(newGroupControlType != groupControlType) {
                groupControlTypeEdited = true;
                groupControlType = newGroupControlType;
                updateGroupControlView();
            }
        }

        if (requestCode == 7 && resultCode == 7) {
            // A result of 7 from a signal editor closes this screen too.
            finish();
        }
    }
}
