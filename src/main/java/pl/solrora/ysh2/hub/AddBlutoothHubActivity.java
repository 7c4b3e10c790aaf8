/*
 * Pairs a new hub over Bluetooth. It connects to the device passed in the btdevice extra, lets the
 * user choose Ethernet or Wi-Fi pairing, and sends network settings through the SDK. Once the hub
 * reports back, it adds and names the hub and opens EditHubActivity. Progress is tracked by step
 * (0 for mode selection, 1 for entering settings, 2 while waiting), and setViews shows the
 * matching layout. The SDK callbacks didBleConnectionStateChanged and didDeviceApConfigResult
 * drive the transitions, while a 120-second CountDownTimer, started with the request, closes the
 * screen if no result ends it first.
 */
package pl.solrora.ysh2.hub;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.exception.Id3Exception;
import com.solmeno.id3.sdk.service.ApiException;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.PasswordRevealImageView;

public class AddBlutoothHubActivity extends BaseActivity {
    /**
     * 0 means choose the pairing mode, 1 means enter network settings and 2 means waiting for the
     * hub. setViews and onBackPressed branch on this value.
     */
    private int step = 0;
    private int titleResId = R.string.add_hub;
    private String passwd;
    private String ssid;
    /**
     * Written by didBleConnectionStateChanged and checked by requireHubBtConnection before
     * anything is sent.
     */
    private boolean isBleConnected;
    /**
     * Chosen on the mode screen. True hides the Wi-Fi fields, selects the Ethernet instructions
     * and timeout message, and sends mode 2 instead of 1.
     */
    boolean pairByEth = false;
    boolean isScanning = false;
    boolean isEthPairing = false;
    boolean isReceiverRegistered = false;
    private BluetoothDevice mBluetoothDevice;
    EditText pswdField;
    TextView please_wait;
    CountDownTimer timer;
    private BroadcastReceiver wifiScanResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent intent) {
            intent.getAction();

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite ? R.layout.activity_add_bt_hub_lite : R.layout.activity_add_bt_hub);
        findView();
        setToolbar(titleResId);
        setViews();

        // The Bluetooth device must come from the launching intent. Without it the activity
        // finishes before the connection or the timer is created.
        mBluetoothDevice = getIntent().getParcelableExtra("btdevice");

        if(mBluetoothDevice == null) {
            finish();
            return;
        }
        // Connecting is asynchronous. The loading dialog shown here is closed by
        // didBleConnectionStateChanged, and a failure to start shows the SDK message.
        runOnUiThread(() -> {
            showLoadingDialog();
            try {
                id3Sdk.connectBlutoothDevice(mBluetoothDevice);
            } catch (Id3Exception e) {
                new DialogHelper(AddBlutoothHubActivity.this, DialogHelper.DialogType.ERROR_SIGLE, getString(titleResId), e.getMessage()).showNoResuleDialog();
            }
        });
        // Counts down 120000 ms in 1000 ms ticks. Only the start button starts it, so it covers
        // the wait in step 2.
        timer = new CountDownTimer(120000,1000) {
            @Override
            public void onTick(long l) {
                // Shows whole seconds left; for example, 119500 ms remaining displays 119.
                please_wait.setText(String.format("%s %d", getString(R.string.please_wait), l / 1000));
            }

            @Override
            public void onFinish() {
                // When two minutes pass with the activity still open, a timeout message chosen by
                // pairByEth is shown and the screen closes.
                new DialogHelper(AddBlutoothHubActivity.this, DialogHelper.DialogType.ATTENTION_SIGLE,
                        R.string.add_hub, pairByEth ? R.string.add_bt_hub_eth_connection_timeout :
                        R.string.add_bt_hub_wifi_connection_timeout).showNoResuleDialog();
                finish();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so the current network is picked up. In step 1, setViews then
        // rewrites the name field with it, replacing any edit.
        ssid = id3Sdk.getCurentWifiSSID();
        setViews();
    }

    @Override
    protected void onDestroy() {
        if(isReceiverRegistered) unregisterReceiver(wifiScanResultReceiver);
        // Ends the Bluetooth link whenever the screen is destroyed, whether or not pairing
        // succeeded.
        id3Sdk.stopBlutoothConnection();
        // The timer is not created when the activity finishes early without a device
        if(timer != null) timer.cancel();

        super.onDestroy();
    }

    /**
     * Returns whether the Bluetooth link is up. When it is not, it shows a message and finishes
     * the activity, so callers only need to return on false.
     */
    private boolean requireHubBtConnection() {
        if(!isBleConnected) {
            new DialogHelper(AddBlutoothHubActivity.this, DialogHelper.DialogType.ATTENTION_SIGLE,
                    R.string.add_hub, R.string.blutooth_hub_not_connected).showNoResuleDialog();
            finish();
        }
        return isBleConnected;
    }

    private void setViews()
    {
        if(step == 0) {
            findViewById(R.id.select_pair_mode_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.add_hub_step1_layout).setVisibility(View.GONE);
            findViewById(R.id.add_hub_step2_layout).setVisibility(View.GONE);
        } else if(step == 1) {
            findViewById(R.id.select_pair_mode_layout).setVisibility(View.GONE);
            findViewById(R.id.add_hub_step1_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.add_hub_step2_layout).setVisibility(View.GONE);
            // The Wi-Fi fields are hidden for Ethernet pairing, where only the instructions apply.
            findViewById(R.id.wifi_params_layout).setVisibility(pairByEth ? View.GONE : View.VISIBLE);
            String ssid = this.ssid;
            // Null, empty, or a placeholder starting with "<unknown" leaves the name field empty
            // for the user to fill in.
            if(ssid == null || ssid.isEmpty() || ssid.startsWith("<unknown"))
                ssid = "";
            ((EditText) findViewById(R.id.add_hub_wifi_name_textview)).setText(ssid);
            ((TextView) findViewById(R.id.add_hub_desc)).setText(
                    pairByEth ? R.string.add_eth_hub_short_instruction : R.string.add_wifi_hub_short_instruction);
        } else if(step == 2) {
            findViewById(R.id.select_pair_mode_layout).setVisibility(View.GONE);
            findViewById(R.id.add_hub_step1_layout).setVisibility(View.GONE);
            findViewById(R.id.add_hub_step2_layout).setVisibility(View.VISIBLE);
        }
    }

    public void findView()
    {
        pswdField = findViewById(R.id.add_hub_wifi_password_edittext);
        PasswordRevealImageView switHide = findViewById(R.id.checkbox_show_pwd);
        // Lets the reveal icon toggle whether the password field shows its text.
        switHide.setOnRevealListener(pswdField);
        please_wait = findViewById(R.id.please_wait);

        findViewById(R.id.pair_mode_eth_layout).setOnClickListener(view -> {
            this.pairByEth = true;
            this.step = 1;
            setViews();
        });
        findViewById(R.id.pair_mode_bt_layout).setOnClickListener(view -> {
            this.pairByEth = false;
            this.step = 1;
            setViews();
        });
        findViewById(R.id.add_hub_start_button).setOnClickListener(view -> {
            // On false the activity is already finishing, so nothing else runs.
            if(!requireHubBtConnection()) return;
            this.step = 2;
            setViews();
            showLoadingDialog();

            isEthPairing = pairByEth;
            // The password is trimmed, but the network name read in doConnect is not.
            passwd = ((EditText)findViewById(R.id.add_hub_wifi_password_edittext)).getText().toString().trim();

            // The timer starts before the request, so the two-minute limit still runs if doConnect
            // reports an exception.
            timer.start();
            doConnect();
        });
    }

    private void doConnect() {
        try {
            // The SSID sent is the text in the name field, which may have been edited by the user.
            String saved_ssid = ((EditText) findViewById(R.id.add_hub_wifi_name_textview)).getText().toString();
            String devicePassword = pairByEth ? ssid : passwd;
            // Mode 2 is sent for Ethernet pairing and 1 for Wi-Fi. The outcome arrives later in
            // didDeviceApConfigResult.
            id3Sdk.requestAPConfigByBlutooth(saved_ssid, devicePassword, "02000001", pairByEth ? 2 : 1);
        } catch (Id3Exception e) {
            new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE, getString(titleResId), e.getMessage()).showNoResuleDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from step 1 returns to mode selection, and during step 2 it is ignored. Only from
        // step 0 does the default handling close the screen.
        if(step == 1 ) {
            step = 0;
            setViews();
        } else if(step == 2) {
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void didBleConnectionStateChanged(boolean result) {
        // Stored before the UI work is posted, so the start button's check sees the latest state.
        isBleConnected = result;
        runOnUiThread(() ->{
            closeLoadingDialog();
            if(!result) {
                // A drop during step 2 does not close the screen. The config result or the timer
                // ends that step instead.
                if(step != 2) {
                    new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE,
                            R.string.add_hub, R.string.blutooth_connection_terminated).showNoResuleDialog();
                    finish();
                }
            } else {
                // Any successful connection resets to mode selection, even if the user was already
                // on step 1.
                step = 0;
                setViews();
        }});
    }

    @Override
    public void didDeviceApConfigResult(boolean result, ApiException error, String mac, String deviceType) {
        if(result) {
            if(!mac.isEmpty()) {
                // A hub whose MAC fails HubVerifier is rejected before it is added to the account.
                if(!HubVerifier.isHubVerified(mac)){
                    new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE,
                            R.string.connection_error, R.string.hub_unverified).showNoResuleDialog();
                    finish();
                    return;
                }

                // Adding and naming are chained: saveHubName runs only after addHub succeeds, and
                // the loading dialog stays up until then.
                addObservable(id3Sdk.addHub(mac, deviceType).success(host -> {
                    saveHubName(mac);
                }).error(ex -> {
                    closeLoadingDialog();
                    Helpers.displayError(this, ex);
                }));
            } else {
                // A successful result with an empty MAC is handled as a failure.
                Helpers.displayError(this, error);
                finish();
            }
        } else {
            Helpers.displayError(this, error);
            finish();
        }
    }

    private void saveHubName(String mac) {
        Device hubBox = id3Sdk.getDevice(mac);
        // The alias is the hub string, a dash, and the MAC from index 6 upper-cased; for example,
        // aabbccddeeff gives the hub string followed by "-DDEEFF". A MAC shorter than 6 characters
        // makes substring throw.
        hubBox.setDeviceAlias(getString(R.string.hub) + "-" + mac.substring(6).toUpperCase());
        addObservable(id3Sdk.updateHub(hubBox).success(host -> {
            // The named device is passed to EditHubActivity. This screen finishes whether
            // updateHub succeeds or fails.
            Intent intent = new Intent(this, EditHubActivity.class);
            intent.putExtra("hostbox", hubBox);
            startActivity(intent);
            finish();
        }).error(ex -> {
            closeLoadingDialog();
            Helpers.displayError(AddBlutoothHubActivity.this, ex);
            finish();
        }));
    }

}
