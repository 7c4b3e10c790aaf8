/*
 * Drives the app's home and device-control screens end to end under Robolectric. Each test signs a
 * fresh account in through the launcher, acts on the main screen with clicks and seek-bar drags,
 * then checks both the visible texts and the device records kept by CloudStandIn. The static
 * helpers are also used by HubTest. await polls in real time while advancing the main looper, so
 * replies from network threads get a chance to land. Device MACs come back from the hub
 * registrations in insertion order, and the Before method relies on that order to tell the four
 * devices apart.
 */
package pl.solrora.ysh2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solmeno.id3.sdk.ID3Sdk;

import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import pl.solrora.ysh2.home.HomeFragmentLite;
import pl.solrora.ysh2.home.ScenesFragment;
import pl.solrora.ysh2.home.SettingsFragment;
import pl.solrora.ysh2.device.DeviceActivity;
import pl.solrora.ysh2.device.GroupControlType;
import pl.solrora.ysh2.room.RoomActivity;
import standin.CloudStandIn;
import standin.HubStandIn;
import standin.MqttStandIn;

/**
 * Home and control jobs from the launcher, signed in against the cloud stand-in: a hub with Shutter (outer roller),
 * Blind (venetian) and Curtain in "Living room" and a hub with Lamp (light) in "Bedroom".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp", shadows = {BlockingDialogs.Plain.class, BlockingDialogs.Select.class})
public class HomeControlTest {
    // Kept so the After method can stop the cloud and sign this same account out.
    private String email;
    // MACs of the four devices, taken by index from the registration results: indices 0 to 2 from
    // the first hub, 3 from the second.
    private String shutter, blind, curtain, lamp;
    private MainActivity main;

    @Before
    public void signIn() {
        CloudStandIn.start();
        // Swaps the provider registered under the name AndroidKeyStore for AccountTest's, before
        // any sign-in code runs.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AccountTest.AndroidKeyStore());
        email = "home@example.pl";
        // LinkedHashMap keeps Shutter, Blind, Curtain in that order, which is what lets index 0, 1
        // and 2 below be read as shutter, blind and curtain.
        Map<String, Integer> living = new LinkedHashMap<>();
        living.put("Shutter", 6);
        living.put("Blind", 2);
        living.put("Curtain", 12);
        List<String> macs = new ArrayList<>(register(email, "a0b1c2d3e4f5", "Living room", living));
        // Map.of is enough for the second hub: with one entry, order can't matter, and the lamp
        // becomes index 3.
        macs.addAll(CloudStandIn.addHubWithDevices(email, "b0b1c2d3e4f5", "Bedroom", Map.of("Lamp", 13)));
        shutter = macs.get(0);
        blind = macs.get(1);
        curtain = macs.get(2);
        lamp = macs.get(3);
        main = signIn(email);
    }

    @After
    public void signOut() {
        StandInTest.stopCloudAndSignOut(email);
    }

    @Test
    public void tabsSwitchBetweenHomeScenesAndSettings() {
        assertTrue(fragment(HomeFragmentLite.class).isVisible());
        main.findViewById(R.id.menu_item_scenarios).performClick();
        // The tab click commits a fragment transaction on the main looper, so 300 ms of looper
        // time must pass before visibility is checked.
        idle(300);
        assertTrue(fragment(ScenesFragment.class).isVisible());
        assertFalse(fragment(HomeFragmentLite.class).isVisible());
        main.findViewById(R.id.menu_item_settings).performClick();
        idle(300);
        assertTrue(fragment(SettingsFragment.class).isVisible());
        assertTrue(Start.texts(main).contains(main.getString(R.string.locations) + ": My home"));
        main.findViewById(R.id.menu_item_home).performClick();
        idle(300);
        assertTrue(fragment(HomeFragmentLite.class).isVisible());
        assertFalse(fragment(SettingsFragment.class).isVisible());
    }

    @Test
    public void lanBannerShowsWhileMqttIsDown() {
        View banner = main.findViewById(R.id.fragment_home_lan_mode_info);
        // signIn already waited for the MQTT connection, so the banner starts hidden.
        assertEquals(View.GONE, banner.getVisibility());
        MqttStandIn.stop();
        // The connection loss reaches the app from a background callback, so the test polls
        // instead of idling once.
        await(() -> banner.getVisibility() == View.VISIBLE, 10);
    }

    @Test
    public void roomsFilterTheDevicesAndADeviceOpensItsScreen() {
        List<String> texts = Start.texts(main);
        assertTrue(texts.toString(), texts.containsAll(List.of(main.getString(R.string.myHome), "Living room", "Bedroom",
                "Shutter", "Blind", "Curtain", "Lamp")));
        // In this layout a room click filters the list in place without starting an activity, so
        // main itself is inspected afterwards.
        click(main, "Bedroom");
        texts = Start.texts(main);
        assertEquals("Bedroom", ((TextView) main.findViewById(R.id.room_name_textview)).getText().toString());
        assertTrue(texts.toString(), texts.contains("Lamp") && !texts.contains("Shutter") && !texts.contains("Curtain"));
        click(main, "Lamp");
        // A device row does start an activity; Start.next waits up to 5 s for it.
        Activity device = Start.next(main, 5);
        assertTrue(device instanceof DeviceActivity);
        assertTrue(Start.texts(device).contains("Lamp"));
        assertTrue(Start.texts(device).contains("Bedroom"));
    }

    @Test
    public void refreshAsksTheDevicesForTheirStateAndShowsIt() {
        Map<String, Object> moved = CloudStandIn.device(shutter);
        moved.put("currentPosition", 60);
        // The record is changed on the hub side only, so nothing tells the app about it until it
        // asks.
        HubStandIn.putDevice(shutter, CloudStandIn.CHILD_TYPE, moved); // moved by its remote: no push
        idle(500);
        // After half a second with no push the list must still lack 60%, which shows the later 60%
        // comes from the refresh click.
        assertFalse(Start.texts(main).contains("60%"));
        main.findViewById(R.id.refresh_devices).performClick();
        await(() -> Start.texts(main).contains("60%"), 10);
    }

    @Test
    public void wholeHomeDownMovesAllRollersAndNothingElse() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.control_type_updown).getVisibility());
        main.findViewById(R.id.control_down).performClick();
        await(() -> position(shutter) == 100 && position(blind) == 100, 10);
        // The curtain staying at 0 and the lamp never getting an operation key show the command
        // reached only the two rollers.
        assertEquals(0, position(curtain));
        assertEquals(null, CloudStandIn.device(lamp).get("operation"));
        await(() -> Start.texts(main).contains("100%"), 10);
    }

    @Test
    public void roomSubgroupsCloseCurtainsAndMoveOrStopOuterRollers() {
        click(main, "Living room");
        // Picking the curtain subgroup switches the panel to open and close buttons.
        main.findViewById(R.id.select_control_type_curtain).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.control_type_openclose).getVisibility());
        main.findViewById(R.id.control_close).performClick();
        await(() -> position(curtain) == 100, 10);
        assertEquals(0, position(shutter));

        main.findViewById(R.id.select_control_type_outer).performClick();
        main.findViewById(R.id.control_percent_roller).performClick();
        SeekBar seekBar = main.findViewById(R.id.group_control_percent_seekbar);
        // The progress is read back rather than assumed to be 40, and only a range of 30 to 50 is
        // required; the shutter must then reach exactly that value.
        drag(seekBar, 0.4f);
        int percent = seekBar.getProgress();
        assertTrue(percent > 30 && percent < 50);
        await(() -> position(shutter) == percent, 10);
        assertEquals(0, position(blind));
        main.findViewById(R.id.control_stop).performClick();
        await(() -> Long.valueOf(2).equals(CloudStandIn.device(shutter).get("operation")), 10);
        // The curtain is still at 100 from the close, so the outer-roller commands left it alone.
        assertEquals(100, position(curtain));

        // Runs the destroy path through reflection. Every GroupControlType must then have dropped
        // its image view, so the enum constants hold no view of the destroyed screen.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performDestroy"); // the closed screen is let go
        for (GroupControlType type : GroupControlType.values()) {
            assertNull(type.getImageView());
        }
    }

    /**
     * The full layout (HomeFragment, ListFragment, RoomActivity, RoomDevicesFragment) is what the app builds when the
     * manifest's isLayoutLite meta-data is false, as in its full flavour: the test sets it so and starts the launcher
     * again (the signed-in user is let in by the token check); the app reaches these classes through its own clicks.
     */
    @Test
    public void fullLayoutOpensARoomAndControlsItsDevices() {
        // Rewrites the application's metaData in the shadow package manager, so the
        // WelcomeActivity built next reads isLayoutLite as false.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putBoolean("isLayoutLite", false);
        Activity full = Start.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 10);
        assertTrue(full instanceof MainActivity);
        await(() -> Start.texts(full).containsAll(List.of("Living room", "Bedroom")), 10);
        // Here a room click starts RoomActivity, unlike the lite layout.
        click(full, "Living room");
        Activity room = Start.next(full, 5);
        assertTrue(room instanceof RoomActivity);
        await(() -> Start.texts(room).containsAll(List.of("Living room", "Shutter", "Blind", "Curtain")), 5);
        room.findViewById(R.id.fragment_room_devices_close_all).performClick();
        await(() -> position(shutter) == 100 && position(blind) == 100 && position(curtain) == 100, 10);
        // Fraction 0 puts the finger on the left padding edge of the group seek bar.
        drag(room.findViewById(R.id.group_to_position_seekbar), 0);
        await(() -> position(shutter) == 0 && Long.valueOf(1).equals(CloudStandIn.device(curtain).get("operation")), 10);
        room.findViewById(R.id.fragment_room_devices_stop_all).performClick();
        await(() -> Long.valueOf(2).equals(CloudStandIn.device(blind).get("operation")), 10);
    }

    /** Registers an account in the stand-in through the SDK and places a hub with its devices in a room. */
    static List<String> register(String email, String hubMac, String room, Map<String, Integer> devices) {
        // A one-element array is a flag the lambda can set; only the fact that success was called
        // matters, not its value.
        boolean[] done = new boolean[1];
        AdapterSDK.getInstance().registerUser(email, "secret12").success(ok -> done[0] = true).subscribe();
        await(() -> done[0], 10);
        // The returned MACs are in the order the devices map iterates, which callers rely on.
        return CloudStandIn.addHubWithDevices(email, hubMac, room, devices);
    }

    /** From the launcher: splash, sign-in screen, credentials, the main screen with its data and MQTT; closes the help cards. */
    static MainActivity signIn(String email) {
        StandInTest.bindMqttService(RuntimeEnvironment.getApplication());
        // setup() takes the launcher through create and resume; Start.next then waits up to 10 s
        // for it to start the sign-in screen.
        Activity signIn = Start.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 10);
        ((EditText) signIn.findViewById(R.id.et_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.et_password)).setText("secret12");
        signIn.findViewById(R.id.bt_signIn).performClick();
        // Sign-in goes over the network, so the next activity is polled for up to 30 s before
        // Start.next takes it.
        await(() -> shadowOf(signIn).peekNextStartedActivity() != null, 30);
        MainActivity main = (MainActivity) Start.next(signIn, 5);
        // the screen is ready once its loading overlay has gone: the home tab is in place
        await(() -> !AdapterSDK.getInstance().getDeviceList().isEmpty() && !main.getSupportFragmentManager().getFragments().isEmpty()
                && MqttStandIn.isConnected(ID3Sdk.getInstance().getAccessToken()), 20);
        // A further half second lets the help overlay appear before the loop looks for it.
        idle(500);
        // Clicks until the help button is gone or hidden, idling 100 ms per round, so any number
        // of help cards is dismissed.
        for (View help = main.findViewById(R.id.overlay_help_button); help != null && help.isShown(); idle(100)) {
            help.performClick();
        }
        return main;
    }

    /** Clicks the clickable view that holds the visible text (a room, a list or grid item). */
    static void click(Activity activity, String text) {
        // find returns the first shown TextView whose text matches exactly. Its ancestors are then
        // walked up to the nearest one with a click listener, because the listener may sit on a
        // row container rather than on the text.
        View view = find(activity.getWindow().getDecorView(), text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        // A missing text fails with that text in the message, not with a NullPointerException.
        assertTrue("nothing to click: " + text, view != null);
        view.performClick();
        idle(300);
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped whole, so the same text on a hidden tab or panel is never
        // matched.
        if (!view.isShown()) {
            return null;
        }
        // contentEquals works with any CharSequence, styled text included, and needs an exact
        // match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth first in child-index order, so the first match found wins when a text appears
        // twice.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger put on a seek bar and moved to the given fraction of its track, then lifted. */
    static void drag(SeekBar seekBar, float fraction) {
        // The fraction is of the track between the paddings: width 500, paddings 20 and 20,
        // fraction 0.4 gives 20 + 0.4 × 460 = 204.
        float x = seekBar.getPaddingLeft() + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        float y = seekBar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN lands 20 px right of the target, then MOVE and UP at the target, so the bar
            // sees a real drag ending where asked.
            seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, action == MotionEvent.ACTION_DOWN ? x + 20 : x, y, 0));
        }
        // Lets the bar's change listener and anything it posts run before the caller reads
        // progress.
        idle(300);
    }

    // Returns the first attached fragment of the class, and fails the test when there is none.
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static int position(String mac) {
        // Read through Number so either Integer or Long works; a record without currentPosition
        // throws rather than reading as 0.
        return ((Number) CloudStandIn.device(mac).get("currentPosition")).intValue();
    }

    /** Waits in real time (the app's clock runs along) for the app's network answers and pushes. */
    static void await(BooleanSupplier condition, int seconds) {
        // At most seconds × 10 rounds; each round advances the looper 100 ms and sleeps 100 ms of
        // real time. For example 10 s gives up to 100 rounds. The condition is checked before
        // every round, so one already true costs nothing.
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop keeps going.
                Thread.currentThread().interrupt();
            }
        }
        // One last check after the loop, so a condition that turns true in the final round still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets the given time pass on the app's clock (a fifth of it in real time). */
    static void idle(int millis) {
        // millis / 100 rounds, and remainders are dropped: idle(250) advances 200 ms and idle(50)
        // does nothing.
        for (int i = 0; i < millis / 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
