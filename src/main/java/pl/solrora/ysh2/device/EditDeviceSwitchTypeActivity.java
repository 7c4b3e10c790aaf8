/*
 * Shows five switch-type choices for a device passed in the intent, ticks the one matching the
 * device's current "switchMode" value, and sends the picked mode to the device through the SDK.
 * init reads the current mode before findView runs, because findView uses it to tick a check box.
 * On success the screen sets result 7 with an empty intent, shows a confirmation dialog and
 * closes. On error it shows an error dialog and stays open.
 */
package pl.solrora.ysh2.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.DialogHelper;

public class EditDeviceSwitchTypeActivity extends BaseActivity {

    private Device mDevice;
    private View btDBR, btOBR, btDB, btOB, btDC246;
    /**
     * Stays 0 when the device has no "switchMode" command, so the DB box is ticked by default.
     */
    private int switchMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite ? R.layout.activity_edit_switch_type_lite : R.layout.activity_edit_switch_type);
        init();
        findView();
        addListener();
        setToolbar();
    }

    private void findView(){
        btDBR = findViewById(R.id.set_switch_type_dbr);
        // Mode values map to views as 0 DB, 1 DBR, 2 DC, 3 OBR and 4 OB, the same values that
        // addListener sends.
        if (switchMode == 1){ ((ImageView)findViewById(R.id.switch_type_checkbox_dbr)).setImageResource(R.drawable.ic_check_box_on_gray_24dp); }
        btOBR = findViewById(R.id.set_switch_type_obr);
        if (switchMode == 3){ ((ImageView)findViewById(R.id.switch_type_checkbox_obr)).setImageResource(R.drawable.ic_check_box_on_gray_24dp); }
        btDB = findViewById(R.id.set_switch_type_db);
        if (switchMode == 0){ ((ImageView)findViewById(R.id.switch_type_checkbox_db)).setImageResource(R.drawable.ic_check_box_on_gray_24dp); }
        btOB = findViewById(R.id.set_switch_type_ob);
        if (switchMode == 4){ ((ImageView)findViewById(R.id.switch_type_checkbox_ob)).setImageResource(R.drawable.ic_check_box_on_gray_24dp); }
        btDC246 = findViewById(R.id.set_switch_type_dc);
        if (switchMode == 2){ ((ImageView)findViewById(R.id.switch_type_checkbox_dc)).setImageResource(R.drawable.ic_check_box_on_gray_24dp); }
    }

    private void init(){
        mDevice = (Device) getIntent().getSerializableExtra("device");
        if (mDevice == null){
            finish();
        }
        Cmd.DataCmd cmd = mDevice.getCmd("switchMode");
        if (cmd != null ){
            // The command's data is cast to Integer.
            switchMode = (Integer)cmd.getData();
        }
        ((TextView)findViewById(R.id.tv_name)).setText(mDevice.getDeviceAlias());
    }

    private void addListener(){
        btDB.setOnClickListener(v -> saveOperation(0));
        btDBR.setOnClickListener(v -> saveOperation(1));
        btOB.setOnClickListener(v -> saveOperation(4));
        btOBR.setOnClickListener(v -> saveOperation(3));
        btDC246.setOnClickListener(v -> saveOperation(2));
    }

    /**
     * Each choice saves at once, so the screen has no Save action; the success callback also
     * closes the screen.
     */
    private void saveOperation(int switchType){
         addObservable(id3Sdk.deviceExecute(mDevice, "switchMode", switchType))
                 .success(o -> {
                     setResult(7, new Intent());
                     new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, getString(R.string.settings), getString(R.string.settings_saved_success)).showNoResuleDialog();
                     finish();
                 }).error(e -> new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE, getString(R.string.title_error), getString(R.string.settings_saved_error)).showNoResuleDialog());
    }

    protected void setToolbar() {
        toolbar = setToolbar(R.string.device_control);
    }
}
