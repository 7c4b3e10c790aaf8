/*
 * Drives DeviceActivity through each of its control views in Robolectric and checks the results in
 * CloudStandIn's device records, on the screen and in notifications. signIn registers one hub
 * whose devices come from NAMES and TYPES, paired by index. It then marks Roller, Light and Garage
 * with wirelessMode 0 through HubStandIn and signs in. Each test opens a device from the main
 * screen with open, acts on its views, and polls with await until the cloud record, the info line
 * or a notification shows the effect. report pushes device reports through MqttStandIn, and
 * signOut clears DeviceLastCommand so monitoring switched on in one test does not reach the next.
 */
package pl.solrora.ysh2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.solrora.ysh2.HomeControlTest.await;
import static pl.solrora.ysh2.HomeControlTest.click;
import static pl.solrora.ysh2.HomeControlTest.idle;
import static pl.solrora.ysh2.HomeControlTest.position;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.security.Security;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.solrora.ysh2.device.ButtonSignalStorage;
import pl.solrora.ysh2.device.DeviceActivity;
import pl.solrora.ysh2.device.DeviceCommandHistoryActivity;
import pl.solrora.ysh2.device.DeviceLastCommand;
import pl.solrora.ysh2.utils.DeviceStateHolder;
import pl.solrora.ysh2.utils.Toolbar;
import standin.CloudStandIn;
import standin.HubStandIn;
import standin.MqttStandIn;

/**
 * DeviceActivity's control views, movement monitoring and the unexpected-position warnings, from the launcher against
 * the cloud stand-in. One hub in "Living room" holds a device of each control view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp", shadows = {BlockingDialogs.Plain.class, BlockingDialogs.Select.class})
public class DeviceControlTest {
    // Read together with TYPES by index: NAMES[i] is registered with type TYPES[i], so both arrays
    // must keep the same length and order.
    private static final String[] NAMES = {"Screen", "Curtain", "Blind", "Lamp", "Gate", "Roller", "Light", "Garage", "Motor 35"};
    private static final int[] TYPES = {21, 12, 2, 13, 22, 6, 13, 5, 15};
    // Device name to MAC, filled in signIn from the list register returns, taken in the same order
    // as the devices map was built.
    private final Map<String, String> macs = new LinkedHashMap<>();
    private String email;
    private MainActivity main;

    @Before
    public void signIn() {
        CloudStandIn.start();
        // The AndroidKeyStore provider is removed first because Security.addProvider does nothing
        // when a provider of that name is already installed.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AccountTest.AndroidKeyStore());
        email = "device@example.pl";
        Map<String, Integer> devices = new LinkedHashMap<>();
        for (int i = 0; i < NAMES.length; i++) {
            devices.put(NAMES[i], TYPES[i]);
        }
        List<String> list = HomeControlTest.register(email, "c0b1c2d3e4f5", "Living room", devices);
        for (int i = 0; i < NAMES.length; i++) {
            macs.put(NAMES[i], list.get(i));
        }
        // These three devices get wirelessMode 0 and the changed record is put back through
        // HubStandIn; the one-way button test expects this layout for them.
        for (String oneWay : new String[]{"Roller", "Light", "Garage"}) {
            Map<String, Object> data = CloudStandIn.device(macs.get(oneWay));
            data.put("wirelessMode", 0);
            HubStandIn.putDevice(macs.get(oneWay), CloudStandIn.CHILD_TYPE, data);
        }
        main = HomeControlTest.signIn(email);
    }

    @After
    public void signOut() {
        // DeviceLastCommand is a singleton, so the monitoring switch is turned off here even when
        // the monitoring test fails before its own switch-off.
        DeviceLastCommand.getInstance().setOn(false);
        StandInTest.stopCloudAndSignOut(email);
    }

    @Test
    public void oneWayButtonsSendTheirOperations() {
        Activity roller = open("Roller");
        // The step-up button is hidden for this device, and each press is checked only by the
        // operation value CloudStandIn records; the down press must also bring the position to
        // 100.
        assertEquals(View.GONE, roller.findViewById(R.id.bt_stepUp).getVisibility());
        roller.findViewById(R.id.bt_down).performClick();
        await(() -> operation("Roller") == 0 && position(macs.get("Roller")) == 100, 10);
        roller.findViewById(R.id.bt_stop).performClick();
        await(() -> operation("Roller") == 2, 10);
        roller.findViewById(R.id.bt_open).performClick();
        await(() -> operation("Roller") == 1, 10);

        Activity light = open("Light");
        light.findViewById(R.id.bt_on).performClick();
        await(() -> operation("Light") == 1, 10);
        light.findViewById(R.id.bt_off).performClick();
        await(() -> operation("Light") == 2, 10);

        ButtonSignalStorage.save(main, macs.get("Garage"), 3); // the signal chosen in the device's settings
        // The toggle must send the stored signal 3 rather than another value, which is what the
        // await checks.
        open("Garage").findViewById(R.id.bt_toggle).performClick();
        await(() -> operation("Garage") == 3, 10);
    }

    @Test
    public void shutterMovesToTheTouchedPositionStepsAndKeepsItsFavourite() {
        DeviceActivity screen = open("Screen");
        // touch returns the percent for 40 % of the preview's height, e.g. 250 px gives y = 100
        // and 40; both the device's position and the info line must reach it.
        int percent = touch(screen.findViewById(R.id.motor_precise_control_preview), 0.4f);
        await(() -> position(macs.get("Screen")) == percent, 10);
        await(() -> info(screen).equals(percent + "%"), 10);
        // The jog-down button is expected to leave operation 8 in the record.
        screen.findViewById(R.id.bt_jog_down).performClick();
        await(() -> operation("Screen") == 8, 10);

        // long press on the star, drag it to about 70 %, confirm: the favourite stays for the next visit
        View star = screen.findViewById(R.id.motor_control_favourite_imageview);
        // The drag below is computed against the preview's height, so the favourite lands at 70 %
        // of it.
        int height = screen.findViewById(R.id.motor_precise_control_preview).getHeight();
        long t = SystemClock.uptimeMillis();
        // DOWN, then a one-second idle that makes the press a long one, then MOVE; all events
        // share downTime t and differ only in eventTime.
        star.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(1000);
        float y = 5 + 0.7f * height - star.getY() - star.getHeight() / 2; // the star's centre marks the favourite
        // Example: height 1000, star top 100, star height 40 give y = 5 + 700 - 100 - 20 = 585, a
        // drag of 580 px from the down point at 5, which moves the star's centre to 700.
        star.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 5, y, 0));
        // The OK answer is registered before the UP event that ends the drag, so the confirmation
        // it opens is answered.
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return_yn, null));
        star.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 5, y, 0));
        idle(500);
        // A new DeviceActivity shows whether the favourite was kept; a short tap on its star must
        // send the motor there.
        DeviceActivity again = open("Screen");
        View star2 = again.findViewById(R.id.motor_control_favourite_imageview);
        t = SystemClock.uptimeMillis();
        star2.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        star2.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The position first has to leave the earlier touched value, then end within 2 points of
        // 70 to allow for pixel rounding in the drag.
        await(() -> position(macs.get("Screen")) != percent, 10);
        assertTrue(String.valueOf(position(macs.get("Screen"))), Math.abs(position(macs.get("Screen")) - 70) <= 2);
    }

    @Test
    public void curtainMovesToTheTouchedPosition() {
        DeviceActivity screen = open("Curtain");
        int percent = touch(screen.findViewById(R.id.motor_precise_control_preview), 0.6f);
        await(() -> position(macs.get("Curtain")) == percent, 10);
        await(() -> info(screen).equals(percent + "%"), 10);
    }

    @Test
    public void venetianBlindSetsPositionAndSlatAngle() {
        DeviceActivity screen = open("Blind");
        int percent = touch(screen.findViewById(R.id.motor_precise_control_preview), 0.3f);
        await(() -> position(macs.get("Blind")) == percent, 10);
        screen.findViewById(R.id.margin_bottom).performClick(); // to the slat angle
        idle(1000);
        // A tap at a quarter of the angle control's height must store currentAngle 45, read from
        // the record as a Long, and show as -45° after the position.
        touch(screen.findViewById(R.id.angle_control_bkg), 0.25f);
        await(() -> Long.valueOf(45).equals(CloudStandIn.device(macs.get("Blind")).get("currentAngle")), 10);
        await(() -> info(screen).equals(percent + "% | -45°"), 10);
    }

    @Test
    public void switchTurnsOnAndShowsIt() {
        DeviceActivity screen = open("Lamp");
        // The switch reads OFF, upper-cased, before the press and ON after operation 1 reaches the
        // cloud.
        await(() -> info(screen).equals(main.getString(R.string.off).toUpperCase()), 10);
        screen.findViewById(R.id.bt_switch_on).performClick();
        await(() -> operation("Lamp") == 1, 10);
        await(() -> info(screen).equals(main.getString(R.string.on).toUpperCase()), 10);
    }

    @Test
    public void gateImpulseIsConfirmedByTheModule() {
        DeviceActivity screen = open("Gate");
        screen.findViewById(R.id.bt_toggle).performClick();
        // the command's answer shows the wait (the stand-in's own report may come first and show the confirmation)
        await(() -> operation("Gate") == 2 && (screen.findViewById(R.id.sync_imageview).isShown() || "OK".equals(info(screen))), 10);
        report("Gate", Map.of("operation", 0)); // the module's report when the gate has moved
        await(() -> "OK".equals(info(screen)), 10);
    }

    @Test
    public void monitoringNotifiesAMoveByAnotherUserAndShowsItsHistory() {
        main.findViewById(R.id.menu_item_settings).performClick();
        idle(300);
        // The OK answer is registered before the monitoring row is clicked, for the confirmation
        // that click brings up.
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return_yn, null));
        main.findViewById(R.id.settings_monitoring).performClick();
        assertTrue(Start.texts(main).contains(main.getString(R.string.monitoring) + ": " + main.getString(R.string.timer_on)));

        report("Curtain", Map.of("currentPosition", 70, "targetPosition", 70)); // moved from another phone
        Notification notification = notification("Curtain");
        // The history screen is built from the notification's own content intent, as a tap on the
        // notification would open it.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        Activity history = Robolectric.buildActivity(DeviceCommandHistoryActivity.class, intent).setup().get();
        assertTrue(Start.texts(history).contains("Curtain"));
        String text = ((TextView) history.findViewById(R.id.device_command_history_textview)).getText().toString();
        // The last history line must carry the 70 % reported from the other phone.
        assertTrue(text, text.trim().endsWith(" - 70%"));

        // Monitoring is still on here; the toolbar's custom action, confirmed with OK, turns
        // DeviceLastCommand off and closes the history screen.
        assertTrue(DeviceLastCommand.getInstance().isOn());
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return_yn, null));
        history.findViewById(R.id.toolbar_actions_container).findViewWithTag(Toolbar.ActionType.CUSTOM).performClick();
        assertFalse(DeviceLastCommand.getInstance().isOn());
        assertTrue(history.isFinishing());
    }

    @Test
    public void positionsThatMissTheTargetAreWarned() {
        for (String name : new String[]{"Screen", "Motor 35"}) {
            HubStandIn.removeDevice(macs.get(name)); // the motors miss the command
        }
        // The main screen's down control starts the move; waiting for Screen to reach WORKING
        // makes the later report arrive during a move.
        main.findViewById(R.id.control_down).performClick();
        await(() -> DeviceStateHolder.getInstance().getDeviceState(macs.get("Screen")) == DeviceStateHolder.DeviceState.WORKING, 10);
        report("Screen", Map.of("currentPosition", 25)); // stopped by an obstacle
        Map<String, Object> stuck = new LinkedHashMap<>(Map.of("type", 15, "wirelessMode", 1, "currentState", 3,
                "currentPosition", 30, "targetPosition", 30));
        HubStandIn.putDevice(macs.get("Motor 35"), CloudStandIn.CHILD_TYPE, stuck); // answers the polls, never moves
        // Screen's warning comes from the report, and the main screen must then list it as "!
        // 25%".
        notification("Screen");
        await(() -> Start.texts(main).contains("! 25%"), 5);
        // Polls for up to 14 × 5 s = 70 s of looper time until Motor 35's "! 30%" shows; the
        // assert after the loop fails if it never does.
        for (int i = 0; i < 14 && !Start.texts(main).contains("! 30%"); i++) {
            idle(5000);
        }
        notification("Motor 35");
        assertTrue(Start.texts(main).contains("! 30%"));
    }

    // Opens a device from the main screen; the one-second idle lets the control screen load before
    // its texts are checked for the name.
    private DeviceActivity open(String name) {
        click(main, name);
        DeviceActivity screen = (DeviceActivity) Start.next(main, 5);
        idle(1000);
        assertTrue(Start.texts(screen).contains(name));
        return screen;
    }

    /** A tap at the given fraction of a view's height; returns the percent it stands for. */
    static int touch(View view, float fraction) {
        int y = (int) (fraction * view.getHeight());
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // All three events share one time and the view's horizontal centre, so DOWN, MOVE and
            // UP reach the view as a tap at y.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.getWidth() / 2f, y, 0));
        }
        idle(300);
        // Integer arithmetic floors: 0.3 of a 333 px view gives y = 99 and 9900 / 333 = 29, not
        // 30.
        return y * 100 / view.getHeight();
    }

    private static String info(Activity screen) {
        TextView info = screen.findViewById(R.id.info_textview);
        // Gives an empty string while the info line is hidden, so awaits on a value keep waiting
        // until it is shown.
        return info.isShown() ? info.getText().toString() : "";
    }

    private int operation(String name) {
        Object operation = CloudStandIn.device(macs.get(name)).get("operation");
        // -1 when no operation has been recorded; the record's number is read through Number,
        // whatever its boxed type.
        return operation == null ? -1 : ((Number) operation).intValue();
    }

    /** The device's own report as its hub pushes it (P013), with the given changes to its state. */
    private void report(String name, Map<String, Object> changes) {
        String mac = macs.get(name);
        // Starts from the device's current record so its other fields go out with the changes, and
        // from an empty map when CloudStandIn has none.
        Map<String, Object> data = CloudStandIn.device(mac) != null ? CloudStandIn.device(mac) : new LinkedHashMap<>();
        data.putAll(changes);
        data.put("mac", mac);
        data.put("deviceType", CloudStandIn.CHILD_TYPE);
        // Sent as a P013 message on the report topic, with the record as its content.
        MqttStandIn.push(null, "report", new Gson().toJson(Map.of("msgType", "P013", "content", data)));
    }

    /** Waits for the notification that names the device. */
    private static Notification notification(String name) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda hand the match out; if several titles name the
        // device, the last one found is kept.
        Notification[] found = new Notification[1];
        await(() -> {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                // String.valueOf turns a missing title into "null" rather than throwing.
                if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(name)) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        }, 10);
        return found[0];
    }
}
