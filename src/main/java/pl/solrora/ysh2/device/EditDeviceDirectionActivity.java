/*
 * Shows open, close, stop and reverse buttons for a device passed in the intent, and each button
 * sends one "operation" command through the SDK as soon as it is tapped. onCreate must call init
 * before findView, because findView chooses the curtain or the default open/close views from the
 * device's type. A failed command shows its error code and message in a dialog, while a successful
 * one has no further effect. The Save toolbar action only closes the screen, and the result code
 * set in init stays in place whether the user saves or goes back.
 */
package pl.solrora.ysh2.device;

import android.os.Bundle;
import android.view.View;

import com.solmeno.id3.sdk.data.Device;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.MyOnTouchListener;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Toolbar;

public class EditDeviceDirectionActivity extends BaseActivity implements CustomToolbarActionListener {

    private View btOpen, btClose, btStop;
    private View reverseButton;

    /**
     * One darkening touch listener is shared by the open, close and stop buttons to give press
     * feedback.
     */
    private View.OnTouchListener otl = new MyOnTouchListener(MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE, MyOnTouchListener.FilterMode.DARKEN);
    private Device mDevice;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite ? R.layout.activity_edit_device_direction_lite : R.layout.activity_edit_device_direction);
        init();
        findView();
        addListener();
        setToolbar();
    }

    private void findView(){
        // Curtains use the horizontal open/close views; every other type uses the vertical pair.
        GeneralDeviceType dt = GeneralDeviceType.getForDevice(mDevice);
        if (GeneralDeviceType.isCurtain(dt)) {
            btOpen = findViewById(R.id.horizontal_open_button);
            btClose = findViewById(R.id.horizontal_close_button);
        } else {
            btOpen = findViewById(R.id.open_button);
            btClose = findViewById(R.id.close_button);
        }
        // Only the chosen pair is made visible here; the other pair keeps whatever visibility the
        // layout gives it.
        btOpen.setVisibility(View.VISIBLE);
        btClose.setVisibility(View.VISIBLE);
        btStop = findViewById(R.id.bt_stop);
        reverseButton = findViewById(R.id.reverse_direction_button);
    }

    private void init(){
        // The result is set first, so the caller receives code 6 even when the activity finishes
        // at once because the device extra is missing.
        setResult(6);
        mDevice = (Device) getIntent().getSerializableExtra("device");
        if (mDevice == null){
            finish();
        }
    }

    private void addListener(){
        btOpen.setOnTouchListener(otl);
        btOpen.setOnClickListener(v -> operate(7));
        btClose.setOnTouchListener(otl);
        btClose.setOnClickListener(v -> operate(8));
        btStop.setOnTouchListener(otl);
        btStop.setOnClickListener(v -> operate(2));
        // The reverse button uses the default MyOnTouchListener instead of the shared darkening
        // one.
        reverseButton.setOnTouchListener(new MyOnTouchListener());
        // reverses the motor direction
        reverseButton.setOnClickListener(v -> operate(3));
    }

    private boolean operate(int by){

        // The command is registered with addObservable, and its outcome arrives only through the
        // success and error callbacks.
        addObservable(id3Sdk.deviceExecute(mDevice, "operation", by)
            .success(o -> {

            })
            .error(e -> new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE, getString(R.string.title_error), "Error: " + e.getCode() + "\n" + e.getMessage()).showNoResuleDialog())
        );

        // The outcome is reported asynchronously, so the returned value is always false.
        return false;
    }

    protected void setToolbar() {
        toolbar = setToolbar(R.string.edit_motor_direction);
        toolbar.setActionListener(this);
        toolbar.addAction(Toolbar.ActionType.SAVE);
    }

    @Override
    public void onClick(View v) {
        // Toolbar action views carry their ActionType in the view tag, and clicks on views without
        // such a tag are ignored.
        if (v.getTag() instanceof Toolbar.ActionType)
            onCustomToolbarActionClick((Toolbar.ActionType)v.getTag());
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType action) {
        switch (action) {
        case SAVE:
            finish();
            break;
        }
    }
}
