/*
 * Finds nearby Bluetooth LE hubs and sends the chosen one to AddBlutoothHubActivity. onCreate
 * requests location and, on Android 12+, Bluetooth scan and connect permissions, then
 * enableBtAdapter turns the adapter on if needed and calls scanBleDevice; when a permission dialog
 * is answered, onRequestPermissionsResult calls enableBtAdapter again. Results reaching
 * didBluetoothDeviceDataReceive are filtered by advertised name and added to dataList once per
 * MAC, and that list is shown through listAdapter. A posted runnable ends the scan after 7000 ms,
 * and stopScanBle shows the rescan button if nothing was found. If Bluetooth or location is off
 * when a scan starts, the activity finishes with RESULT_BT_DISABLED or RESULT_LOCATION_DISABLED
 * for the caller to report.
 */
package pl.solrora.ysh2.hub;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.solmeno.id3.sdk.data.Device;

import java.util.ArrayList;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.ListFragmentInteractionListener;
import pl.solrora.ysh2.base.ListViewAdapter;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.DialogHelper.DialogType;
import pl.solrora.ysh2.utils.GPSLocationClient;

public class ScanBlutoothForHubActivity extends BaseActivity implements ListFragmentInteractionListener {

    /**
     * Request code the caller passes when starting this screen for a result. The two codes below
     * are set just before finishing when a scan cannot start; neither equals RESULT_OK (-1) or
     * RESULT_CANCELED (0).
     */
    public static final int BT_SCAN_REQUEST = 1;
    public static final int RESULT_LOCATION_DISABLED = 1;
    public static final int RESULT_BT_DISABLED = 2;

    /**
     * Results that passed the name filter, in arrival order; cleared at the start of each scan and
     * passed to listAdapter in findView.
     */
    private ArrayList<ScanResult> dataList = new ArrayList<>();
    private ListViewAdapter listAdapter;

    /**
     * MACs of the entries in dataList, kept in step with it so that a device advertising many
     * times is listed once.
     */
    private ArrayList<String> deviceAddressList = new ArrayList<>();
    private ArrayList<String> deviceNamesList = new ArrayList<>();

    private ListView listView;

    private View scanImageView;
    private View scanHintView;
    private View scanInProgressLayout;

    private Button scanButton;

    private int titleResId = R.string.select_hub;
    private RotateAnimation rotationAnim;
    private Runnable stopRunable;
    /**
     * Built on the thread that creates the activity; it runs the delayed scan start and the scan
     * timeout, and onDestroy clears all its pending callbacks.
     */
    private final Handler handler = new Handler();

    private Device hub;

    private boolean isScanning = false;

    private static final int PERMISSIONS_REQUEST_NETWORK = 143;
    private static final int PERMISSIONS_REQUEST_BLUTOOTH = 144;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite ? R.layout.activity_search_bt_hub_lite : R.layout.activity_search_bt_hub);
        findView();
        setToolbar(titleResId);
        setViews();

        // Permission requests answer asynchronously, so enableBtAdapter runs at once; if Bluetooth
        // permissions are still missing it only shows a notice, and the permission callback calls
        // it again after a grant.
        checkPermissions();

        enableBtAdapter();
    }

    @Override
    protected void onDestroy() {
        // Dropping pending callbacks keeps a delayed scan start or timeout from running after
        // destruction; stopScanBle then ends any scan still in progress.
        handler.removeCallbacksAndMessages(null);
        stopScanBle();
        super.onDestroy();
    }

    private void checkPermissions() {
        // Location is requested only when neither fine nor coarse is granted; holding either one
        // skips the request.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_NETWORK);
        }

        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from Android 12 (API
        // 31), so older versions stop here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, PERMISSIONS_REQUEST_BLUTOOTH);
        }
    }

    public void findView() {
        scanImageView = (View) findViewById(R.id.scan_imageview);
        scanHintView = (View) findViewById(R.id.scan_hint_tv);
        scanInProgressLayout = (View) findViewById(R.id.scan_in_progress_layout);
        listView = (ListView) findViewById(R.id.hub_scan_results_list);
        // The adapter receives dataList; didBluetoothDeviceDataReceive adds to that list and then
        // calls notifyDataSetChanged.
        listAdapter = new ListViewAdapter(this, dataList, this, isLayoutLite ? R.layout.fragment_list_device_item_lite : R.layout.fragment_list_room_item_dark);
        listView.setAdapter(listAdapter);
        // A row tap here stops the scan and closes the screen without setting a result;
        // onListItemClick is the path that opens AddBlutoothHubActivity.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            stopScanBle();
            BluetoothDevice btDev = dataList.get(position).getDevice();
            finish();
        });

        scanButton = (Button) findViewById(R.id.scan_button);
        // Hidden until a scan ends with no results; a tap starts a fresh scan.
        scanButton.setVisibility(View.GONE);
        scanButton.setOnClickListener(view -> {
            scanBleDevice();
            setViews();
        });

    }

    private void enableBtAdapter() {
        // On Android 12+ the adapter is not queried or enabled without both Bluetooth permissions;
        // the notice is shown and the permission callback calls this method again after a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)) {
            new DialogHelper(this, DialogType.ATTENTION_SIGLE, titleResId, R.string.add_hub_grant_blutooth_permission).showNoResuleDialog();
            return;
        }

        BluetoothAdapter bluetoothAdapter;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without Bluetooth hardware the default adapter is null and no scan starts.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                // enable() returns before the radio is on, so the scan is posted 3000 ms later; if
                // the adapter is still off then, scanBleDevice finishes with RESULT_BT_DISABLED.
                bluetoothAdapter.enable();
                // we wait before bluetooth is enabled
                handler.postDelayed(() -> scanBleDevice(), 3000);
            } else {
                scanBleDevice();
            }
        }
    }

    private void setViews() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] is read, so each two-permission request is judged by the first
        // permission in its array. A granted location request goes on to enableBtAdapter unless
        // the Android 12+ Bluetooth permissions are still missing.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_NETWORK:
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    new DialogHelper(this, DialogType.ATTENTION_SIGLE, titleResId, R.string.add_hub_grant_location_permission).showNoResuleDialog();
                    finish();
                    return;
                }
                // On Android 12+ a location grant calls enableBtAdapter only when both Bluetooth
                // permissions are already held; otherwise the Bluetooth request's own callback
                // calls it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)) {
                    enableBtAdapter();
                }
                return;
            case PERMISSIONS_REQUEST_BLUTOOTH:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enableBtAdapter();
                } else {
                    new DialogHelper(this, DialogType.ATTENTION_SIGLE, titleResId, R.string.add_hub_grant_blutooth_permission).showNoResuleDialog();
                    finish();
                }
                return;
        }
    }

    /**
     * Both checks are repeated on every scan, including rescans and the one posted 3000 ms after
     * enable(), because the adapter or location services may have changed since the last check.
     */
    private void scanBleDevice() {

        // first checking if BT adapter is still enabled
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            setResult(RESULT_BT_DISABLED);
            finish();
            return;
        }

        // Location services being off also ends the screen, with RESULT_LOCATION_DISABLED for the
        // caller's dialog.
        if (!GPSLocationClient.isEnabled(this)) {
            setResult(RESULT_LOCATION_DISABLED);
            finish();
            return;
        }

        // Any running scan is stopped first, and both lists are cleared together so they stay in
        // step for the new scan.
        id3Sdk.stopBtScan();
        dataList.clear();
        deviceAddressList.clear();

        scanButton.setVisibility(View.GONE);
        scanInProgressLayout.setVisibility(View.VISIBLE);
        scanHintView.setVisibility(View.GONE);

        id3Sdk.startBtScan();
        isScanning = true;

        // The timeout runnable is made once and reused; each scan posts it to stop scanning 7000
        // ms after the start.
        if (stopRunable == null) {
            stopRunable = () -> stopScanBle();
        }

        // stopping scan after some time
        handler.postDelayed(stopRunable, 7000);

        // Built once: one full turn per 2000 ms, from 360 down to 0 degrees, so it spins
        // counter-clockwise about the view's centre (0.5, 0.5 of its own size), repeating with no
        // end and at constant speed.
        if (rotationAnim == null) {
            rotationAnim = new RotateAnimation(360f, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotationAnim.setInterpolator(new LinearInterpolator());
            rotationAnim.setDuration(2000);
            rotationAnim.setRepeatCount(Animation.INFINITE);
        }

        scanImageView.setAnimation(rotationAnim);
        scanImageView.animate();
    }

    /**
     * Reached from the timeout, back press, row taps and onDestroy. With no results it shows the
     * hint and the rescan button; with results only the list remains.
     */
    private void stopScanBle() {
        id3Sdk.stopBtScan();
        isScanning = false;
        scanInProgressLayout.setVisibility(View.GONE);

        if( dataList.isEmpty()) {
            scanHintView.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.VISIBLE);
        } else {
            scanButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void didBluetoothDeviceDataReceive(ScanResult result) {
        // Null results are ignored.
        if (null != result) {
            BluetoothDevice dev = result.getDevice();
            Log.d("btscan", dev.getAddress() + " / " + dev.getName());
            String name = dev.getName();
            // Devices with no advertised name cannot match the filter and are dropped.
            if( name != null && !name.isEmpty()) {
                String MAC = dev.getAddress();


                // Accepts only names that split on "_" into exactly three parts, start with "Conn"
                // and have 7006 or 7010 as the third part: "Conn_A_7006" passes, while "Conn_7006"
                // (two parts) and "Conn_A_7001" do not.
                String splitName[] = name.split("_");
                if( splitName.length == 3) {
                    String modelCode = splitName[2];
                    if ( name.startsWith("Conn") && (modelCode.equals("7006") || modelCode.equals("7010"))) {
                        // A device keeps advertising during the scan; checking its MAC lists it
                        // once, and notifyDataSetChanged redraws the rows.
                        if (!deviceAddressList.contains(MAC)) {
                            dataList.add(result);
                            deviceAddressList.add(MAC);
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        stopScanBle();
        super.onBackPressed();
    }

    @Override
    public void onListItemClick(Object item, ListViewAdapter.ItemView itemView) {
        // The scan is stopped before leaving. The chosen device goes to AddBlutoothHubActivity
        // under the "btdevice" extra, and this screen finishes without setResult, so the caller
        // gets RESULT_CANCELED and shows no dialog.
        stopScanBle();

        ScanResult res = (ScanResult)item;
        BluetoothDevice btDev = res.getDevice();
        Intent intent = new Intent(this, AddBlutoothHubActivity.class);
        intent.putExtra("btdevice", btDev);
        startActivity(intent);
        finish();
    }
}
