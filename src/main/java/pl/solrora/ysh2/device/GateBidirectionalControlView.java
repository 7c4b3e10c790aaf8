/*
 * Drives a gate with a single impulse command, sent by tapping either the device image or the
 * toggle button, and briefly shows a confirmation when the device reports back. In demo mode the
 * demo execute call runs and the view refreshes at once. Otherwise a sync indicator appears, the
 * command is sent, and isWaitingForDeviceResponse links that send to the next updateDeviceView
 * call. That call shows "OK" with the gate-on image for 2000 ms and then reverts. A send error
 * clears the flag and the indicator and shows the error instead.
 */
package pl.solrora.ysh2.device;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Device;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.MyOnTouchListener;
import pl.solrora.ysh2.utils.DevicesSynchroniser;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.UserMetrics;

public class GateBidirectionalControlView extends BidirectionalDeviceControlView {

    /**
     * Darkens the toggle button's drawable while it is pressed; the same button also gets a click
     * listener, so touch feedback and the command stay separate.
     */
    private View.OnTouchListener otl = new MyOnTouchListener(MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE,
            MyOnTouchListener.FilterMode.DARKEN);
    private ImageView deviceImageView;
    private DeviceActivity activity;
    /**
     * Created while the view is built, so it posts to that thread's looper; it runs the delayed
     * revert of the confirmation.
     */
    private Handler handler = new Handler();
    /**
     * Set before the command is sent and cleared if the send fails. The next updateDeviceView call
     * reads it to show the confirmation.
     */
    private boolean isWaitingForDeviceResponse = false;

    public GateBidirectionalControlView(DeviceActivity context, Device device) {
        super(context, device);
        activity = context;

        GeneralDeviceType.getForDevice(mDevice);

        // Inflating into this view must come before setControlViews, whose findViewById lookups
        // need the layout's children.
        View.inflate(context, R.layout.gate_toggle_bidirectional_control, this);
        setControlViews();
    }

    private void setControlViews() {
        syncImageView = findViewById(R.id.sync_imageview);
        infoTextView = (TextView) findViewById(R.id.info_textview);
        infoTextView.setVisibility(GONE);
        deviceImageView = (ImageView) findViewById(R.id.device_image);
        deviceImageView.setImageResource(R.drawable.device_bkg_gate_off);
        deviceImageView.setOnClickListener(v -> sendImpulse());
        findViewById(R.id.button_control_container).setVisibility(VISIBLE);
        findViewById(R.id.bt_toggle).setOnTouchListener(otl);
        findViewById(R.id.bt_toggle).setOnClickListener(v -> sendImpulse());
    }

    private void sendImpulse() {
        if (AdapterSDK.getInstance().isDemoMode()) {
            // The demo path does not wait for a response, so the flag stays false and the refresh
            // with isChange false shows no "OK".
            id2SDK.deviceExecuteDemo(mDevice, "operation", 2);
            updateDeviceView(mDevice, false);
        } else {
            UserMetrics.updateControlCount(getContext(), "CONTROL_COUNT_DEVICE");
            DevicesSynchroniser.getInstance().setDeviceResponding(mDevice);
            infoTextView.setVisibility(GONE);
            syncImageView.setVisibility(VISIBLE);
            // The flag is set before deviceExecute, so a device update that arrives while the
            // request is running already sees it as true.
            isWaitingForDeviceResponse = true;

            // The success callback is empty because updateDeviceView shows the confirmation. The
            // error callback undoes the pending state so a later update shows no "OK".
            activity.addObservable(
                    id2SDK.deviceExecute(mDevice, "operation", 2)
                            .success(aVoid -> {
                            })
                            .error(error -> {
                                isWaitingForDeviceResponse = false;
                                syncImageView.setVisibility(GONE);
                                activity.closeLoadingDialog();
                                Helpers.displayError(activity, error);
                            })
            );
        }
    }

    @Override
    protected void deviceNotResponding() {
        infoTextView.setText("");
        super.deviceNotResponding();
    }

    @Override
    public void updateDeviceInfoView(Device device) {

    }

    @Override
    public void updateDeviceView(Device device, boolean isChange) {
        super.updateDeviceView(device, isChange);
        mDevice = device;

        if (isWaitingForDeviceResponse) {
            deviceImageView.setImageResource(R.drawable.device_bkg_gate_on);
            infoTextView.setText("OK");
            infoTextView.setVisibility(VISIBLE);


            // Each update that finds the flag true posts another 2000 ms revert. The revert
            // restores the off image, hides the text and clears the flag.
            handler.postDelayed(() -> {
                infoTextView.setVisibility(GONE);
                deviceImageView.setImageResource(R.drawable.device_bkg_gate_off);
                isWaitingForDeviceResponse = false;
            }, 2000);

        }

        // Hidden on every update, whether or not a command was pending, so any device update ends
        // the sync indicator.
        syncImageView.setVisibility(GONE);
    }
}
