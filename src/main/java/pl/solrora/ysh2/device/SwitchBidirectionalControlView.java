/*
 * Switches a light controller or socket on and off through two buttons or a tap on the device
 * image. Each updateDeviceView reads the on state from the device, rebinds the listeners, and sets
 * the image, button icons and ON/OFF label. switchOnOff sends "operation" with 1 or 0, either in
 * demo mode, where the view redraws at once, or through the SDK. On success it shows the sync icon
 * until updateDeviceInfoView receives an ONLINE or OFFLINE state and redraws the view.
 */
package pl.solrora.ysh2.device;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Device;

import java.util.Map;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.MyOnTouchListener;
import pl.solrora.ysh2.utils.DeviceStateHolder;
import pl.solrora.ysh2.utils.DevicesSynchroniser;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.UserMetrics;

public class SwitchBidirectionalControlView extends BidirectionalDeviceControlView{

    /**
     * Values sent as the "operation" parameter of the device command.
     */
    private final int operationOn = 1;
    private final int operationOff = 0;
    private ImageButton btOn, btOff;
    private boolean isOn = false;
    private View.OnTouchListener otl = new MyOnTouchListener(MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE, MyOnTouchListener.FilterMode.DARKEN);
    private DeviceActivity activity;
    private GeneralDeviceType deviceType;

    public SwitchBidirectionalControlView(DeviceActivity context, Device device) {
        super(context, device);
        activity = context;

        deviceType = GeneralDeviceType.getForDevice(mDevice);
        inflate(context, R.layout.switch_bidirectional_control, this);

        // setControlViews runs inside updateDeviceView, so the views and listeners are bound here
        // and again on every later update.
        updateDeviceView(device, false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }


    private void setControlBackground() {
        int bkgResId;
        // LIGHT_CONTROLLER gets the light images and every other type gets the socket images, each
        // in an on and an off version.
        if(isOn) {
            bkgResId = deviceType == GeneralDeviceType.LIGHT_CONTROLLER?
                    R.drawable.device_bkg_light_on:
                    R.drawable.device_bkg_socket_on;
        }
        else{
            bkgResId = deviceType == GeneralDeviceType.LIGHT_CONTROLLER?
                    R.drawable.device_bkg_light:
                    R.drawable.device_bkg_socket;
        }
        ((ImageView) findViewById(R.id.device_image)).setImageResource(bkgResId);
    }

    private void setControlViews(){
        syncImageView = findViewById(R.id.sync_imageview);
        infoTextView = (TextView) findViewById(R.id.info_textview);

        setControlBackground();
        // -1 asks switchOnOff to toggle the current state.
        findViewById(R.id.device_image).setOnClickListener(view -> switchOnOff(-1));
        setButtonControls();
    }

    private void setButtonControls() {
        findViewById(R.id.button_control_container).setVisibility(View.VISIBLE);

        btOn = (ImageButton) findViewById(R.id.bt_switch_on);
        btOn.setOnTouchListener(otl);
        btOn.setOnClickListener(view -> switchOnOff(operationOn));
        btOff = (ImageButton) findViewById(R.id.bt_switch_off);
        btOff.setOnTouchListener(otl);
        btOff.setOnClickListener(view -> switchOnOff(operationOff));

        // Only the "ON" and "OFF" keys of the type's icon map are used; a missing key leaves the
        // layout's default icon.
        for (Map.Entry<String, Integer> entry : deviceType.getControlIcons().entrySet()){
            switch (entry.getKey()){
                case "ON":
                    btOn.setImageResource(entry.getValue());
                    break;
                case "OFF":
                    btOff.setImageResource(entry.getValue());
                    break;
            }
        }

    }

    private void switchOnOff(int operation) {
        if(operation == -1){
            operation = isOn?operationOff:operationOn;
        }else  if(isOn && operation == operationOn || !isOn && operation == operationOff){
            return;
        }
        if(AdapterSDK.getInstance().isDemoMode()) {
            id2SDK.deviceExecuteDemo(mDevice, "operation", operation);
            updateDeviceView(mDevice, false);
        }else {
            UserMetrics.updateControlCount(getContext(), "CONTROL_COUNT_DEVICE");
            // Metrics are counted and the device is marked responding before the result of the
            // request is known.
            DevicesSynchroniser.getInstance().setDeviceResponding(mDevice);
            activity.addObservable(id2SDK.deviceExecute(mDevice, "operation", operation)
                    .success(response -> {
                        infoTextView.setVisibility(View.GONE);
                        syncImageView.setVisibility(View.VISIBLE);
                    })
                    .error(error -> {
                        activity.closeLoadingDialog();
                        Helpers.displayError(activity, error);
                    }));
        }
    }


    @Override
    protected void deviceNotResponding() {
        // Clears the label before the base class handles the timeout.
        infoTextView.setText("");
        super.deviceNotResponding();
    }

    @Override
    public void updateDeviceView(Device device, boolean shouldAnimate) {
        super.updateDeviceView(device, shouldAnimate);
        // Keeps the latest device so a later toggle starts from its current state.
        mDevice = device;
        isOn = Helpers.isSwitchOn(mDevice);
        setControlViews();
        infoTextView.setText(activity.getString(isOn?R.string.on: R.string.off).toUpperCase());
        infoTextView.setVisibility(View.VISIBLE);
        syncImageView.setVisibility(View.GONE);
    }

    @Override
    public void updateDeviceInfoView(Device device) {

        // The state is looked up by MAC; any value other than ONLINE or OFFLINE, null included,
        // keeps the sync icon showing instead of redrawing.
        DeviceStateHolder.DeviceState deviceState = DeviceStateHolder.getInstance()
                .getDeviceState(device.getMac());
        if(deviceState != DeviceStateHolder.DeviceState.ONLINE
                && deviceState != DeviceStateHolder.DeviceState.OFFLINE){
            infoTextView.setVisibility(GONE);
            syncImageView.setVisibility(VISIBLE);
        }else{
            updateDeviceView(device, false);
        }
    }
}
