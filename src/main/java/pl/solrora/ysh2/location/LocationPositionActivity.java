/*
 * Lets the user set a home's latitude and longitude, either typed into two fields or filled in
 * from the device's location, and saves them to the server after a confirmation dialog. The
 * location path runs findLocation (a permission check, then a location-settings check), then
 * askForLastLocation (a cached fix, or live updates when there is none), then setLocation, which
 * fills the fields. A fix found on that path goes on to saveLocation, which is also what the
 * toolbar SAVE action runs. The locationUpdatesRequested flag and the shared locationCallback tie
 * live updates to the lifecycle: onPause removes them, and onResume registers them again while the
 * flag is still set.
 */
package pl.solrora.ysh2.location;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.solmeno.id3.sdk.data.Home;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.Toolbar;

public class LocationPositionActivity extends BaseActivity implements CustomToolbarActionListener {

    /**
     * Home being edited, read from the "location" intent extra; the screen closes at once when
     * that extra is missing. The new coordinates are written into this object before the update
     * call.
     */
    private Home home;
    private EditText latEditText, lngEditText;

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * True from the moment askForLastLocation found no cached fix until the first live fix reaches
     * setLocation; onResume uses it to restart updates that onPause removed.
     */
    private boolean locationUpdatesRequested;

    /**
     * One callback instance is used both to register and to remove updates, so
     * removeLocationUpdates matches what was requested. Only the first location of a batch is
     * used, and it goes straight into the confirm-and-save flow.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            setLocation(locationResult.getLocations().get(0));
            saveLocation();
        }
    };

    /**
     * Request codes that route results back to onActivityResult and onRequestPermissionsResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1521;
    private static final int PERMISSIONS_REQUEST = 1522;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(this.isLayoutLite ? R.layout.activity_location_position_lite : R.layout.activity_location_position);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        home = (Home) getIntent().getSerializableExtra("location");

        if (home == null) {
            finish();
            return;
        }

        setToolbar();

        findViewById(R.id.use_gps_layout).setOnClickListener(v -> findLocation());

        latEditText = findViewById(R.id.latitude);
        // A stored value of exactly 0 is treated as unset and leaves the field empty, so a
        // coordinate on the equator or the prime meridian is not shown.
        if(home.getLat() != 0)
            latEditText.setText(String.valueOf(home.getLat()));

        lngEditText = findViewById(R.id.longitude);
        if(home.getLng() != 0)
        lngEditText.setText(String.valueOf(home.getLng()));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers updates that onPause removed, but only while a fix is still awaited.
        if (locationUpdatesRequested)
            mFusedLocationClient.requestLocationUpdates(createLocationRequest(), locationCallback, null);
    }

    protected void setToolbar() {
        toolbar = setToolbar(R.string.edit_position);
        toolbar.setBackListener(this);
        toolbar.setActionListener(this);
        toolbar.addAction(Toolbar.ActionType.SAVE);
    }

    private void findLocation() {

        // Either permission is enough to continue. When neither is granted, both are requested and
        // this method runs again from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST);
            return;
        }

        // The settings check uses the same request that live updates use, so settings that pass
        // here suit the later requestLocationUpdates call.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(createLocationRequest());

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, locationSettingsResponse -> askForLastLocation());

        // A resolvable failure shows the system dialog for turning location on, and its answer
        // arrives in onActivityResult under REQUEST_CHECK_SETTINGS. Failures that cannot be
        // resolved end here with no message.
        task.addOnFailureListener(this, e -> {
            if (e instanceof ResolvableApiException) {
                try {
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    resolvable.startResolutionForResult(LocationPositionActivity.this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException sendEx) {
                    // the settings dialog could not be shown; nothing else to do
                }
            }
        });

    }

    /**
     * Validates both fields, names the place through reverse geocoding in the confirmation text,
     * and only after a yes writes the values into home and sends them. On success the activity
     * closes; on error it stays open with the fields intact.
     */
    private void saveLocation() {

        // Checked before parsing so that a blank field gets its own message rather than the
        // parse-error one.
        if(latEditText.getText().toString().isEmpty() || lngEditText.getText().toString().isEmpty()) {
            Toast.makeText(this, "You need to enter latitude and longitude value", Toast.LENGTH_LONG).show();
            return;
        }

        double latitude, longitude;
        try {
            latitude = Double.parseDouble(latEditText.getText().toString());
            longitude = Double.parseDouble(lngEditText.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Incorrect latitude or longitude value", Toast.LENGTH_LONG).show();
            return;
        }

        // Range check after parsing: "91" and "0" give latitude 91, which is rejected, while "-90"
        // and "180" pass because the bounds are inclusive.
        if(latitude > 90 || latitude < -90 || longitude > 180 || longitude < -180) {
            Toast.makeText(this, "Incorrect latitude or longitude value", Toast.LENGTH_LONG).show();
            return;
        }

        String name = Helpers.getLocality(this.getBaseContext(), latitude, longitude);
        // A null locality still lets the user confirm, with a generic message in place of the
        // place name.
        String msg = name == null ? getString(R.string.location_position_name_unknown) : getString(R.string.location_position_name, name);

        DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_YES_OR_NO, getString(R.string.edit_location), msg);

        if(!dialogHelper.showYesOrNoDialog())
            return;

        showLoadingDialog();

        // The coordinates are set on the shared Home before the call, so after a failed update the
        // object already holds the new values.
        home.setLat(latitude);
        home.setLng(longitude);

        addObservable(AdapterSDK.getInstance().updateLocation(home).success(item -> {
            closeLoadingDialog();
            finish();

        }).error((e) -> {
            closeLoadingDialog();
            Helpers.displayError(this, e);
        }));
    }

    /**
     * Shared by the settings check and by live updates: a fix every 10 s, at most every 5 s, at
     * low-power priority.
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        return mLocationRequest;
    }

    private void askForLastLocation() {
        // A cached fix is used at once. Otherwise the loading dialog stays up until setLocation
        // closes it on the first live fix.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
            if (location != null) {
                setLocation(location);
                saveLocation();
            } else {
                showLoadingDialog();
                locationUpdatesRequested = true;
                mFusedLocationClient.requestLocationUpdates(createLocationRequest(), locationCallback, null);
            }
        });
    }

    /**
     * Clears the flag and removes updates before filling the fields, so further fixes stop
     * arriving and onResume will not register again.
     */
    private void setLocation(Location location) {
        locationUpdatesRequested = false;
        stopLocationUpdates();

        latEditText.setText(String.valueOf(location.getLatitude()));
        lngEditText.setText(String.valueOf(location.getLongitude()));

        closeLoadingDialog();
    }

    @Override
    public void onClick(View v) {
        // Toolbar action views carry their Toolbar.ActionType as the view tag; clicks on other
        // views are ignored.
        if (v.getTag() instanceof Toolbar.ActionType) {
            onCustomToolbarActionClick((Toolbar.ActionType) v.getTag());
        }
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType actionType) {
        switch (actionType) {
            case SAVE:
                saveLocation();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // Only the first result is checked, which matches ACCESS_COARSE_LOCATION because
                // it comes first in the request array.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    findLocation();
                } else {
                    DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.edit_location, R.string.position_grant_location_permission);
                    dialogHelper.showNoResuleDialog();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == RESULT_OK) {
                // Settings are now on, so the flow goes on as if the settings check had succeeded.
                askForLastLocation();
            } else {
                DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.edit_location, R.string.position_enable_location_service);
                dialogHelper.showNoResuleDialog();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is left as it is, so an awaited fix is requested again in onResume.
        stopLocationUpdates();
    }

    private void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(locationCallback);
    }
}
