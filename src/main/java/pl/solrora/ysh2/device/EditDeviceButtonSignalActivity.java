/*
 * Lets the user choose which signal, open, stop or close, is stored for one device, passed as the
 * "device" extra, through ButtonSignalStorage keyed by its MAC. It reuses the limit-position
 * layout and shows its signal info panel. A successful save shows a confirmation and closes the
 * screen; a failed one shows an error and stays.
 */
package pl.solrora.ysh2.device;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Device;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.MyOnTouchListener;
import pl.solrora.ysh2.utils.DialogHelper;

public class EditDeviceButtonSignalActivity extends BaseActivity {
    private Device mDevice;

    private View btOpen;
    private View btClose;
    private View btStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the limit-position layout; its step-up and step-down buttons act as open and
        // close here.
        setContentView(isLayoutLite ? R.layout.activity_edit_device_limit_position_lite : R.layout.activity_edit_device_limit_position);
        // init runs before findView; it reads the device extra and fills the name view.
        init();
        findView();
        addListener();
        setToolbar();
    }

    private void findView() {
        btOpen = findViewById(R.id.step_up_button);
        btClose = findViewById(R.id.step_down_button);
        btStop = findViewById(R.id.bt_stop);

        findViewById(R.id.button_signal_info_layout).setVisibility(View.VISIBLE);
    }

    private void init() {
        mDevice = (Device)getIntent().getSerializableExtra("device");
        if (mDevice == null) {
            finish();
        }

        TextView tvName = (TextView) findViewById(R.id.tv_name);
        tvName.setText(mDevice.getDeviceAlias());
    }

    /**
     * ButtonSignalStorage.save reports success as a boolean; only on success does the screen
     * close, so after an error the user can try again.
     */
    private void saveOperation(int operation) {
        if(ButtonSignalStorage.save(this, mDevice.getMac(), operation)) {
            DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, getString(R.string.settings), getString(R.string.settings_saved_success));
            dialogHelper.showNoResuleDialog();
            finish();
        }
        else {
            DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE, getString(R.string.title_error), getString(R.string.settings_saved_error));
            dialogHelper.showNoResuleDialog();
        }
    }

    private void addListener() {
        // One shared listener darkens a button's drawable while it is pressed.
        MyOnTouchListener touchListener = new MyOnTouchListener(MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE, MyOnTouchListener.FilterMode.DARKEN);
        btOpen.setOnTouchListener(touchListener);
        btStop.setOnTouchListener(touchListener);
        btClose.setOnTouchListener(touchListener);

        btOpen.setOnClickListener(v -> {
            // Open stores 1, stop stores 2 and close stores 0.
            saveOperation(1);
        });

        btStop.setOnClickListener(v -> {
            saveOperation(2);
        });

        btClose.setOnClickListener(v -> {
            saveOperation(0);
        });
    }

    protected void setToolbar() {
        toolbar = super.setToolbar(R.string.device_control);
    }
}
