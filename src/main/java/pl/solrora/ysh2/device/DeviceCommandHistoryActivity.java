/*
 * Shows the recorded command history text for the device passed in the intent, kept current
 * through DeviceLastCommand's listener, which is registered in onCreate and cleared in onDestroy.
 * The toolbar offers deleting this device's history after confirmation, and a custom action that,
 * once confirmed, turns monitoring off and closes the screen.
 */
package pl.solrora.ysh2.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Device;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Toolbar;

public class DeviceCommandHistoryActivity extends BaseActivity
        implements CustomToolbarActionListener, DeviceLastCommand.DeviceCommandHistoryListener {

    private Device mDevice;
    private TextView historyTextView;
    private Toolbar toolbar;
    private DeviceLastCommand dlc = DeviceLastCommand.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_command_history);
        // The listener is set before init reads the history so later changes reach
        // onHistoryChange; onDestroy sets it back to null so the singleton stops calling into a
        // destroyed screen.
        dlc.setListener(this);

        findView();
        init();
        setToolbar();
    }

    private void findView() {
        historyTextView = findViewById(R.id.device_command_history_textview);
    }

    /**
     * findView must run first, since the history text view is filled here.
     */
    private void init() {
        Intent intent = getIntent();
        mDevice = (Device) intent.getSerializableExtra("device");

        TextView deviceNameTextView = findViewById(R.id.device_name_textview);
        deviceNameTextView.setText(mDevice.getDeviceAlias());
        historyTextView.setText(dlc.getHistory(mDevice.getMac()));
    }

    protected void setToolbar() {
        toolbar = super.setToolbar(R.string.monitoring);
        toolbar.setActionListener(this);
        // Deleting history is offered only to non-guest users outside LAN mode; the monitoring-off
        // action is always added.
        if (!id3Sdk.isGuestUser() && !id3Sdk.isLanMode())
            toolbar.addAction(Toolbar.ActionType.DELETE);

        toolbar.addCustomAction(R.drawable.ic_notifications_off_white_24dp);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        dlc.setListener(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof Toolbar.ActionType)
            onCustomToolbarActionClick((Toolbar.ActionType) view.getTag());
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType actionType) {
        DialogHelper dialogHelper;
        switch (actionType) {
            case DELETE:
                dialogHelper = new DialogHelper(this, DialogHelper.DialogType.WEIGHT_ATTENTION_YES_OR_NOT, R.string.delete, R.string.delete_device_history_confirm);
                // The dialog's boolean result decides the branch; on yes the stored history for
                // this MAC is cleared and the text emptied.
                boolean dialogResult = dialogHelper.showYesOrNoDialog();
                if (dialogResult) {
                    dlc.clearHistory(mDevice.getMac());
                    historyTextView.setText(null);
                }
                break;
            case CUSTOM:
                dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_YES_OR_NO, R.string.monitoring, R.string.turnoff_monitoring_confirm);
                boolean dialogResult2 = dialogHelper.showYesOrNoDialog();
                if (dialogResult2) {
                    // Monitoring is switched off on the shared DeviceLastCommand instance, not
                    // just for this device.
                    DeviceLastCommand.getInstance().setOn(false);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onHistoryChange(String macAddress) {
        // Changes for other devices are ignored.
        if (mDevice.getMac().equals(macAddress)) {
            historyTextView.setText(dlc.getHistory(macAddress));
        }
    }
}
