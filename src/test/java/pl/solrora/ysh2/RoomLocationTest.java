/*
 * Drives the room and location screens under Robolectric, from WelcomeActivity onward, and checks
 * each result in the areas that CloudStandIn keeps for the account. The cloud runs once for the
 * whole class. Each test registers and logs in its own numbered account, with a hub whose two
 * devices sit in KITCHEN, and logs out afterwards. Dialogs are answered through
 * BlockingDialogs.answer before the click that opens them, and Start.next picks up the activity a
 * screen starts. until() moves the main looper forward while real time passes, so replies from
 * other threads can arrive. The Places and Fused shadows serve Geocoder and the fused location
 * client from Robolectric's LocationManager shadow.
 */
package pl.solrora.ysh2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;
import com.solmeno.id3.sdk.ID3Sdk;

import java.lang.reflect.Proxy;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.solrora.ysh2.location.EditLocationActivity;
import pl.solrora.ysh2.location.LocationPositionActivity;
import pl.solrora.ysh2.room.AddRoomActivity;
import pl.solrora.ysh2.room.EditRoomActivity;
import pl.solrora.ysh2.utils.Toolbar;
import standin.CloudStandIn;

/**
 * Room and location jobs, each from the launcher against the cloud stand-in. Google Play services and a
 * geocoding service are not on this host: Places answers the Geocoder, and Fused serves the fused location
 * provider from Android's LocationManager (Robolectric's location shadows give the position).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BlockingDialogs.Plain.class, BlockingDialogs.Select.class, RoomLocationTest.Places.class,
        RoomLocationTest.Fused.class})
public class RoomLocationTest {
    // One password for every account the tests register, both owners and the guest.
    private static final String PASSWORD = "secret1";
    // Static, so it keeps counting across the tests of one class run: each test gets a new owner
    // address and hub MAC inside the single CloudStandIn session.
    private static int accounts;
    private String owner;
    // MAC of the first device that addHubWithDevices returns, matching the entry put first into
    // the ordered map.
    private String blind;

    @BeforeClass
    public static void startCloud() {
        // Started once for all tests, so areas from earlier tests stay in CloudStandIn; this is
        // why each test reads only its own owner's areas.
        CloudStandIn.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudStandIn.stop();
    }

    /** An account signed in earlier, with a hub whose two devices are in the room KITCHEN. */
    @Before
    public void signIn() {
        StandInTest.bindMqttService(RuntimeEnvironment.getApplication());
        // the SDK builds its MQTT client once a process, on the first test's Application: built again on this one
        Object mq = ReflectionHelpers.callStaticMethod(getClass().getClassLoader(), "com.solmeno.id3.sdk.MQManager", "getInstance");
        // Clearing the field lets the init call below build a new client instead of keeping the
        // one bound to an earlier Application.
        ReflectionHelpers.setField(mq, "mqttAndroidClient", null);
        ReflectionHelpers.callInstanceMethod(mq, "init", ReflectionHelpers.ClassParameter.from(Application.class, RuntimeEnvironment.getApplication()));
        // addProvider leaves an already installed provider of the same name in place, so the old
        // one is removed before AccountTest's key store is added.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AccountTest.AndroidKeyStore());
        // Pre-incremented, so the first test uses number 1; the guest test builds its address from
        // the same number.
        owner = "owner" + (++accounts) + "@test.pl";
        // blockingFirst makes registration finish before login, and login finish before the hub is
        // added.
        ID3Sdk.getInstance().doRequestRegist(owner, PASSWORD).getObservable().blockingFirst();
        ID3Sdk.getInstance().doRequestLogin(owner, PASSWORD).getObservable().blockingFirst();
        Map<String, Integer> devices = new LinkedHashMap<>();
        devices.put("Blind", 6);
        devices.put("Gate", 5);
        // %04x pads the counter to four hex digits: account 10 gives the suffix 000a, a
        // twelve-digit MAC unique to the test.
        blind = CloudStandIn.addHubWithDevices(owner, String.format("aabbccdd%04x", accounts), "KITCHEN", devices).get(0);
    }

    @After
    public void signOut() {
        // subscribe only starts the logout; the until below waits for both the session end and the
        // MQTT thread.
        AdapterSDK.getInstance().userLogout(owner).subscribe();
        // Paho disconnects on a thread of its own that still uses this test's Application: it ends first
        until(() -> !AdapterSDK.getInstance().isUserLogged()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("MQTT Disc")));
    }

    @Test
    public void addRoomFromHomePlus() {
        MainActivity main = start();
        // Registered before the plus is clicked, because the chooser dialog it answers opens
        // during that click.
        BlockingDialogs.answer(dialog -> tap(dialog.getWindow().getDecorView(), main.getString(R.string.add_group)));
        main.findViewById(R.id.home_add_item).performClick();
        Activity add = Start.next(main, 2);
        assertTrue(add instanceof AddRoomActivity);

        // The typed name has outer spaces and lower case; the edit screen and the stored area both
        // show LIVING ROOM, trimmed and upper-cased.
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return, " living room "));
        add.findViewById(R.id.edit_room_name_layout).performClick();
        Activity edit = Start.next(add, 5);
        assertTrue(edit instanceof EditRoomActivity);
        assertTrue(Start.texts(edit).contains("LIVING ROOM"));
        assertEquals(3, area("LIVING ROOM").get("level"));
    }

    @Test
    public void addRoomFromRoomListRefusesTakenName() {
        start();
        // the room list as the scene editor opens it
        Activity rooms = Robolectric.buildActivity(DataActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DataActivity.class).putExtra("data_type", 2)).setup().get();
        assertTrue(Start.texts(rooms).contains("KITCHEN"));
        action(rooms, Toolbar.ActionType.ADD);
        Activity add = Start.next(rooms, 2);
        assertTrue(add instanceof AddRoomActivity);

        // Kitchen differs from the existing KITCHEN only in case, and it is still refused with the
        // uniqueness toast.
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return, "Kitchen"));
        add.findViewById(R.id.edit_room_name_layout).performClick();
        assertEquals(add.getString(R.string.name_must_be_unique), ShadowToast.getTextOfLatestToast());
        // No activity follows the refused name, and the areas below still hold only the two from
        // setup.
        assertNull(Start.next(add, 1));
        assertEquals(List.of("My home", "KITCHEN"), new ArrayList<>(CloudStandIn.areas(owner).keySet()));
    }

    @Test
    public void editRoomNameIconAndDevices() {
        EditRoomActivity edit = editKitchen(start());

        // a gate cannot be in a group: refused before any request
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK, null));
        // Tapping the gate opens the refusal dialog at once; the OK answer registered above closes
        // it.
        tap(edit.getWindow().getDecorView(), "Gate");
        assertEquals(edit.getString(R.string.device_not_for_group),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
        // the blind leaves the room, then comes back
        tap(edit.getWindow().getDecorView(), "Blind");
        // Membership changes go through the network, so the test waits on CloudStandIn rather than
        // on the screen.
        until(() -> !devicesOf("KITCHEN").contains(blind));
        tap(edit.getWindow().getDecorView(), "Blind");
        until(() -> devicesOf("KITCHEN").contains(blind));

        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return, "Pantry"));
        edit.findViewById(R.id.edit_room_name_layout).performClick();
        edit.findViewById(R.id.edit_room_icon_layout).performClick();
        // Runs the pending layout so the icon list has view holders;
        // findViewHolderForAdapterPosition returns null before layout.
        ShadowLooper.idleMainLooper();
        RecyclerView icons = edit.findViewById(R.id.list_recycler_view);
        icons.findViewHolderForAdapterPosition(4).itemView.performClick(); // the fifth icon: 21, a bookshelf
        action(edit, Toolbar.ActionType.SAVE);
        until(edit::isFinishing);
        // Renaming moves the area to its upper-cased new name, so the old key KITCHEN is gone.
        assertEquals("21", area("PANTRY").get("logo"));
        assertNull(area("KITCHEN"));
    }

    @Test
    public void deleteRoom() {
        EditRoomActivity edit = editKitchen(start());
        // Answers the delete confirmation with yes before the toolbar click shows it.
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return_yn, null));
        action(edit, Toolbar.ActionType.DELETE);
        until(edit::isFinishing);
        assertNull(area("KITCHEN"));
    }

    @Test
    public void switchedLocationIsKeptForNextStart() {
        // The second home is added through the SDK before the app starts, so the location list
        // loads it.
        ID3Sdk.getInstance().doRequestAddHome("SUMMER HOUSE", null, 0, 0).getObservable().blockingFirst();
        Activity locations = openLocations(start());
        assertTrue(Start.texts(locations).containsAll(List.of("My home", "SUMMER HOUSE")));
        tap(locations.getWindow().getDecorView(), "SUMMER HOUSE");
        Activity edit = Start.next(locations, 2);
        // Choosing the current location finishes the screen at once, with no network wait.
        edit.findViewById(R.id.set_location_current_layout).performClick();
        assertTrue(edit.isFinishing());

        // A fresh launch: start() also accepts SUMMER HOUSE on the home screen, because KITCHEN
        // belongs to the other location.
        MainActivity again = start();
        assertEquals("SUMMER HOUSE", ((TextView) again.findViewById(R.id.room_name_textview)).getText().toString());
    }

    @Test
    public void addRenameAndDeleteLocation() {
        MainActivity main = start();
        Activity locations = openLocations(main);
        action(locations, Toolbar.ActionType.ADD);
        Activity add = Start.next(locations, 2);
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return, "summer house"));
        add.findViewById(R.id.edit_location_name_layout).performClick();
        Activity edit = Start.next(add, 5); // reopened on the created location
        assertTrue(edit instanceof EditLocationActivity);
        assertTrue(Start.texts(edit).contains("SUMMER HOUSE"));
        // The code is kept to show that renaming keeps the same area rather than making a new one.
        Object code = area("SUMMER HOUSE").get("code");

        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return, "cottage"));
        edit.findViewById(R.id.edit_location_name_layout).performClick();
        action(edit, Toolbar.ActionType.SAVE);
        until(edit::isFinishing);
        assertEquals(code, area("COTTAGE").get("code"));

        // The list is opened again so it shows the renamed location.
        locations = openLocations(main);
        tap(locations.getWindow().getDecorView(), "COTTAGE");
        edit = Start.next(locations, 2);
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return_yn, null));
        action(edit, Toolbar.ActionType.DELETE);
        until(edit::isFinishing);
        assertNull(area("COTTAGE"));
    }

    @Test
    public void guestsListAddRemove() {
        // Registered but never logged in; only the address is needed for the invitation.
        String guest = "guest" + accounts + "@test.pl";
        ID3Sdk.getInstance().doRequestRegist(guest, PASSWORD).getObservable().blockingFirst();
        Activity edit = openLocation(start(), "My home");

        // an address without an account is refused
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return, "nobody@test.pl"));
        edit.findViewById(R.id.add_location_guest_layout).performClick();
        // The refusal comes after a server reply, so the test waits for the error dialog's OK
        // button.
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bt_OK) != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString().contains("20104"));

        // The trailing space is dropped, since the stored guest list equals the bare address.
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return, guest + " "));
        edit.findViewById(R.id.add_location_guest_layout).performClick();
        until(() -> Start.texts(edit).contains(guest));
        assertEquals(List.of(guest), area("My home").get("guests"));

        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return_yn, null));
        // The confirmation answered above with yes removes the guest from the screen and from the
        // area.
        edit.findViewById(R.id.guest_delete_icon).performClick();
        until(() -> !Start.texts(edit).contains(guest));
        assertEquals(List.of(), area("My home").get("guests"));
    }

    @Test
    public void positionFromLastLocationWithLocality() {
        // Read by the Places shadow; its Resetter sets it back to null after each test.
        Places.locality = "Warsaw";
        LocationManager manager = locationManager();
        // With a last known fix present, getLastLocation in Fused returns it at once, so no
        // updates are requested.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(52.2297, 21.0122));
        MainActivity main = start();
        Activity position = openPosition(openLocation(main, "My home"));

        // One-element array, so the dialog lambda can hand the text back out.
        String[] asked = new String[1];
        BlockingDialogs.answer(dialog -> {
            asked[0] = ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
            dialog.findViewById(R.id.bt_OK_return_yn).performClick();
        });
        position.findViewById(R.id.use_gps_layout).performClick();
        until(position::isFinishing);
        assertEquals(position.getString(R.string.location_position_name, "Warsaw"), asked[0]);
        assertEquals(52.2297, area("My home").get("lat"));
        assertEquals(21.0122, area("My home").get("lng"));
        // the location screen names the place
        assertTrue(Start.texts(openLocation(main, "My home")).contains("Warsaw"));
    }

    @Test
    public void positionFromLiveUpdatesTakesOneFix() {
        LocationManager manager = locationManager();
        Activity position = openPosition(openLocation(start(), "My home"));
        position.findViewById(R.id.use_gps_layout).performClick();
        // No last location is set, so the app asks for updates; the test waits until Fused has
        // registered its listener.
        until(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());

        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return_yn, null));
        // The shadow hands the fix to the listener on the main looper, which wraps it as a
        // LocationResult for the app's callback.
        shadowOf(manager).simulateLocation(location(50.0614, 19.9366));
        until(position::isFinishing);
        // Empty after one fix: the app called removeLocationUpdates, which Fused turned into
        // removeUpdates.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        assertEquals(50.0614, area("My home").get("lat"));
        assertEquals(19.9366, area("My home").get("lng"));
    }

    @Test
    public void typedPositionIsCheckedAndConfirmed() {
        Activity position = openPosition(openLocation(start(), "My home"));
        ((TextView) position.findViewById(R.id.latitude)).setText("91");
        ((TextView) position.findViewById(R.id.longitude)).setText("19.9");
        action(position, Toolbar.ActionType.SAVE);
        assertEquals("Incorrect latitude or longitude value", ShadowToast.getTextOfLatestToast());
        ((TextView) position.findViewById(R.id.latitude)).setText("-");
        // Cleared so the next assertion cannot pass on the toast from the first check.
        ShadowToast.reset();
        action(position, Toolbar.ActionType.SAVE);
        assertEquals("Incorrect latitude or longitude value", ShadowToast.getTextOfLatestToast());

        ((TextView) position.findViewById(R.id.latitude)).setText("50.1");
        // Places.locality is null here, so the confirmation names no place and is cancelled.
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_cancel_yn, null));
        action(position, Toolbar.ActionType.SAVE);
        assertEquals(position.getString(R.string.location_position_name_unknown),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
        assertFalse(position.isFinishing());
        // Cancelling leaves the stored latitude at 0.0 and the screen open.
        assertEquals(0.0, area("My home").get("lat"));
    }

    // ----------------------------------------------------------------------------------------

    /** Starts the app from the launcher and waits for the home screen with the account's data. */
    private static MainActivity start() {
        // The account was logged in during setup, so the welcome screen goes on to MainActivity.
        MainActivity main = (MainActivity) Start.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 10);
        // Waits until LAN mode is off and the home screen lists rooms of the current location,
        // KITCHEN or SUMMER HOUSE.
        until(() -> !AdapterSDK.getInstance().isLanMode()
                && (Start.texts(main).contains("KITCHEN") || Start.texts(main).contains("SUMMER HOUSE")));
        return main;
    }

    private static EditRoomActivity editKitchen(MainActivity main) {
        // Selects the room on the home screen before the edit button opens it.
        tap(main.getWindow().getDecorView(), "KITCHEN");
        main.findViewById(R.id.edit_group).performClick();
        return (EditRoomActivity) Start.next(main, 2);
    }

    /** Settings, then locations. */
    private static Activity openLocations(MainActivity main) {
        main.findViewById(R.id.menu_item_settings).performClick();
        main.findViewById(R.id.settings_locations).performClick();
        return Start.next(main, 2);
    }

    private static Activity openLocation(MainActivity main, String name) {
        Activity locations = openLocations(main);
        tap(locations.getWindow().getDecorView(), name);
        return Start.next(locations, 2);
    }

    private static Activity openPosition(Activity editLocation) {
        // Granted before the click, so the position screen finds the location permissions already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        editLocation.findViewById(R.id.edit_location_position_layout).performClick();
        Activity position = Start.next(editLocation, 2);
        assertTrue(position instanceof LocationPositionActivity);
        return position;
    }

    private Map<String, Object> area(String name) {
        return CloudStandIn.areas(owner).get(name);
    }

    @SuppressWarnings("unchecked")
    private List<String> devicesOf(String name) {
        // Unchecked cast: the area map stores the member MACs under devices.
        return (List<String>) area(name).get("devices");
    }

    /** Clicks the clickable view (or list item) around the visible text. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        // Climbs until it reaches a view with a listener or a list row whose parent is an
        // AdapterView; list rows take item clicks instead of click listeners.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // Passes the row's own position, so the list's item listener receives the row that was
            // tapped.
            list.performItemClick(view, list.getPositionForView(view), 0);
        }
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped whole, so text on a view that is not visible is never
        // matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is on the whole text, not a substring; the first match in depth-first child
        // order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void action(Activity activity, Toolbar.ActionType type) {
        // Toolbar buttons carry their ActionType as the view tag.
        activity.getWindow().getDecorView().findViewWithTag(type).performClick();
    }

    /** Runs the main looper, its clock in step with real time in which the network answers, until the condition holds (10 s at most). */
    private static void until(BooleanSupplier done) {
        // At most 500 rounds of 20 ms, which gives the 10 s limit; each round moves the looper
        // clock, then sleeps so network threads can answer.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again rather than swallowing it.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static LocationManager locationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current wall-clock time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The geocoding service: every position lies in the place named by locality (none when null). */
    @Implements(Geocoder.class)
    public static class Places {
        static String locality;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            if (locality != null) {
                Address address = new Address(Locale.ENGLISH);
                address.setLocality(locality);
                found.add(address);
            }
            return found;
        }

        @Resetter
        public static void reset() {
            locality = null;
        }
    }

    /** Play services' fused location provider and settings check, served from Android's LocationManager. */
    @Implements(LocationServices.class)
    public static class Fused {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            LocationManager manager = activity.getSystemService(LocationManager.class);
            Map<Object, LocationListener> listeners = new HashMap<>();
            return (FusedLocationProviderClient) Proxy.newProxyInstance(Fused.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getLastLocation":
                                return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                            case "requestLocationUpdates":
                                // The callback is the second argument of the
                                // requestLocationUpdates form the app calls; each fix is wrapped
                                // as a one-item LocationResult.
                                LocationCallback callback = (LocationCallback) args[1];
                                LocationListener listener = location -> callback.onLocationResult(LocationResult.create(List.of(location)));
                                // Keyed by callback, so removeLocationUpdates(callback) can find
                                // the matching LocationManager listener.
                                listeners.put(callback, listener);
                                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
                                return Tasks.forResult(null);
                            case "removeLocationUpdates":
                                LocationListener removed = listeners.remove(args[0]);
                                if (removed != null) {
                                    manager.removeUpdates(removed);
                                }
                                return Tasks.forResult(null);
                            // hashCode and equals are answered by identity, so the proxy can serve
                            // as a map key or be compared.
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            case "equals":
                                return proxy == args[0];
                            default:
                                // Any other client method fails with its name, which shows what
                                // the app called.
                                throw new UnsupportedOperationException(method.getName());
                        }
                    });
        }

        @Implementation
        protected static SettingsClient getSettingsClient(Activity activity) {
            // Every settings call returns a Task that has already completed with null.
            return (SettingsClient) Proxy.newProxyInstance(Fused.class.getClassLoader(), new Class<?>[]{SettingsClient.class},
                    (proxy, method, args) -> Tasks.forResult(null));
        }
    }
}
