/*
 * Builds the control panel for one device: either a two-way layout holding a type-specific
 * BidirectionalDeviceControlView, or a one-way layout holding a OneWayControlView. State updates
 * from DeviceActivity are forwarded to the bidirectional child. For one-way devices that child is
 * never created, so every public method becomes a no-op or returns null.
 */
package pl.solrora.ysh2.device;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solmeno.id3.sdk.data.Device;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.utils.DeviceStateHolder;
import pl.solrora.ysh2.utils.Helpers;

public class DeviceControlView extends LinearLayout {

    private Device mDevice;
    private BidirectionalDeviceControlView deviceBidirectionalControlView;

    public DeviceControlView(DeviceActivity context, Device device) {
        super(context);

        mDevice = device;

        GeneralDeviceType generalDeviceType = GeneralDeviceType.getForDevice(mDevice);
        boolean isDeviceBidirectional = Helpers.isDeviceBidirectional(mDevice);

        int inflatedLayout = isDeviceBidirectional ?
                R.layout.device_control_two_way :
                R.layout.device_control_one_way;

        inflate(context, inflatedLayout, this);

        // Checks run in this order and the first match wins, so a device that is both a switch and
        // has tilt control gets the switch view; anything unmatched falls back to the shutter
        // view.
        if (isDeviceBidirectional) {
            if (generalDeviceType.isSwitch()) {
                deviceBidirectionalControlView = new SwitchBidirectionalControlView(context, device);
            } else if (generalDeviceType.hasTiltPercentageControl()) {
                deviceBidirectionalControlView = new VenetianBlindBidirectionalControlView(context, device);
            } else if (GeneralDeviceType.isCurtain(generalDeviceType)) {
                deviceBidirectionalControlView = new CurtainBidirectionalControlView(context, device);
            } else if (generalDeviceType.isBidirGateRadioModule()) {
                deviceBidirectionalControlView = new GateBidirectionalControlView(context, device);
            } else {
                deviceBidirectionalControlView = new ShutterBidirectionalControlView(context, device);
            }

            ViewGroup preciseControlContainer = findViewById(R.id.precise_control_container);
            preciseControlContainer.addView(deviceBidirectionalControlView);

            deviceBidirectionalControlView.setBatteryStatusView();

            // lite layout: dimmed backgrounds for the precise control area
            if (context.isLayoutLite()) {
                // Night mode picks the more dimmed colour; each background is recoloured only if
                // it is found from the child's root view.
                int bgColor = (Helpers.isNightMode()) ? R.color.colorOnSurfaceDimmed : R.color.colorOnSurfaceDimmedLess;
                View bg;
                bg = deviceBidirectionalControlView.getRootView().findViewById(R.id.device_precise_control_background);
                if (bg != null) {
                    bg.setBackgroundColor(getResources().getColor(bgColor));
                }
                bg = deviceBidirectionalControlView.getRootView().findViewById(R.id.windowsill);
                if (bg != null) {
                    bg.setBackgroundColor(getResources().getColor(bgColor));
                }
            }
        } else {
            OneWayControlView oneWayControlView = new OneWayControlView(context, device);
            ViewGroup oneWayContainer = findViewById(R.id.device_one_way_control_container);
            oneWayContainer.addView(oneWayControlView);
        }
    }

    public void setFavouriteControlVisibility(boolean isVisible) {
        if (deviceBidirectionalControlView != null)
            deviceBidirectionalControlView.setFavouriteControlVisibility(isVisible);
    }

    public void onDeviceStateChange(Device device) {
        onDeviceStateChange(device, null);
    }

    public void onDeviceStateChange(Device device, DeviceStateHolder.DeviceState deviceState) {
        if (deviceBidirectionalControlView != null) {
            // An OFFLINE state shows the not-responding view; null or any other state redraws the
            // controls from the device and refreshes battery status.
            if(deviceState != null && deviceState == DeviceStateHolder.DeviceState.OFFLINE) {
                deviceBidirectionalControlView.deviceNotResponding();
            }
            else {
                deviceBidirectionalControlView.updateDeviceView(device);
                deviceBidirectionalControlView.setBatteryStatusView();
            }
        }
    }

    /**
     * Null for one-way devices; DeviceActivity calls it only after checking that the device is
     * bidirectional.
     */
    public BidirectionalDeviceControlView getBidirectionalDeviceView() {
        return deviceBidirectionalControlView;
    }
}
