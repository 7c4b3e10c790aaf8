/*
 * Lets the user set one or both travel limits of a motor device, which arrives in the intent
 * together with the LimitPosition to edit, and returns the chosen position to the caller. setViews
 * picks one of four control sets from the device: curtains, nano modules, devices that detect
 * their limits by themselves (a single start button), and all others with open and close buttons.
 * Holding open or close drives the device until release. Saving either returns at once (curtains,
 * nano modules, BOTH) or sends a store command and waits. While isSettingPosition is true,
 * didDeviceDataReceive checks each report from the device and finishes only once the device
 * reports the limit as set.
 */
package pl.solrora.ysh2.device;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;

import java.util.ArrayList;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.LimitPosition;
import pl.solrora.ysh2.base.MyOnTouchListener;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.DevicesSynchroniser;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.Toolbar;

public class EditDeviceLimitPositionActivity extends BaseActivity implements CustomToolbarActionListener, OnButtonTouchListener {

    private View btOpen, btClose, btStop; //main buttons
    private View stepUpButton, stepDownButton; //step buttons
    private View startButton;
    private View.OnTouchListener otl = new MyOnTouchListener(MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE, MyOnTouchListener.FilterMode.DARKEN);
    /**
     * The limit being edited, taken from the intent; TOP, BOTTOM, BOTH and FAVOURITE drive the
     * toolbar title and Save, and SKIP is only ever returned.
     */
    private LimitPosition editedPostion;
    /**
     * True from sending a store or start command until a device report settles it;
     * didDeviceDataReceive ignores the device's reports while this is false.
     */
    private boolean isSettingPosition;
    private GeneralDeviceType gdt;
    private Device mDevice;
    private Toolbar toolbar;
    /**
     * Counts device reports during self-detection on devices other than the type-22000005 one.
     */
    private short selfDetectingLimitFoundCount = 0;
    /**
     * When the count reaches this value, fresh device info is requested and the following report
     * decides success.
     */
    private final short selfDetectingLimitExpectedCount = 3;


    /**
     * Comes from the "device_added" extra and is only used to show the skip option.
     */
    private boolean isDeviceAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite ? R.layout.activity_edit_device_limit_position_lite : R.layout.activity_edit_device_limit_position);
        init();
        setViews();
        addListener();
        setToolbar();

    }

    private void setViews(){
        // The checks run in order, so a curtain that also reports self-detection still gets the
        // curtain controls.
        boolean curtain = GeneralDeviceType.isCurtain(gdt), nanoModule = GeneralDeviceType.isNanoModule(gdt), selfDetect = Helpers.hasDeviceLimitsSelfdetection(mDevice);
        if (curtain) {
            btOpen = findViewById(R.id.horizontal_open_button);
            btClose = findViewById(R.id.horizontal_close_button);
        } else {
            btOpen = findViewById(R.id.bt_up);
            btClose = findViewById(R.id.bt_down);
        }
        btStop = findViewById(R.id.bt_stop);
        btStop.setVisibility(View.GONE);
        stepUpButton = findViewById(R.id.step_up_button);
        stepDownButton = findViewById(R.id.step_down_button);
        startButton = findViewById(R.id.start_button);
        if (curtain) {
            findViewById(R.id.curtain_info_layout).setVisibility(View.VISIBLE);
            stepDownButton.setVisibility(View.GONE);
            stepUpButton.setVisibility(View.GONE);
            // For curtains only the button for the edited side is made visible, so BOTH or
            // FAVOURITE shows neither button here.
            if (editedPostion == LimitPosition.TOP) btOpen.setVisibility(View.VISIBLE);
            if (editedPostion == LimitPosition.BOTTOM) btClose.setVisibility(View.VISIBLE);
        } else if (nanoModule) {
            findViewById(R.id.adapter_info_layout).setVisibility(View.VISIBLE);
            stepDownButton.setVisibility(View.GONE);
            stepUpButton.setVisibility(View.GONE);
            btOpen.setVisibility(View.VISIBLE);
            btClose.setVisibility(View.VISIBLE);
        } else if (selfDetect) {
            findViewById(R.id.selfdetect_info_layout).setVisibility(View.VISIBLE);
            stepDownButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            stepUpButton.setVisibility(View.GONE);
            btOpen.setVisibility(View.GONE);
            btClose.setVisibility(View.GONE);

            // Skipping is offered only to a device of this type that was just added.
            if(isDeviceAdded && mDevice.getDeviceType().equals("22000005")){
                findViewById(R.id.selfdetect_skip).setVisibility(View.VISIBLE);
            }
        } else {
            btOpen.setVisibility(View.VISIBLE);
            btClose.setVisibility(View.VISIBLE);
        }
    }

    private void init(){
        isDeviceAdded = getIntent().getBooleanExtra("device_added", false);
        mDevice = (Device) getIntent().getSerializableExtra("device");
        if (mDevice == null){
            finish();
        }
        editedPostion = (LimitPosition)getIntent().getSerializableExtra("device_limit_position");
        if (editedPostion == null){
            finish();
        }
        ((TextView)findViewById(R.id.tv_name)).setText(mDevice.getDeviceAlias());
        // gdt is needed by setViews and the Save handler, so init must run before them.
        gdt = GeneralDeviceType.getForDevice(mDevice);
    }

    @Override
    public void onRelease(View view) {
        operate(2);
    }

    @Override
    public void onPress(View view) {
        if (view == btOpen) {
            operate(1);
        } else if (view == btClose){
            operate(0);
        }
    }

    private void addListener(){
        // Each hold button gets its own listener with press and release callbacks, and onPress
        // tells the buttons apart by view identity.
        MyOnTouchListener otlT = new MyOnTouchListener(MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE, MyOnTouchListener.FilterMode.DARKEN);
        otlT.releaseListener = this;
        otlT.pressListener = this;
        btOpen.setOnTouchListener(otlT);

        MyOnTouchListener otlB = new MyOnTouchListener(MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE, MyOnTouchListener.FilterMode.DARKEN);
        otlB.releaseListener = this;
        otlB.pressListener = this;
        btClose.setOnTouchListener(otlB);

        btStop.setOnTouchListener(otl);
        btStop.setOnClickListener(view -> operate(2));
        stepUpButton.setOnTouchListener(otl);
        stepUpButton.setOnClickListener(view -> operate(7));
        stepDownButton.setOnTouchListener(otl);
        stepDownButton.setOnClickListener(view -> operate(8));

        setStartButtonListener();

        // Skip returns SKIP instead of the edited position and sends no command.
        findViewById(R.id.selfdetect_skip).setOnClickListener(view -> {
            returnResult(LimitPosition.SKIP);
        });
    }

    private void setStartButtonListener(){
        startButton.setOnClickListener(view -> {
            // Setting the flag before the command makes the device's next reports count toward
            // detection.
            isSettingPosition = true;
            // the WiFi curtain uses its own start command for limit detection
            operate(mDevice.getDeviceType().equals("22000005") ? 4 : 9);
            // The listener is removed so a second tap cannot restart detection;
            // setStartButtonListener re-arms it after a failed attempt.
            view.setOnClickListener(null);
        });
    }

    private boolean operate(int by){

        addObservable(id3Sdk.deviceExecute(mDevice, "operation", by)
            .success(o -> {

            })
            .error(e -> new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE, getString(R.string.title_error), "Error: " + e.getCode() + "\n" + e.getMessage()).showNoResuleDialog())
        );

        return false;
    }

    protected void setToolbar() {
        int strId = 0;
        switch (editedPostion) {
            case TOP:
                strId = R.string.top_position;
                break;
            case BOTTOM:
                strId = R.string.bottom_position;
                break;
            case BOTH:
                strId = R.string.limit_positions;
                break;
            case FAVOURITE:
                strId = R.string.favourite_position;
                break;
            // SKIP or any other value leaves strId at 0.
            default:
                break;
        }
        toolbar = setToolbar(strId);
        toolbar.setActionListener(this);
        // Self-detecting devices get no Save action; their result comes from didDeviceDataReceive
        // after Start.
        if(!Helpers.hasDeviceLimitsSelfdetection(mDevice)) {
            toolbar.addAction(Toolbar.ActionType.SAVE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof Toolbar.ActionType)
            onCustomToolbarActionClick((Toolbar.ActionType)v.getTag());
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType action) {
        switch (action) {
            case SAVE:
        {
            if(editedPostion == LimitPosition.BOTH){
                // BOTH returns at once without a device command.
                returnResult();
            } else {
                // TOP sends store code 9 and BOTTOM sends 10; for FAVOURITE id stays 0, so Save
                // does nothing.
                int id = 0;
                switch (editedPostion) {
                    case TOP:
                        id = 9;
                        break;
                    case BOTTOM:
                        id = 10;
                        break;
                    default:
                        break;
                }
                if (id > 0) {
                    if (GeneralDeviceType.isCurtain(gdt) || GeneralDeviceType.isNanoModule(gdt)) {
                        // Curtains and nano modules return without a store command, and the
                        // position set by driving the motor is taken as it stands.
                        returnResult();
                    } else {
                        isSettingPosition = true;
                        operate(id);
                    }
                }
            }
        }
        break;
        }
    }

    @Override
    public void onBackPressed() {
        // Going back reports RESULT_CANCELED, unlike the code-2 result that returnResult sets.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void didDeviceDataReceive(String mac, String deviceType, ArrayList<Cmd.DataCmd<Object>> data) {
        super.didDeviceDataReceive(mac, deviceType, data);
        // Reports from other devices are ignored, and mDevice is refreshed from the SDK so the
        // Helpers checks read the newest state.
        if (mac.equals(mDevice.getMac())) {
            mDevice = id3Sdk.getDevice(mac);
            if (isSettingPosition) {

                if(editedPostion == LimitPosition.BOTH){
                    if (mDevice.getDeviceType().equals("22000005")){

                        // WiFi curtain: finish as soon as both limit positions are reported

                        selfDetectingLimitFoundCount++;
                        Log.d("LIMIT", "selfDetectingLimitFoundCount [WiFi] = " + selfDetectingLimitFoundCount);
                        // For this type the counter is only logged; the first report showing both
                        // limits set finishes the screen.
                        if(Helpers.hasDeviceLimitPositionsSet(mDevice)){
                            returnResult();
                        }
                    } else {
                        // Example: reports 1, 2 and 3 raise the count to 3, and the third one
                        // requests device info; report 4 sees count 3 and checks whether both
                        // limits are set.
                        if (selfDetectingLimitFoundCount == selfDetectingLimitExpectedCount) {
                            if (Helpers.hasDeviceLimitPositionsSet(mDevice)) {
                                returnResult();
                            } else {
                                // On failure the counter, the flag and the start button are all
                                // reset, so the user can run detection again.
                                selfDetectingLimitFoundCount = 0;
                                isSettingPosition = false;
                                setStartButtonListener();
                                new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE, getString(R.string.title_error), "Limit position setting error!\nTry again!").showNoResuleDialog();
                            }
                        } else {
                            ++selfDetectingLimitFoundCount;
                            Log.d("LIMIT", "selfDetectingLimitFoundCount = " + selfDetectingLimitFoundCount);
                            if (selfDetectingLimitFoundCount == selfDetectingLimitExpectedCount) {
                                DevicesSynchroniser.getInstance().askForDeviceInfo(mDevice);
                            }
                        }
                    }
                } else {
                    // In single-limit mode the first report after the store command decides the
                    // result, and the flag is cleared either way.
                    isSettingPosition = false;
                    // Limit index 1 is checked for BOTTOM and 2 for TOP; any other outcome shows
                    // an error and the user can press Save again.
                    if(editedPostion == LimitPosition.BOTTOM && Helpers.isLimitPositionSet(mDevice, 1)){
                        returnResult();
                    } else if(editedPostion == LimitPosition.TOP && Helpers.isLimitPositionSet(mDevice, 2)){
                        returnResult();
                    } else {
                        new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE, getString(R.string.title_error), "Limit position setting error!").showNoResuleDialog();
                    }
                }
            }
        }
    }

    private void returnResult(LimitPosition position){
        Intent intent = new Intent();
        intent.putExtra("device_limit_position", position);
        // Result code 2 carries the position in the "device_limit_position" extra.
        setResult(2, intent);
        finish();
    }

    private void returnResult(){
        returnResult(editedPostion);
    }
}
