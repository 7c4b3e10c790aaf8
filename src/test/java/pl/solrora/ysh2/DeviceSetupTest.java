/*
 * Runs device setup flows in Robolectric from the main screen. Each test checks the result in
 * CloudStandIn and HubStandIn records, in dialog texts and in the activities started. CloudStandIn
 * runs once for the class, so signIn makes each test's email and MACs unique from the static
 * counter seq. It registers three devices and sets the second and third to wirelessMode 0. It also
 * adds a second hub and a Wi-Fi module, grants location and puts the phone on HomeNet. Tests step
 * between activities with Start.next and hand results back by hand with result. Dialog answers are
 * queued through BlockingDialogs before the click that opens them, and text records each answered
 * message in dialogs for the asserts.
 */
package pl.solrora.ysh2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.solrora.ysh2.HomeControlTest.await;
import static pl.solrora.ysh2.HomeControlTest.click;
import static pl.solrora.ysh2.HomeControlTest.idle;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solmeno.id3.sdk.ID3Sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import pl.solrora.ysh2.device.AddDeviceActivity;
import pl.solrora.ysh2.device.AddWifiDeviceActivity;
import pl.solrora.ysh2.device.ButtonSignalStorage;
import pl.solrora.ysh2.device.EditDeviceActivity;
import pl.solrora.ysh2.device.EditDeviceButtonSignalActivity;
import pl.solrora.ysh2.device.EditDeviceDirectionActivity;
import pl.solrora.ysh2.device.EditDeviceLimitPositionActivity;
import pl.solrora.ysh2.device.EditDeviceSwitchTypeActivity;
import pl.solrora.ysh2.device.EditDeviceTiltActivity;
import pl.solrora.ysh2.utils.Toolbar;
import standin.CloudStandIn;
import standin.HubStandIn;

/**
 * Device setup jobs from the launcher against the cloud and hub stand-ins: pairing through a hub, a Wi-Fi motor over
 * its access point, the post-add wizard, the device's settings, its Wi-Fi and its firmware. Each account has a hub
 * with a bidirectional roller shutter, a one-way "Roller" and a one-way "Gate" in "Living room", an empty room
 * "Bedroom" (on a second hub) and a Wi-Fi roller module. A tall screen keeps the whole type list in view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp", shadows = {BlockingDialogs.Plain.class, BlockingDialogs.Select.class})
public class DeviceSetupTest {
    // Used both when the account gets the Wi-Fi module and when HubStandIn serves that module as
    // an access point, so the two calls see the same code.
    private static final String WIFI_MODULE = "22000005";
    // Static, so it grows across the tests of one run and keeps each test's email and MACs apart
    // while CloudStandIn keeps running; %03x gives three hex digits, e.g. seq 10 makes hub
    // d0e1f2a3b00a.
    private static int seq;
    // Messages of the dialogs answered through text, in the order they appeared.
    private final List<String> dialogs = new ArrayList<>();
    // MACs from register in the order Shutter, Roller, Gate; tests index them 0, 1 and 2.
    private List<String> macs;
    private String email;
    private String hub;
    private String wifiMac;
    private MainActivity main;

    @BeforeClass
    public static void startStandIn() {
        CloudStandIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        CloudStandIn.stop();
    }

    @Before
    public void signIn() {
        email = "setup" + (++seq) + "@example.pl";
        hub = String.format("d0e1f2a3b%03x", seq);
        Map<String, Integer> devices = new LinkedHashMap<>();
        devices.put("Shutter", 6);
        devices.put("Roller", 6);
        devices.put("Gate", 5);
        macs = HomeControlTest.register(email, hub, "Living room", devices);
        // subList(1, 3) holds Roller and Gate; Shutter keeps its record unchanged.
        for (String oneWay : macs.subList(1, 3)) {
            Map<String, Object> data = CloudStandIn.device(oneWay);
            data.put("wirelessMode", 0);
            HubStandIn.putDevice(oneWay, CloudStandIn.CHILD_TYPE, data);
        }
        // A second hub holding the empty Bedroom; with two hubs, pairing opens a hub list that
        // pickType answers.
        CloudStandIn.addHubWithDevices(email, String.format("d1e1f2a3b%03x", seq), "Bedroom", new LinkedHashMap<>());
        wifiMac = String.format("a0b1c2d3e%03x", seq);
        CloudStandIn.addWifiDevice(email, wifiMac, WIFI_MODULE, "Module",
                new LinkedHashMap<>(Map.of("type", 23, "currentState", 3, "switchMode", 0)));
        // Android reports the connected Wi-Fi SSID only with location permission, and the Wi-Fi
        // flows read it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        onWifi("HomeNet");
        main = HomeControlTest.signIn(email);
    }

    @After
    public void logOut() {
        // Only the account is logged out; CloudStandIn keeps running until stopStandIn, and the
        // idle lets the logout finish.
        AdapterSDK.getInstance().userLogout(email).subscribe();
        idle(500);
    }

    @Test
    public void standardDeviceIsPairedThroughTheHubAndNamed() {
        Activity add = addDevice();
        pickType(add, R.id.add_device_select_standard_layout, "Roller shutter");
        assertTrue(Start.texts(add).contains(add.getString(R.string.add_device_standard_instruction)));
        add.findViewById(R.id.add_device_pair_button).performClick();
        Activity edit = Start.next(add, 20); // not bidirectional: no wizard
        assertTrue(edit instanceof EditDeviceActivity);
        String name = ((TextView) edit.findViewById(R.id.tv_name)).getText().toString();
        assertTrue(name, name.matches("DEVICE #\\d+"));
        assertTrue(add.isFinishing());
        // The newly paired device is expected under the hub's MAC followed by 0004.
        String mac = hub + "0004";
        // The cloud record holds its numbers as Long, hence the 0L and 6L.
        assertEquals(0L, CloudStandIn.device(mac).get("wirelessMode"));
        assertEquals(6L, CloudStandIn.device(mac).get("type"));
        // The new device is filed under the area "My home", not under the hub's room.
        assertTrue(CloudStandIn.areas(email).get("My home").get("devices").toString().contains(mac));
    }

    @Test
    public void pairingThatTheHubNeverAnswersCountsDownToTryAgain() {
        Activity add = addDevice();
        pickType(add, R.id.add_device_select_standard_layout, "Roller shutter");
        // Removing the hub itself from HubStandIn leaves the pair request with no answer.
        HubStandIn.removeDevice(hub); // the hub goes off: no pairing answer comes
        TextView pair = add.findViewById(R.id.add_device_pair_button);
        pair.performClick();
        idle(2000);
        // Two seconds in, the button shows 18; after 18 more it shows the retry text, no activity
        // has been started and the screen stays open.
        assertEquals("18", pair.getText().toString());
        idle(18000);
        assertEquals(add.getString(R.string.try_again_uc), pair.getText().toString());
        assertFalse(add.isFinishing());
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void venetianBlindGoesThroughDirectionLimitsAndTilt() {
        Activity add = addDevice();
        pickType(add, R.id.add_device_select_bidirectional_layout, "Venetian blind");
        add.findViewById(R.id.add_device_pair_button).performClick();
        // A bidirectional type opens EditDeviceDirectionActivity after pairing, where a one-way
        // type went straight to EditDeviceActivity.
        Activity direction = Start.next(add, 20);
        String mac = hub + "0004";
        assertTrue(direction instanceof EditDeviceDirectionActivity);
        direction.findViewById(R.id.reverse_direction_button).performClick();
        // Reversing the direction is expected to record operation 3.
        await(() -> operation(mac) == 3, 10);
        Activity edit = throughLimits(direction, add, mac);
        edit.findViewById(R.id.tilt_adjust_button).performClick();
        Activity tilt = Start.next(edit, 5);
        assertTrue(tilt instanceof EditDeviceTiltActivity);
        // The tilt screen starts on the closed info; the first save moves it to the open info with
        // operation 22, the second closes it with operation 23.
        assertTrue(Start.texts(tilt).contains(tilt.getString(R.string.tilt_info_closed)));
        action(tilt, Toolbar.ActionType.SAVE);
        await(() -> Start.texts(tilt).contains(tilt.getString(R.string.tilt_info_open)), 10);
        assertEquals(22, operation(mac));
        action(tilt, Toolbar.ActionType.SAVE);
        await(tilt::isFinishing, 10);
        assertEquals(23, operation(mac));
    }

    @Test
    public void leavingTheWizardWithBackDeletesThePairedDevice() {
        Activity add = addDevice();
        pickType(add, R.id.add_device_select_bidirectional_layout, "Roller shutter");
        add.findViewById(R.id.add_device_pair_button).performClick();
        Activity direction = Start.next(add, 20);
        String mac = hub + "0004";
        assertTrue(CloudStandIn.device(mac) != null);
        // Saving the direction hands control back to AddDeviceActivity, which opens the next step;
        // backing out of that step and then out of AddDeviceActivity must delete the paired device
        // from the cloud.
        action(direction, Toolbar.ActionType.SAVE);
        result(direction, add);
        Activity top = Start.next(add, 5);
        top.onBackPressed();
        result(top, add);
        add.onBackPressed();
        await(() -> CloudStandIn.device(mac) == null, 10);
        assertTrue(add.isFinishing());
    }

    @Test
    public void wifiMotorIsConfiguredOverItsAccessPointAndAdded() {
        String motor = String.format("a1b1c2d3e%03x", seq);
        // HubStandIn answers as the access point of a device with this MAC and code.
        HubStandIn.setApDevice(motor, "22000002");
        Activity add = addDevice();
        pickType(add, R.id.add_device_select_wifi_motor_layout, "Roller shutter");
        Activity wifi = Start.next(add, 5);
        assertTrue(wifi instanceof AddWifiDeviceActivity);
        assertTrue(Start.texts(wifi).contains("Wi-Fi: HomeNet"));
        ((EditText) wifi.findViewById(R.id.add_hub_wifi_password_edittext)).setText("home-pass");
        wifi.findViewById(R.id.add_hub_start_button).performClick();
        assertTrue(wifi.findViewById(R.id.add_hub_step2_layout).isShown());
        // The SSID change, followed by a pause and resume, replays the phone going to the motor's
        // network and returning to the app.
        onWifi("Connector-4F2A"); // the phone joins the motor's access point and comes back
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(wifi);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(wifi);
        Activity direction = Start.next(wifi, 30);
        assertTrue(direction instanceof EditDeviceDirectionActivity);
        // The direction screen is open while AddWifiDeviceActivity behind it already shows its
        // limit-setting layout.
        assertTrue(wifi.findViewById(R.id.add_device_setting_limit_layout).isShown());
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS); // the pairing countdown is over and leaves the wizard open
        assertFalse(wifi.isFinishing());
        // The provisioning HubStandIn recorded for the motor must carry the home network's name
        // and the typed password.
        Map<?, ?> sent = (Map<?, ?>) HubStandIn.getProvisioning(motor).get("WIFI");
        assertEquals("HomeNet", sent.get("ssid"));
        assertEquals("home-pass", sent.get("password"));
        assertTrue(CloudStandIn.areas(email).get("My home").get("devices").toString().contains(motor));
        Activity edit = throughLimits(direction, wifi, motor);
        String name = ((TextView) edit.findViewById(R.id.tv_name)).getText().toString();
        action(edit, Toolbar.ActionType.SAVE); // its proposed name; back on the main screen, which lists it
        await(edit::isFinishing, 10);
        // MainActivity's performPause and performResume are reached by reflection so that the main
        // screen is paused and resumed and can show the new device under its proposed name.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
        await(() -> Start.texts(main).contains(name), 10);
        click(main, name);
        Activity device = Start.next(main, 5);
        idle(1000);
        // The new motor must follow a tap at half the preview, like the registered devices.
        int percent = DeviceControlTest.touch(device.findViewById(R.id.motor_precise_control_preview), 0.5f);
        await(() -> HomeControlTest.position(motor) == percent, 10);
    }

    /** The post-add wizard from the direction screen: saves it and both limits; returns the device's edit screen. */
    private static Activity throughLimits(Activity direction, Activity host, String mac) {
        // Each limit screen must show its title in turn, top then bottom, close after its save and
        // hand its result back; after both, the record's currentState must be 3 before the edit
        // screen opens.
        action(direction, Toolbar.ActionType.SAVE);
        result(direction, host);
        for (int limit : new int[]{R.string.top_position, R.string.bottom_position}) {
            Activity screen = Start.next(host, 5);
            assertTrue(screen instanceof EditDeviceLimitPositionActivity);
            assertTrue(Start.texts(screen).contains(host.getString(limit)));
            action(screen, Toolbar.ActionType.SAVE); // the motor stores the limit and reports it
            await(screen::isFinishing, 10);
            result(screen, host);
        }
        assertEquals(3L, CloudStandIn.device(mac).get("currentState"));
        Activity edit = Start.next(host, 5);
        assertTrue(edit instanceof EditDeviceActivity);
        return edit;
    }

    @Test
    public void editDeviceRenamesMovesToARoomAndStoresTheGroupControlType() {
        Activity edit = edit("Shutter");
        // The rename dialog gets "Kitchen blind" and OK; the name field then shows it upper-cased.
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return, "Kitchen blind"));
        edit.findViewById(R.id.edit_device_name_layout).performClick();
        assertEquals("KITCHEN BLIND", ((TextView) edit.findViewById(R.id.tv_name)).getText().toString());

        edit.findViewById(R.id.edit_device_room_layout).performClick();
        pick(edit, "Bedroom");
        await(() -> "Bedroom".contentEquals(((TextView) edit.findViewById(R.id.tv_room)).getText()), 10);
        // After the move, Bedroom's device list in CloudStandIn names the Shutter's MAC.
        assertTrue(CloudStandIn.areas(email).get("Bedroom").get("devices").toString().contains(macs.get(0)));

        edit.findViewById(R.id.edit_device_controlgroup_layout).performClick();
        pick(edit, edit.getString(R.string.control_group_inner_roller));
        assertTrue(Start.texts(edit).contains(edit.getString(R.string.control_group_inner_roller)));
        action(edit, Toolbar.ActionType.SAVE);
        await(edit::isFinishing, 10);
        String user = AdapterSDK.getInstance().getCurrentUser().getUserCode();
        // Two slots that the callbacks fill: the Firebase value and the alias as the cloud keeps
        // it.
        Object[] stored = new Object[2];
        // The group control type is read back from Firebase under users/<user
        // code>/device/<mac>/group_control_type to show the save reached that database.
        FirebaseDatabase.getInstance("https://app-database.firebasedatabase.example/").getReference("users")
                .child(user + "/device/" + macs.get(0) + "/group_control_type")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        stored[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // The listener may fire first with an older value; await keeps checking until INNER_ROLLER
        // arrives.
        await(() -> "INNER_ROLLER".equals(stored[0]), 5);
        ID3Sdk.getInstance().doRequestGetDeviceInfo(macs.get(0), CloudStandIn.CHILD_TYPE)
                .success(device -> stored[1] = device.getDeviceAlias()).subscribe(); // as the cloud keeps it
        await(() -> "KITCHEN BLIND".equals(stored[1]), 10);
    }

    @Test
    public void editDeviceReversesAOneWayMotorAndDeletesIt() {
        Activity edit = edit("Roller");
        // A one-way motor still offers reverse, which must record operation 3; the delete
        // confirmation is answered before the toolbar action.
        edit.findViewById(R.id.reverse_direction_button).performClick();
        await(() -> operation(macs.get(1)) == 3, 10);
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return_yn, null));
        action(edit, Toolbar.ActionType.DELETE);
        await(() -> CloudStandIn.device(macs.get(1)) == null && edit.isFinishing(), 10);
        // After deletion the device has no record and is missing from Living room's device list.
        assertFalse(CloudStandIn.areas(email).get("Living room").get("devices").toString().contains(macs.get(1)));
    }

    @Test
    public void gateToggleSignalIsStoredAndThenSent() {
        Activity edit = edit("Gate");
        edit.findViewById(R.id.edit_device_signal_layout).performClick();
        Activity signal = Start.next(edit, 5);
        assertTrue(signal instanceof EditDeviceButtonSignalActivity);
        // The saved message is recorded and closed with OK; pressing stop in the signal screen
        // must save signal 2, produce exactly that one message and close the screen.
        BlockingDialogs.answer(text(R.id.bt_OK));
        signal.findViewById(R.id.bt_stop).performClick();
        assertEquals(List.of(signal.getString(R.string.settings_saved_success)), dialogs);
        assertTrue(signal.isFinishing());
        // ButtonSignalStorage keeps the signal per MAC on the phone; the Gate's toggle must then
        // send operation 2.
        assertEquals(2, ButtonSignalStorage.load(main, macs.get(2)));
        click(main, "Gate");
        Start.next(main, 5).findViewById(R.id.bt_toggle).performClick();
        await(() -> operation(macs.get(2)) == 2, 10);
    }

    @Test
    public void switchModeIsSentToTheWifiModule() {
        Activity edit = edit("Module");
        edit.findViewById(R.id.edit_device_signal_layout).performClick();
        Activity modes = Start.next(edit, 5);
        assertTrue(modes instanceof EditDeviceSwitchTypeActivity);
        BlockingDialogs.answer(text(R.id.bt_OK));
        // Choosing set_switch_type_dbr must write switchMode 1 to the module's record and show one
        // saved message.
        modes.findViewById(R.id.set_switch_type_dbr).performClick();
        await(modes::isFinishing, 10);
        assertEquals(1L, CloudStandIn.device(wifiMac).get("switchMode"));
        assertEquals(List.of(modes.getString(R.string.settings_saved_success)), dialogs);
        // Handing the result back to the edit screen must close it as well.
        result(modes, edit);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void wifiOfAWifiModuleIsChangedOverItsAccessPoint() {
        // HubStandIn serves the module's own MAC as an access point, and the phone starts on that
        // network, so no network switch happens here.
        HubStandIn.setApDevice(wifiMac, WIFI_MODULE);
        onWifi("Connector-77B1"); // the phone is already on the module's access point
        Activity edit = edit("Module");
        edit.findViewById(R.id.edit_device_wifi_layout).performClick();
        Activity wifi = Start.next(edit, 5);
        assertTrue(wifi instanceof AddWifiDeviceActivity);
        assertTrue(Start.texts(wifi).contains(wifi.getString(R.string.change_device_wifi_title)));
        EditText name = wifi.findViewById(R.id.add_hub_wifi_name_textview);
        name.setText("NewNet");
        ((EditText) wifi.findViewById(R.id.add_hub_wifi_password_edittext)).setText("new-pass");
        BlockingDialogs.answer(text(R.id.bt_OK));
        wifi.findViewById(R.id.add_hub_start_button).performClick();
        // Allows up to 30 s for the change, after which exactly one message, the changed-device
        // text, must have been recorded.
        await(wifi::isFinishing, 30);
        assertEquals(List.of(wifi.getString(R.string.hub_device_has_been_changed)), dialogs);
        Map<?, ?> sent = (Map<?, ?>) HubStandIn.getProvisioning(wifiMac).get("WIFI");
        assertEquals("NewNet", sent.get("ssid"));
        assertEquals("new-pass", sent.get("password"));
    }

    @Test
    public void firmwareIsCheckedThenUpdatedWithProgress() {
        Activity edit = edit("Shutter");
        BlockingDialogs.answer(text(R.id.bt_OK));
        edit.findViewById(R.id.edit_device_firmware_layout).performClick();
        // With no newer firmware, one up-to-date message; after setFirmware 1.2.0 the second check
        // asks for confirmation and then reports the update, three messages in all.
        await(() -> dialogs.size() == 1, 10);
        assertEquals(edit.getString(R.string.firmware_is_uptodate), dialogs.get(0));

        CloudStandIn.setFirmware(CloudStandIn.CHILD_TYPE, "1.2.0");
        // Answers are queued in order: the yes/no confirmation, then the OK on the success
        // message.
        BlockingDialogs.answer(text(R.id.bt_OK_return_yn));
        BlockingDialogs.answer(text(R.id.bt_OK));
        edit.findViewById(R.id.edit_device_firmware_layout).performClick();
        await(() -> dialogs.size() == 3, 10);
        assertEquals(edit.getString(R.string.update_firmware_confirm, "1.2.0"), dialogs.get(1));
        assertEquals(edit.getString(R.string.firmware_updated, "1.2.0"), dialogs.get(2));
        await(() -> "1.2.0".equals(AdapterSDK.getInstance().getDevice(macs.get(0)).getFwVersion()), 10);
    }

    /** From the main screen's add button, "Add device" in its picker. */
    private Activity addDevice() {
        // Clicks position 1, the second row, in the picker the add button opens; the answer is
        // queued before the click.
        BlockingDialogs.answer(dialog -> ((ListView) dialog.findViewById(R.id.list)).performItemClick(null, 1, 1));
        main.findViewById(R.id.home_add_item).performClick();
        Activity add = Start.next(main, 5);
        assertTrue(add instanceof AddDeviceActivity);
        return add;
    }

    /** Chooses the kind of device and its type, then the hub in the list that opens for an account with two hubs. */
    private void pickType(Activity add, int kind, String type) {
        add.findViewById(kind).performClick();
        pick(add, type);
        // Wi-Fi motors get no hub list; the hub row reads "Hub", a newline and the MAC
        // upper-cased.
        if (kind != R.id.add_device_select_wifi_motor_layout) {
            pick(add, "Hub\nMAC: " + hub.toUpperCase());
        }
    }

    /** Picks an item in the list screen (DataActivity) the activity opened and hands its result back. */
    private static void pick(Activity activity, String item) {
        Activity list = Start.next(activity, 5);
        assertTrue(list instanceof DataActivity);
        click(list, item);
        result(list, activity);
    }

    private static void result(Activity from, Activity to) {
        // Robolectric does not deliver results between activities here, so from's result code and
        // intent are passed to to, matched by the intent that started from.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(to); // back on top: it gets the SDK's callbacks
        idle(300);
    }

    /** The device's settings, from the main screen through its control screen. */
    private Activity edit(String name) {
        click(main, name);
        Activity device = Start.next(main, 5);
        action(device, Toolbar.ActionType.EDIT);
        Activity edit = Start.next(device, 5);
        assertTrue(edit instanceof EditDeviceActivity);
        return edit;
    }

    private static void action(Activity activity, Toolbar.ActionType type) {
        // Toolbar actions are found in the actions container by their ActionType tag; the idle
        // lets the click's work run.
        activity.findViewById(R.id.toolbar_actions_container).findViewWithTag(type).performClick();
        idle(300);
    }

    /** An answer to a blocking dialog that records its text and presses the button. */
    private java.util.function.Consumer<android.app.Dialog> text(int button) {
        return dialog -> {
            // The message is read before the click, so it is kept even if the click closes the
            // dialog.
            dialogs.add(((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
            dialog.findViewById(button).performClick();
        };
    }

    private static int operation(String mac) {
        Object operation = CloudStandIn.device(mac).get("operation");
        // Takes the MAC directly; -1 when the record has no operation yet.
        return operation == null ? -1 : ((Number) operation).intValue();
    }

    /** The host's part: the phone's current Wi-Fi network. */
    private static void onWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets both WifiManager's connection SSID and a connected Wi-Fi network in
        // ConnectivityManager, so code that reads either sees the phone on ssid.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }
}
