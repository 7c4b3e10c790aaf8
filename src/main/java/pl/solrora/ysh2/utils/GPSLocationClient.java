/*
 * Looks up a street address for the device's last known position, or for given coordinates, and
 * hands it to callbacks set beforehand. The success and fail callbacks are stored by chained
 * setters. start asks the fused location provider for its last fix; then, like geocoder and
 * geocoder4Google, it runs a one-item Flowable that reverse geocodes on the io scheduler. The
 * first Address, or an error wrapped in an Exception, is delivered on the main thread. The static
 * helpers check whether a location provider is on and send a broadcast to the Settings app.
 */
package pl.solrora.ysh2.utils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GPSLocationClient {

    public final static int REQUEST_CODE_LOCATION_SETTINGS = 0x101;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Created with Locale.ENGLISH, so the returned address fields are in English whatever the
     * device language.
     */
    private Geocoder geocoder;
    /**
     * Read only when a result arrives; if it is still null then, the outcome is dropped.
     */
    private Consumer<Address> success;
    private Context context;
    private Consumer<Exception> fail;

    public GPSLocationClient(Context context) {
        this.context = context;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        geocoder = new Geocoder(context, Locale.ENGLISH);
    }

    /**
     * Returns this so setup chains, as in new GPSLocationClient(ctx).success(a -> ...).fail(e ->
     * ...).start().
     */
    public GPSLocationClient success(Consumer<Address> success) {
        this.success = success;
        return this;
    }

    public GPSLocationClient fail(Consumer<Exception> fail) {
        this.fail = fail;
        return this;
    }

    /**
     * The permission lint check is suppressed, so the caller has to hold location permission
     * before calling.
     */
    @SuppressLint("MissingPermission")
    public void start() {

        // The callback runs when the task completes; everything below is asynchronous, and start
        // returns at once.
        mFusedLocationClient.getLastLocation().addOnCompleteListener((Task<Location> task) -> {
            // getLastLocation can succeed with a null result when no fix is cached. That case
            // falls into the else branch, where task.getException() is null, so fail receives
            // null.
            if (task.isSuccessful() && task.getResult() != null) {

                Location resule = task.getResult();

                Log.d("GPSLocationClient", "getLastLocation:" + resule.toString());
                // Wraps the single fix so the schedulers below can move the blocking geocoder call
                // off the main thread.
                Flowable<Location> locationFlowable = Flowable.just(resule);
                Flowable<Address> addressFlowable = locationFlowable
                        .map(location -> {
                            List<Address> addresses = null;
                            try {
                                addresses = geocoder.getFromLocation(
                                        resule.getLatitude(),
                                        resule.getLongitude(),
                                        // Get just a single address.
                                        1);
                            } catch (IOException ioException) {
                                // Catch network or other I/O problems.
                                Log.e(this.getClass().getSimpleName(), "service not available", ioException);
                                // Rethrowing inside map ends the stream with this error, and the
                                // subscriber's second consumer turns it into a fail call.
                                throw ioException;
                            } catch (IllegalArgumentException illegalArgumentException) {
                                // Catch invalid latitude or longitude values.
                                Log.e(this.getClass().getSimpleName(),
                                        "invalid lat long used. Latitude = " + resule.getLatitude() +
                                                ", Longitude = " +
                                                resule.getLongitude(), illegalArgumentException);
                                throw illegalArgumentException;
                            }

                            // Handle case where no address was found.
                            if (addresses == null || addresses.size() == 0) {
                                // A null or empty lookup also becomes an error, so success is only
                                // called with an actual Address.
                                throw new Exception("none location");
                            } else {
                                return addresses.get(0);
                            }
                        });
                // subscribeOn(io) runs the map and its lookup on a background thread;
                // observeOn(mainThread) brings both callbacks back to the UI thread.
                addressFlowable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(address -> {
                            if (success != null)
                                success.accept(address);
                        }, throwable -> {
                            if (fail != null)
                                fail.accept(new Exception(throwable));
                        });
            } else {
                Log.e("GPSLocationClient", "getLastLocation:exception", task.getException());
                if (fail != null) {
                    // Consumer.accept declares Exception, so a throw from the caller's fail
                    // handler is caught and printed here.
                    try {
                        fail.accept(task.getException());
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Same pipeline as start, without the location fetch.
     */
    public void geocoder(double latitude, double longitude) {
        // Packs latitude at index 0 and longitude at index 1; the map reads them back in that
        // order.
        Flowable<double[]> locationFlowable = Flowable.just(new double[]{latitude, longitude});
        Flowable<Address> addressFlowable = locationFlowable
                .map(location -> {
                    List<Address> addresses = null;
                    try {
                        addresses = geocoder.getFromLocation(
                                location[0],
                                location[1],
                                // Get just a single address.
                                1);
                    } catch (IOException ioException) {
                        // Catch network or other I/O problems.
                        Log.e(this.getClass().getSimpleName(), "service not available", ioException);
                        throw ioException;
                    } catch (IllegalArgumentException illegalArgumentException) {
                        // Catch invalid latitude or longitude values.
                        Log.e(this.getClass().getSimpleName(),
                                "invalid lat long used. Latitude = " + location[0] +
                                        ", Longitude = " +
                                        location[1], illegalArgumentException);
                        throw illegalArgumentException;
                    }

                    // Handle case where no address was found.
                    if (addresses == null || addresses.size() == 0) {
                        throw new Exception("none location");
                    } else {
                        return addresses.get(0);
                    }
                });
        addressFlowable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(address -> {
                    if (success != null)
                        success.accept(address);
                }, throwable -> {
                    if (fail != null)
                        fail.accept(new Exception(throwable));
                });
    }

    /**
     * Same pipeline as geocoder, using the same Geocoder instance.
     */
    public void geocoder4Google(double latitude, double longitude) {
        Flowable<double[]> locationFlowable = Flowable.just(new double[]{latitude, longitude});
        Flowable<Address> addressFlowable = locationFlowable
                .map(location -> {
                    List<Address> addresses = null;
                    try {
                        addresses = geocoder.getFromLocation(
                                location[0],
                                location[1],
                                // Get just a single address.
                                1);
                    } catch (IOException ioException) {
                        // Catch network or other I/O problems.
                        Log.e(this.getClass().getSimpleName(), "service not available", ioException);
                        throw ioException;
                    } catch (IllegalArgumentException illegalArgumentException) {
                        // Catch invalid latitude or longitude values.
                        Log.e(this.getClass().getSimpleName(),
                                "invalid lat long used. Latitude = " + location[0] +
                                        ", Longitude = " +
                                        location[1], illegalArgumentException);
                        throw illegalArgumentException;
                    }

                    // Handle case where no address was found.
                    if (addresses == null || addresses.size() == 0) {
                        throw new Exception("none location");
                    } else {
                        return addresses.get(0);
                    }
                });
        addressFlowable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(address -> {
                    if (success != null)
                        success.accept(address);
                }, throwable -> {
                    if (fail != null)
                        fail.accept(new Exception(throwable));
                });
    }

    /**
     * 检测GPS、位置网络是否开启
     *
     * @param context
     * @return true 表示开启
     */
    public static final boolean isOpen(final Context context) {
        // A missing LocationManager counts as off.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        // 通过GPS卫星定位
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 通过WLAN或移动网络确定的位置
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider is enough; for example, GPS off with network on still returns true.
        if (gps || network) {
            return true;
        }

        return false;
    }

    /**
     * 强制帮用户打开GPS
     *
     * @param context
     */
    public static final void openGPS(Context context) {
        // Explicit intent naming the Settings app's widget provider; it is sent as a broadcast,
        // not started as an activity.
        Intent GPSIntent = new Intent();
        GPSIntent.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
        GPSIntent.addCategory("android.intent.category.ALTERNATIVE");
        GPSIntent.setData(Uri.parse("custom:3"));
        try {
            // Request code and flags are both 0; a CanceledException from send is only printed.
            PendingIntent.getBroadcast(context, 0, GPSIntent, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Alias for isOpen.
     */
    public static boolean isEnabled(Context context) {
        return isOpen(context);
    }
}
