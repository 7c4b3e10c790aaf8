/*
 * Base for device control views that show a battery icon, a percent or sync indicator, and a
 * timeout for device replies. Subclasses inflate their layout and assign infoTextView and
 * syncImageView. updateDeviceView first cancels any pending timer and animation,
 * startWaitForResponse arms a single delayed runnable, and when that runnable fires,
 * deviceNotResponding swaps the sync indicator for the info text.
 */
package pl.solrora.ysh2.device;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Device;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.utils.DeviceStateHolder;
import pl.solrora.ysh2.utils.Helpers;

public abstract class BidirectionalDeviceControlView extends LinearLayout {

    protected Device mDevice;
    protected View syncImageView;
    protected TextView infoTextView;
    private ImageView batteryStatusView;
    /**
     * The handler is created on the constructing thread, so the timeout runnable runs on that
     * thread's looper.
     */
    private Handler waitForResponseHandler = new Handler();
    /**
     * This is one shared instance, so removeCallbacks in cancelWaitForResponse removes exactly
     * what startWaitForResponse posted.
     */
    private Runnable theresNoResponseRunnable = this::deviceNotResponding;
    protected AdapterSDK id2SDK = AdapterSDK.getInstance();
    protected static final int WAIT_FOR_RESPONSE_DELAY = 60;

    public BidirectionalDeviceControlView(Context context, Device device) {
        super(context);
        mDevice = device;
    }

    public void animateFullOpen() {}
    public void animateFullClose() {}


    public void setBatteryStatusView() {
        Integer percentLevel = Helpers.getBatteryLevel(mDevice);
        // The icon view is looked up once and cached; in a layout without it, the method does
        // nothing.
        if(batteryStatusView == null)
            batteryStatusView =  findViewById(R.id.battery_status_imageview);

        if(batteryStatusView == null) return;

        if (percentLevel == null) {
            batteryStatusView.setVisibility(GONE);
        } else {
            int res = getBatteryIcon(percentLevel);
            if(res > -1) {
                batteryStatusView.setImageResource(res);
                batteryStatusView.setVisibility(VISIBLE);
            }
        }
    }

    public void showSyncView() {
        if(syncImageView == null) return;

        syncImageView.setVisibility(VISIBLE);
    }

    /**
     * Only the exact levels 0, 10, 20, 50 and 100 have their own icon; any other value, such as
     * 35, gets the unknown-battery drawable.
     */
    private static int getBatteryIcon(int percentLevel) {
        switch (percentLevel) {
            case 0:
                return R.drawable.battery_empty_big;

            case 10:
                return  R.drawable.battery_10_big;

            case 20:
                return  R.drawable.battery_20_big;

            case 50:
                return  R.drawable.battery_50_big;

            case 100:
                return  R.drawable.battery_100_big;

            default:
                return R.drawable.battery_unknown_big;
        }
    }

    public void updateDeviceView(Device device, boolean updateSyncIfInLan) {
        cancelWaitForResponse();
        cancelAnimation();
    }

    public void updateDeviceView(Device device) {
        updateDeviceView(device, true);
    }

    public void cancelAnimation() {}

    public void setFavouriteControlVisibility(boolean visible) {}

    /**
     * This needs infoTextView and syncImageView to be assigned. ONLINE or OFFLINE shows the motor
     * percent, for example "40%"; any other state shows the sync indicator instead.
     */
    public void updateDeviceInfoView(Device device) {
        DeviceStateHolder.DeviceState deviceState = DeviceStateHolder.getInstance().getDeviceState(device.getMac());

        if(deviceState == DeviceStateHolder.DeviceState.ONLINE || deviceState == DeviceStateHolder.DeviceState.OFFLINE) {
            int percent = Helpers.getDeviceMotorPercent(device);
            infoTextView.setText( percent + "%");
            infoTextView.setVisibility(VISIBLE);
            syncImageView.setVisibility(GONE);
        } else {
            infoTextView.setVisibility(GONE);
            syncImageView.setVisibility(VISIBLE);
        }
    }

    /**
     * timeToWait is in milliseconds. The earlier timer is cancelled first, so at most one is
     * pending, and demo mode never arms one.
     */
    protected void startWaitForResponse(int timeToWait) {
        cancelWaitForResponse();
        if(id2SDK.isDemoMode()) return;
        waitForResponseHandler.postDelayed(theresNoResponseRunnable, timeToWait);
    }

    /**
     * This is the default reaction to a timeout; the curtain view resets its own state and then
     * calls it.
     */
    protected void deviceNotResponding() {
        infoTextView.setVisibility(View.VISIBLE);
        syncImageView.setVisibility(View.GONE);
    }

    protected void cancelWaitForResponse() {
        waitForResponseHandler.removeCallbacks(theresNoResponseRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer from firing against a detached view.
        cancelWaitForResponse();
    }
}
