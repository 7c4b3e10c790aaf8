/*
 * Pairs a hub over Ethernet in two steps. Step 1 shows instructions, and the start button moves to
 * step 2 and asks the SDK to configure a hub using the phone's current Wi-Fi SSID. Location
 * permission is requested on creation, and refusing it closes the screen.
 * PairingHubSingleton.isPairing is set while a request is in flight, and the start button's
 * exception path and each failure branch of didDeviceApConfigResult clear it. When a verified MAC
 * is reported, the hub is added, named after a 2-second delay and opened in EditHubActivity.
 */
package pl.solrora.ysh2.hub;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.exception.Id3Exception;
import com.solmeno.id3.sdk.service.ApiException;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.PairingHubSingleton;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;

public class AddEthernetHubActivity extends BaseActivity {
    /**
     * Request code linking checkPermissions to the check in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 142;

    /**
     * Starts at 1, the instructions. 2 means waiting for the hub, and back presses are ignored
     * then.
     */
    private int step = 1;
    private int titleResId = R.string.add_hub;
    private Device hub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite ? R.layout.activity_add_ethernet_hub_lite : R.layout.activity_add_ethernet_hub);
        findView();
        setToolbar(titleResId);
        setViews();
        checkPermissions();
    }

    private void checkPermissions() {
        // Permission is requested only when neither fine nor coarse location is granted, so either
        // one alone lets the screen continue.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

            String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(AddEthernetHubActivity.this, permissions, PERMISSIONS_REQUEST);
        }
    }

    private void setViews()
    {
        if(step == 1) {
            findViewById(R.id.add_hub_step1_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.add_hub_step2_layout).setVisibility(View.GONE);
        } else if(step == 2) {
            findViewById(R.id.add_hub_step1_layout).setVisibility(View.GONE);
            findViewById(R.id.add_hub_step2_layout).setVisibility(View.VISIBLE);
        }
    }

    public void findView()
    {
        findViewById(R.id.add_hub_start_button).setOnClickListener(view -> {
            this.step = 2;
            setViews();
            // Marks pairing as in progress before the SDK call. The failure branches clear it
            // again.
            PairingHubSingleton.getInstance().isPairing = true;
            showLoadingDialog();
            try {
                // No user input is taken here: the phone's current SSID fills both arguments.
                String saved_ssid = id3Sdk.getCurentWifiSSID();
                id3Sdk.requestEthAPConfig(saved_ssid, saved_ssid);
            } catch (Id3Exception e) {
                // A failed request undoes the step change. The flag is cleared, the spinner is
                // closed, and the instructions are shown again with the SDK message.
                PairingHubSingleton.getInstance().isPairing = false;
                closeLoadingDialog();
                this.step = 1;
                setViews();
                new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE, getString(titleResId), e.getMessage()).showNoResuleDialog();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during step 2, so the screen stays open until a result arrives.
        if(step == 2) {
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void didDeviceApConfigResult(boolean result, ApiException error, String mac, String deviceType) {
        // The inherited handling runs before the result is processed here.
        super.didDeviceApConfigResult(result, error, mac, deviceType);
        if(result) {
            if(!mac.isEmpty()) {
                if(!HubVerifier.isHubVerified(mac)){
                    new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE,
                            R.string.connection_error, R.string.hub_unverified).showNoResuleDialog();
                    PairingHubSingleton.getInstance().isPairing = false;
                    finish();
                    return;
                }
                addObservable(id3Sdk.addHub(mac, deviceType).success(host -> {
                    // After addHub succeeds, the progress screen stays up for 2000 ms before the
                    // hub is named.
                    int TIME_TO_HOLD_PROGRESS_BAR = 2 * 1000;
                    new Handler().postDelayed(() -> {
                        saveHubName(mac);
                    },TIME_TO_HOLD_PROGRESS_BAR);
                }).error(ex -> {
                    PairingHubSingleton.getInstance().isPairing = false;
                    closeLoadingDialog();
                    Helpers.displayError(this, ex);
                    finish();
                }));
            } else {
                PairingHubSingleton.getInstance().isPairing = false;
                Helpers.displayError(this, error);
                finish();
            }
        } else {
            PairingHubSingleton.getInstance().isPairing = false;
            Helpers.displayError(this, error);
            finish();
        }
        // Runs on every branch, including those that have already called finish.
        setViews();
    }

    private void saveHubName(String mac) {
        Device hubBox = id3Sdk.getDevice(mac);
        // The alias is the hub string, a dash, and the MAC from index 6 upper-cased; for example,
        // aabbccddeeff ends in "-DDEEFF". A MAC shorter than 6 characters makes substring throw.
        hubBox.setDeviceAlias(getString(R.string.hub) + "-" + mac.substring(6).toUpperCase());
        addObservable(id3Sdk.updateHub(hubBox).success(host -> {
            Intent intent = new Intent(AddEthernetHubActivity.this, EditHubActivity.class);
            intent.putExtra("hostbox", hubBox);
            startActivity(intent);
            finish();
        }).error(ex -> {
            closeLoadingDialog();
            Helpers.displayError(AddEthernetHubActivity.this, ex);
            finish();
        }));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, which is coarse location, the first entry requested.
        // An empty result array, as from a cancelled request, also counts as refused.
        if (requestCode == PERMISSIONS_REQUEST
                && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE,
                    titleResId, R.string.add_hub_grant_location_permission).showNoResuleDialog();
            finish();
        }
    }

    @Override
    public void timeOutConnectError() {}

}
