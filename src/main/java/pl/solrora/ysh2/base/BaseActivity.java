/*
 * Shared base for the app's screens: it locks portrait orientation, registers a connectivity
 * receiver and observer, and registers itself as the SDK listener in onResume. A reconnection
 * after a disconnect triggers a full device resync through DevicesSynchroniser unless a pairing is
 * under way. Device data callbacks either go straight to the synchroniser, the request looper and,
 * in background, the widget, or, outside fast mode, are throttled per hub. It also disposes
 * tracked API observables in onDestroy, hides the keyboard on taps outside a focused EditText, and
 * manages one reusable loading overlay.
 */
package pl.solrora.ysh2.base;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.solmeno.id3.sdk.SDKListener;
import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.mqttmsg.MqMsgMessage;
import com.solmeno.id3.sdk.service.ApiException;
import com.solmeno.id3.sdk.service.ApiObservable;
import com.zf.iosdialog.widget.TimeOutListener;

import java.util.ArrayList;
import java.util.HashMap;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.Configuration;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.device.DeviceInfoRequestLooper;
import pl.solrora.ysh2.signInUp.SignInActivity;
import pl.solrora.ysh2.utils.DeviceStateHolder;
import pl.solrora.ysh2.utils.DevicesSynchroniser;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.LoadingOverlay;
import pl.solrora.ysh2.utils.NetStateReceiver;
import pl.solrora.ysh2.utils.NetUtils;
import pl.solrora.ysh2.utils.Toolbar;
import pl.solrora.ysh2.widget.RemoteControlAppWidget;

public class BaseActivity extends AppCompatActivity implements SDKListener, TimeOutListener {
    public boolean isStartExternalActivity = false;

    protected AdapterSDK id3Sdk;

    protected Toolbar toolbar;

    protected ArrayList<ApiObservable> observableList= new ArrayList<>();

    /**
     * Hub MAC mapped to the System.currentTimeMillis() of its last data callback; read when a
     * child reports, to tell whether that report comes within 500 ms of its hub's.
     */
    private HashMap<String, Long> lastHostUpdate = new HashMap<>();

    /**
     * Static, so it is shared by every BaseActivity instance; it starts false, so the first
     * connected event after process start counts as a reconnection.
     */
    protected static boolean isNetwork = false;

    protected static boolean isRefreshingToken = false;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private NetStateReceiver nsr = new NetStateReceiver();

    protected NetStateReceiver.NetChangeObserver mNetChangeObserver;

    protected LoadingOverlay loadingDialog;

    protected boolean isLayoutLite;

    /**
     * Static across activities: onPause sets it and the next onResume of any subclass clears it,
     * so while it is true device data is also pushed to the widget.
     */
    protected static boolean isInBackground = false;

    /**
     * The cast unboxes the returned object, so the manifest value must be a Boolean.
     */
    public static boolean isLayoutLite(Context context) {
        return (boolean) Helpers.getManifestVar(context, "isLayoutLite");
    }

    protected boolean shouldReloadServerDataOnNetworkConnect = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        isLayoutLite = isLayoutLite(this);

        if (id3Sdk == null) {
            id3Sdk = AdapterSDK.getInstance();
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(nsr, filter);
        // The observer is added to NetStateReceiver's static registry and must be removed in
        // onDestroy, or the finished activity stays reachable and keeps reacting.
        if (mNetChangeObserver == null) {
            mNetChangeObserver = new NetStateReceiver.NetChangeObserver() {

                @Override
                public void onNetConnected(NetUtils.NetType type) {
                    Log.d("id_ui", "onNetworkConnected: " + type + " / isNetwork: " + isNetwork);
                    // Resync only on a disconnected-to-connected transition and not during
                    // pairing; the flag is set after the check, so repeated connected events do
                    // not resync again.
                    if (!isNetwork && !PairingHubSingleton.getInstance().isPairing) {
                        requestServerData();
                    }
                    isNetwork = true;
                }

                @Override
                public void onNetDisConnect() {
                    Log.d("id_ui", "onNetworkDisConnected");
                    isNetwork = false;
                }
            };
            NetStateReceiver.registerObserver(mNetChangeObserver);
        }
    }

    protected void requestServerData() {
        // Clears the synchroniser's state before asking again for info on the whole device list.
        DevicesSynchroniser.getInstance().reset();
        DevicesSynchroniser.getInstance().askForDevicesInfo(id3Sdk.getDeviceList(), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInBackground = false;
        if (id3Sdk == null) {
            id3Sdk = AdapterSDK.getInstance();
        }
        // Repeated on every resume because each subclass registers itself here, so the listener
        // points back to the activity now in front.
        id3Sdk.setListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInBackground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Subscribes at once and remembers the observable so onDestroy can dispose it; returns the
     * same instance for chaining.
     */
    public ApiObservable addObservable(ApiObservable observable) {
        observableList.add(observable);
        observable.subscribe();
        return observable;
    }

    @Override
    protected void onDestroy() {
        // Dismisses the overlay before the window is torn down, then disposes observables, removes
        // the observer and unregisters the receiver.
        closeLoadingDialog();
        for (ApiObservable observable: observableList) {
            observable.dispose();
        }
        NetStateReceiver.removeRegisterObserver(mNetChangeObserver);
        unregisterReceiver(nsr);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On ACTION_DOWN the keyboard is hidden when the tap falls outside the focused EditText,
        // then the event is dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        try {
            if (getWindow().superDispatchTouchEvent(ev)) {
                return true;
            }
        } catch (Exception e) {
            // Exceptions from the view hierarchy are only logged, and the event then falls through
            // to onTouchEvent.
            e.printStackTrace();
        }
        return onTouchEvent(ev);
    }

    /**
     * Compares the touch point with the EditText bounds from getLocationInWindow, using strict
     * inequalities, so a tap exactly on an edge counts as outside. Example: a field at (40,200)
     * sized 300x60 contains x in (40,340) and y in (200,260); a touch at (50,270) returns true. A
     * null or non-EditText focus returns false.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when at least one hub is active; otherwise it shows a dialog and returns
     * false, so callers should stop. With no hubs it offers the no-hub dialog; with hubs but none
     * active it offers Add and Try again.
     */
    public boolean checkActiveHostBox() {
        ArrayList<Device> hostList = id3Sdk.getHostList();
        if(hostList.size() == 0) {
            DialogHelper dh = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_YES_OR_NO, R.string.warning_excl, R.string.no_account_hub);
            dh.showYesOrNoDialog();
            return false;
        } else if(Helpers.getActiveHostsCount(hostList) == 0){
            DialogHelper dh = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_YES_OR_NO, R.string.connection_error, R.string.no_active_hub);
            dh.setYesOrNoDialogButtons(getString(R.string.add), getString(R.string.try_again));
            dh.showYesOrNoDialog();
            return false;
        } else {
            return true;
        }
    }

    public void quitToSignIn() {
        try {
            // Failures are logged and ignored so the logout and navigation still happen.
            AdapterSDK.getInstance().setDemoMode(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nobody is signed in to the cloud when only the demo ends.
        if (id3Sdk.getCurrentUser() != null) {
            // Not added to observableList, so finishing this activity does not dispose the logout
            // request.
            id3Sdk.userLogout(id3Sdk.getCurrentUser().getEmail()).subscribe();
        }
        clearStackAndGoToSignIn();
    }

    protected void clearStackAndGoToSignIn() {
        Intent intent = new Intent(this, SignInActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to a signed-in
        // screen; goToSignIn leaves the stack as it is.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    protected void goToSignIn() {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        finish();
    }

    protected Toolbar setToolbar(int title){
        return setToolbar(getString(title));
    }

    protected Toolbar setToolbar(String title){

        ViewGroup toolbarContainer = findViewById(R.id.toolbar_container);
        if(toolbarContainer == null){
            // Thrown when called before setContentView or on a layout without the container; each
            // call adds another Toolbar.
            throw new RuntimeException(this.toString() + " layout must contain ViewGroup with id: toolbar_container");
        }
        Toolbar toolbar = new Toolbar(this, title);
        toolbarContainer.addView(toolbar);
        return toolbar;
    }

    @Override
    public void msgReceive(MqMsgMessage mqMsgMessage) {

    }

    @Override
    public void didBleConnectionStateChanged(boolean isConnected) {

    }

    @Override
    public void didDeviceDataReceive(String mac, String deviceType, ArrayList<Cmd.DataCmd<Object>> cmds) {
        Log.d("YSH2", "CLASS NAME: " + getClass().getName());
        // Unknown MACs are ignored.
        Device device = id3Sdk.getDevice(mac);
        if (device == null) {
            return;
        }
        Log.d("batchInfoRequest", "didDeviceDataReceive: " + mac + " / " + deviceType + " / " + device.getDeviceAlias() + " / " + cmds.toString() + "\n--------");
        // Fast mode skips the hub throttling and hands every report straight on.
        if(Configuration.isFastModeOn(this)) {
            DevicesSynchroniser.getInstance().onDeviceInfoReceived(device);
            DeviceInfoRequestLooper.getInstance().update(device);
            if (isInBackground)
                RemoteControlAppWidget.onDeviceUpdate(this, mac, deviceType);
        } else {
            if (device.isHost()) {
                lastHostUpdate.put(device.getMac(), System.currentTimeMillis());
                // A hub report stamps its time and requests info for its child devices, whose
                // replies arrive back in this method.
                DevicesSynchroniser.getInstance().askForDevicesInfo(id3Sdk.getHostDeviceList(device), true);
            } else {
                // get last sync time for child device's hub
                Device deviceHost = id3Sdk.getDeviceHost(device);
                // Stays null when the hub is unknown or has never reported, so such children
                // always get the full update.
                Long lastUpdate = null;

                if (deviceHost != null) {
                    lastUpdate = lastHostUpdate.get(deviceHost.getMac());
                }
                // Example: hub reports at t=1000 ms; a child at t=1300 gives 300 < 500 and is only
                // marked RESPONDING, while one at t=1600 gives 600 ≥ 500 and is fully processed.
                if (lastUpdate == null || System.currentTimeMillis() - lastUpdate >= 500) {
                    DevicesSynchroniser.getInstance().onDeviceInfoReceived(device);
                    DeviceInfoRequestLooper.getInstance().update(device);
                    if (isInBackground)
                        RemoteControlAppWidget.onDeviceUpdate(this, mac, deviceType);
                } else {
                    DeviceStateHolder.getInstance().setDeviceState(device.getMac(), DeviceStateHolder.DeviceState.RESPONDING);
                }
            }
        }
    }

    @Override
    public void didDeviceStatusReceive(String mac, String deviceType, ArrayList<Cmd.DataCmd<Object>> cmds) {
        Log.d("YSH2", "didDeviceStatusReceive: " + mac + " / " + deviceType + " / " + cmds.toString());
    }

    @Override
    public void didDevicePair(boolean isSuccess, ApiException e, String mac, String id, Device device) {

    }

    @Override
    public void didDeviceBind(String deviceType, String hostMac, ArrayList<Device> devices) {

    }

    @Override
    public void didDeviceWifiSetResult(boolean isSuccess, ApiException e, String mac, String deviceType) {
    }

    @Override
    public void didDeviceApConfigResult(boolean isSuccess, ApiException e, String mac, String deviceType) {

    }

    @Override
    public void didChildDeviceDelete(boolean isSuccess, ApiException e, String hostMac, String childMac) {
        Log.d("YSH2", "didChildDeviceDelete: " + hostMac + " / " + childMac);
    }

    @Override
    public void didDeviceVersionUpdate(boolean isSuccess, ApiException e, String mac, String deviceType) {

    }

    @Override
    public void didDeviceOnline(String mac, String deviceType) {

    }

    @Override
    public void didDeviceOffline(String mac, String deviceType) {

    }

    @Override
    public void didDeviceVersionUpdateProgress(ApiException e, String mac, String deviceType, int rateValue) {

    }

    @Override
    public void didBluetoothDeviceDataReceive(ScanResult scanResult) {

    }

    @Override
    public void didDeviceUpdate(String mac, String deviceType) {
        Log.d("YSH2", "didDeviceUpdate: " + mac + " / " + deviceType);
    }

    @Override
    public void didDeviceUpdateMsgReceive(String mac, String deviceType, String action, String message) {

    }

    @Override
    public void didMqConnectionStateChanged(boolean isConnected) {

    }

    @Override
    public void didNeedReLogin() {
        // Navigates to sign-in with a cleared stack without calling userLogout, unlike
        // quitToSignIn.
        clearStackAndGoToSignIn();
    }

    @Override
    public void timeOutConnectError() {
        Log.w("YSH2", "timeOutConnectError");
        // Closes the overlay, which takes this activity as its listener, before showing the
        // timeout dialog.
        closeLoadingDialog();
        DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.connection_error, R.string.connection_timeout);
        dialogHelper.showNoResuleDialog();
    }

    public void timeOutConnectError(int title, int message) {
        Log.w("YSH2", "timeOutConnectErrorWithMessage");
        closeLoadingDialog();
        DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, title, message);
        dialogHelper.showNoResuleDialog();
    }

    public void showLoadingDialog(String title) {
        // One overlay is created lazily per activity and reused; further calls only change the
        // title, without showing it twice.
        if (loadingDialog == null) {
            loadingDialog = new LoadingOverlay(this, this);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.setTitle(title);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingOverlay(this, this);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.setTitle("");
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void updateLoadingDialogTitle(String title) {
        // Ignored when the overlay was never created or is hidden, so it cannot reopen it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setTitle(title);
        }
    }

    public void closeLoadingDialog() {
        // Does nothing when no overlay exists or it is already hidden, so onDestroy can always
        // call it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showLoadingDialog(int title) {
        showLoadingDialog(getString(title));
    }

    public boolean isLayoutLite() {
        return isLayoutLite;
    }
}
