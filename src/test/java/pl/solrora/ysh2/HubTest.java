/*
 * Exercises hub management end to end: listing hubs, adding them over an access point, over the
 * LAN and over Bluetooth GATT, rejecting a hub that reports a malformed MAC, changing a hub's
 * Wi-Fi, renaming, deleting and updating firmware. CloudStandIn runs once for the whole class,
 * while each test registers its own account and hub MACs numbered by seq, so records from earlier
 * tests don't clash. hubList, chooseModel and openHub walk from the main screen through Settings
 * to the screen under test. Assertions read the app's dialog messages, what HubStandIn received as
 * a provisioning request, and the device as the cloud reports it through the SDK. Dialog answers
 * are queued with BlockingDialogs.answer before the click that opens the dialog.
 */
package pl.solrora.ysh2;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.solrora.ysh2.HomeControlTest.await;
import static pl.solrora.ysh2.HomeControlTest.click;
import static pl.solrora.ysh2.HomeControlTest.idle;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solmeno.id3.sdk.ID3Sdk;
import com.solmeno.id3.sdk.data.Device;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import pl.solrora.ysh2.hub.AddBlutoothHubActivity;
import pl.solrora.ysh2.hub.AddEthernetHubActivity;
import pl.solrora.ysh2.hub.AddHubActivity;
import pl.solrora.ysh2.hub.EditHubActivity;
import pl.solrora.ysh2.hub.ScanBlutoothForHubActivity;
import pl.solrora.ysh2.hub.SelectHubModelActivity;
import pl.solrora.ysh2.utils.HubUpdateState;
import pl.solrora.ysh2.utils.Toolbar;
import standin.CloudStandIn;
import standin.HubStandIn;

/**
 * Hub jobs from the launcher, signed in against the cloud stand-in with one hub ("Hub") bound earlier. The host's
 * part: the phone's Wi-Fi (ShadowWifiManager/ShadowConnectivityManager), the permissions the user grants, and the
 * Bluetooth radio (Robolectric's Bluetooth shadows), over which the test passes what the app writes on to the hub
 * stand-in and the hub's answer back, as the hub's own radio would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BlockingDialogs.Plain.class})
public class HubTest {
    private static final String HUB = CloudStandIn.HUB_TYPE;
    // Static so it keeps counting across the instances JUnit creates per test method; every
    // per-test email and MAC comes from it.
    private static int seq;
    private final Application app = RuntimeEnvironment.getApplication();
    private String email;
    private String hub;
    private String newHub;
    private String newAlias; // the name the app gives a hub it adds
    private MainActivity main;

    @BeforeClass
    public static void startStandIn() {
        // One cloud for all tests of the class; isolation comes from fresh accounts and MACs, not
        // from restarting it.
        CloudStandIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        CloudStandIn.stop();
    }

    @Before
    public void signIn() {
        seq++;
        email = "hubs" + seq + "@example.pl";
        // %06x pads the counter to six hex digits, so every MAC has twelve.
        hub = String.format("a1b2c3%06x", seq);
        newHub = String.format("c0ffee%06x", seq);
        newAlias = "Hub-" + newHub.substring(6).toUpperCase();
        AtomicReference<Object> registered = new AtomicReference<>();
        // AtomicReference works as a holder the callback can fill and await can poll.
        AdapterSDK.getInstance().registerUser(email, "secret12").success(registered::set).subscribe();
        await(() -> registered.get() != null, 10);
        // The hub is bound with no room and no devices; the tests only need the hub itself.
        CloudStandIn.addHubWithDevices(email, hub, null, Map.of());
        // The phone is on "Home" before anything starts; the add and change screens later show and
        // send this SSID.
        wifi("Home");
        StandInTest.bindMqttService(app);
        Activity signIn = Start.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 10);
        ((EditText) signIn.findViewById(R.id.et_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.et_password)).setText("secret12");
        signIn.findViewById(R.id.bt_signIn).performClick();
        // Sign-in goes over the network, so up to 20 s are allowed for the main screen.
        main = (MainActivity) Start.next(signIn, 20);
        // the screen is ready once its loading overlay has gone: the home tab is in place
        await(() -> AdapterSDK.getInstance().getHostList().size() == 1 && !main.getSupportFragmentManager().getFragments().isEmpty(), 20);
        await(() -> ID3Sdk.getInstance().isMqttConnected(), 20);
    }

    @After
    public void logOut() {
        CloudStandIn.setFirmware(HUB, "1.0.0"); // the version every hub of the stand-in has
        AdapterSDK.getInstance().userLogout(email).subscribe();
        // a hub set-up left running ends with its test
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(getClass().getClassLoader(),
                "com.solmeno.id3.sdk.UdpManager", "getInstance"), "stopTimer");
        // Half a second of looper time lets the logout and the timer stop settle before the next
        // test signs in.
        idle(500);
    }

    @Test
    public void hubListShowsTheHubAndAddOffersTheModels() {
        Activity list = hubList();
        assertTrue(list instanceof DataActivity);
        // A hub row joins the alias and the upper-cased MAC with a newline; openHub clicks rows by
        // the same format.
        assertTrue(Start.texts(list).toString(), Start.texts(list).contains("Hub\nMAC: " + hub.toUpperCase()));
        // Toolbar actions carry their ActionType as the view tag, which is how they are found here
        // and in the other tests.
        list.getWindow().getDecorView().findViewWithTag(Toolbar.ActionType.ADD).performClick();
        Activity models = Start.next(list, 2);
        assertTrue(models instanceof SelectHubModelActivity);
        assertTrue(Start.texts(models).containsAll(List.of("YSH 2.0", "YSH 2.1", "YSH 3.0", "YSH USB", "YSH Mouse")));
    }

    @Test
    public void hubAddedOverItsAccessPointIsBoundRenamedAndOpened() {
        Activity add = chooseModel(R.id.hub_model_20_layout);
        assertTrue(add instanceof AddHubActivity);
        // no location permission yet: the screen says why and asks for it; the user allows it
        assertTrue(dialogs().contains(add.getString(R.string.add_hub_grant_location_permission)));
        // Robolectric records the permission request instead of showing the system dialog; the
        // test reads it, checks that fine location is among the permissions, and sees that the
        // request intent was started.
        ShadowActivity.PermissionsRequest request = shadowOf(add).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(ACCESS_FINE_LOCATION));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // The grant is stored in the shadow application before the callback runs, so any
        // permission check the screen makes from it succeeds.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        add.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once location is allowed, the screen can show the phone's current SSID through the
        // wifi_name string.
        assertEquals(add.getString(R.string.wifi_name, "Home"), text(add, R.id.add_hub_wifi_name_textview));
        ((EditText) add.findViewById(R.id.add_hub_wifi_password_edittext)).setText("home-pass");
        add.findViewById(R.id.add_hub_start_button).performClick();
        // Step two is where the screen waits for the user to join the hub's own network.
        assertEquals(View.VISIBLE, add.findViewById(R.id.add_hub_step2_layout).getVisibility());

        // the user joins the hub's access point in the system settings and comes back
        HubStandIn.setApDevice(newHub, HUB);
        wifi("Connector-" + newHub.substring(6));
        // Pause then resume stands for the user coming back from system settings, and the screen
        // is expected to notice the new SSID then.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(add);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(add);
        Activity edit = Start.next(add, 20);
        assertTrue(dialogs().toString(), edit instanceof EditHubActivity);
        assertTrue(Start.texts(edit).contains(newAlias));
        // The hub received the network the phone was on before, "Home", with the password typed on
        // step one.
        assertEquals(Map.of("ssid", "Home", "password", "home-pass"), HubStandIn.getProvisioning(newHub).get("WIFI"));
        // The cloud holds the new hub under the alias the app generated.
        assertEquals(newAlias, cloud(newHub).getDeviceAlias());
        assertTrue(Start.texts(hubList()).contains(newAlias + "\nMAC: " + newHub.toUpperCase()));
    }

    @Test
    public void ethernetHubFoundOnTheLanIsAddedAndOpened() {
        // Permissions granted up front, so this screen shows no request.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The access-point device is set before the screen starts, since the LAN search finds it
        // from there.
        HubStandIn.setApDevice(newHub, HUB);
        Activity add = chooseModel(R.id.hub_model_21_layout);
        assertTrue(add instanceof AddEthernetHubActivity);
        add.findViewById(R.id.add_hub_start_button).performClick();
        Activity edit = Start.next(add, 20);
        assertTrue(dialogs().toString(), edit instanceof EditHubActivity);
        assertTrue(Start.texts(edit).contains(newAlias));
        // The hub was configured with a CONFIG_REQ message rather than the Wi-Fi messages of the
        // other routes.
        assertEquals("CONFIG_REQ", HubStandIn.getProvisioning(newHub).get("msgType"));
        assertEquals(newAlias, cloud(newHub).getDeviceAlias());
    }

    @Test
    public void hubReportingAMalformedMacIsNotAdded() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Still twelve characters, but with "zz" in two places that are not hex; for seq 1 this
        // gives c0ffee00zz01.
        String bad = "c0ffee00zz" + String.format("%02x", seq);
        HubStandIn.setApDevice(bad, HUB);
        Activity add = chooseModel(R.id.hub_model_21_layout);
        add.findViewById(R.id.add_hub_start_button).performClick();
        // Up to 40 s for the screen to give up and finish.
        await(add::isFinishing, 40);
        assertTrue(dialogs().contains(add.getString(R.string.hub_unverified)));
        // Only the hub bound in the Before method remains.
        assertEquals(1, AdapterSDK.getInstance().getHostList().size());
    }

    @Test
    public void bluetoothHubIsFoundConfiguredOverGattAndAdded() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        Activity scan = chooseModel(R.id.hub_model_30_layout);
        assertTrue(scan instanceof ScanBlutoothForHubActivity);
        // the app switches Bluetooth on and scans; the hub and a headset advertise
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Waits until the app has a scanner with at least one callback registered, that is, until
        // its scan has started.
        await(() -> adapter.getBluetoothLeScanner() != null && !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Two advertisers are reported; only one may reach the list, which the count of 1 below
        // checks.
        shadowOf(device).setName("Conn_1A2B_7006");
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset_A_1");
        // Iterates over a copy, so the loop is unaffected if a callback changes the scanner's set
        // of callbacks.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, new ScanResult(device, null, -50, 0));
            callback.onScanResult(1, new ScanResult(headset, null, -40, 0));
        }
        idle(300);
        ListView found = scan.findViewById(R.id.hub_scan_results_list);
        assertEquals(1, found.getAdapter().getCount());
        // The row view comes straight from the list's adapter and is clicked there.
        found.getAdapter().getView(0, null, found).performClick();
        Activity add = Start.next(scan, 2);
        assertTrue(add instanceof AddBlutoothHubActivity);

        // the hub's GATT: one service, one characteristic (write + notify) with its notification descriptor
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service is made discoverable before the connection is reported, so the app's
        // discovery finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle(300);
        assertEquals(View.VISIBLE, add.findViewById(R.id.select_pair_mode_layout).getVisibility());

        // the radio keeps each piece the app writes
        BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The wrapper collects each written piece, checks it fits 20 bytes, and forwards the write
        // to the app so it carries on with the next piece.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] piece = shadowOf(g).getLatestWrittenBytes();
                assertTrue(piece.length <= 20);
                written.write(piece, 0, piece.length);
                appCallback.onCharacteristicWrite(g, c, status);
            }
        });
        add.findViewById(R.id.pair_mode_bt_layout).performClick();
        // On this screen the bare SSID is shown, not the wifi_name text of the access-point
        // screen.
        assertEquals("Home", text(add, R.id.add_hub_wifi_name_textview));
        ((EditText) add.findViewById(R.id.add_hub_wifi_password_edittext)).setText("home-pass");
        add.findViewById(R.id.add_hub_start_button).performClick();
        // The request is complete once the last byte written is a newline.
        await(() -> written.size() > 0 && written.toByteArray()[written.size() - 1] == '\n', 5);

        // the hub takes the request as over its access point and answers by notifications ending with '\n'
        HubStandIn.setApDevice(newHub, HUB);
        // The trailing newline is cut off before the bytes go to HubStandIn, and a newline is
        // appended to the answer it returns.
        byte[] answer = hubAnswer(Arrays.copyOf(written.toByteArray(), written.size() - 1));
        answer = Arrays.copyOf(answer, answer.length + 1);
        answer[answer.length - 1] = '\n';
        // The answer goes back in 20-byte notifications: a 45-byte answer is sent as bytes 0–20,
        // 20–40 and 40–45.
        for (int i = 0; i < answer.length; i += 20) {
            appCallback.onCharacteristicChanged(gatt, characteristic, Arrays.copyOfRange(answer, i, Math.min(i + 20, answer.length)));
        }
        Activity edit = Start.next(add, 20);
        assertTrue(dialogs().toString(), edit instanceof EditHubActivity);
        assertTrue(Start.texts(edit).contains(newAlias));
        Map<String, Object> request = HubStandIn.getProvisioning(newHub);
        assertEquals(Map.of("ssid", "Home", "password", "home-pass"), request.get("WIFI"));
        assertEquals(1L, request.get("netMode"));
    }

    @Test
    public void bluetoothScanWithLocationOffClosesAndTheModelsScreenSaysWhy() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        // With both providers off, location counts as off even though the permissions are granted.
        LocationManager location = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Model 0 stops at the models screen, so this test can click the Bluetooth model itself
        // and keep hold of both screens.
        Activity models = chooseModel(0);
        models.findViewById(R.id.hub_model_30_layout).performClick();
        Activity scan = Start.next(models, 2);
        await(scan::isFinishing, 5);
        // Robolectric does not deliver a finished activity's result to its caller, so the scan's
        // result code is passed to the models screen here.
        shadowOf(models).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), null);
        assertTrue(dialogs().contains(models.getString(R.string.turn_on_location)));
    }

    @Test
    public void hubIsCheckedForFirmwareRenamedAndDeleted() {
        Activity edit = openHub("Hub");
        edit.findViewById(R.id.edit_hub_firmware_layout).performClick();
        // Up to date, because the firmware the cloud offers equals the version the hub reports.
        await(() -> dialogs().contains(edit.getString(R.string.firmware_is_uptodate)), 10);

        // Queued before the click: the name dialog will get OK with "attic hub" typed in.
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return, "attic hub"));
        edit.findViewById(R.id.edit_hub_name_layout).performClick();
        // The name is shown upper-cased, and the same upper-case form reaches the cloud on save.
        assertEquals("ATTIC HUB", text(edit, R.id.edit_hub_name_textview));
        edit.getWindow().getDecorView().findViewWithTag(Toolbar.ActionType.SAVE).performClick();
        await(edit::isFinishing, 10);
        assertEquals("ATTIC HUB", cloud(hub).getDeviceAlias());

        Activity renamed = openHub("ATTIC HUB");
        // The delete confirmation will be answered with yes.
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return_yn, null));
        renamed.getWindow().getDecorView().findViewWithTag(Toolbar.ActionType.DELETE).performClick();
        await(renamed::isFinishing, 10);
        // Deleting removes the hub from HubStandIn and from the SDK's list of hosts.
        assertEquals(null, HubStandIn.getDevice(hub));
        assertTrue(AdapterSDK.getInstance().getHostList().isEmpty());
    }

    @Test
    public void hubWifiIsChangedOverItsAccessPoint() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Activity edit = openHub("Hub");
        edit.findViewById(R.id.edit_hub_wifi_layout).performClick();
        Activity add = Start.next(edit, 2);
        assertTrue(add instanceof AddHubActivity);
        // AddHubActivity serves here in its change-Wi-Fi form, marked by its own title.
        assertTrue(Start.texts(add).contains(add.getString(R.string.change_hub_wifi_title)));
        ((EditText) add.findViewById(R.id.add_hub_wifi_password_edittext)).setText("new-pass");
        add.findViewById(R.id.add_hub_start_button).performClick();

        // This time the existing hub is the one reached over its access point, so the new settings
        // go to it.
        HubStandIn.setApDevice(hub, HUB);
        wifi("Connector-" + hub.substring(6));
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(add);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(add);
        await(add::isFinishing, 20);
        assertTrue(dialogs().toString(), dialogs().contains(add.getString(R.string.hub_wifi_has_been_changed)));
        Map<String, Object> request = HubStandIn.getProvisioning(hub);
        // A change of network arrives as WIFI_SET, and the cloud record shows the new SSID
        // afterwards.
        assertEquals("WIFI_SET", request.get("msgType"));
        assertEquals(Map.of("ssid", "Home", "password", "new-pass"), request.get("WIFI"));
        assertEquals("Home", cloud(hub).getSsid());
    }

    @Test
    public void firmwareReminderAtStartOpensTheHubWhichInstallsTheUpdate() {
        // The cloud now offers a newer firmware than the hub runs; logOut sets it back to 1.0.0.
        CloudStandIn.setFirmware(HUB, "1.1.0");
        // the app is closed and started again, signed in: a new process, which Robolectric's kept statics are not
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
        // With the last-check time cleared, the reminder is due as soon as the app starts.
        ReflectionHelpers.setStaticField(HubUpdateState.class, "lastCheckTimestamp", 0L);
        // The two answers are queued in the order the dialogs appear.
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return_yn, null)); // the reminder: check it now
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return_yn, null)); // the hub's offer: update now
        Activity start = Start.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 10);
        assertTrue(start instanceof MainActivity);
        // Up to 15 s for the check, the reminder and the hub screen to follow one another.
        Activity edit = Start.next(start, 15);
        assertTrue(dialogs().toString(), edit instanceof EditHubActivity);
        assertTrue(dialogs().contains(start.getString(R.string.firmware_available_info)));
        // The settings tab shows the warning badge while an update is pending.
        assertEquals(View.VISIBLE, start.findViewById(R.id.setting_warning_badge).getVisibility());
        await(() -> dialogs().contains(edit.getString(R.string.firmware_updated, "1.1.0")), 10);
        assertEquals("1.1.0", cloud(hub).getFwVersion());
        // After the install no hub counts as having an update left.
        assertFalse(HubUpdateState.isAnyUpdateAvailable());
    }

    /** Sets the Wi-Fi network the phone is on. */
    private void wifi(String ssid) {
        // Both the Wi-Fi info and a connected Wi-Fi active network are set, so the SSID and the
        // connection state agree.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /** Settings, Hubs: the hub list. */
    private Activity hubList() {
        main.findViewById(R.id.menu_item_settings).performClick();
        // Lets the settings tab commit before its hubs entry is clicked.
        idle(300);
        main.findViewById(R.id.settings_hubs).performClick();
        Activity list = Start.next(main, 2);
        idle(300);
        return list;
    }

    /** The hub list's add action and the model screen; a model (a layout id, 0: none) is picked. */
    private Activity chooseModel(int model) {
        Activity list = hubList();
        list.getWindow().getDecorView().findViewWithTag(Toolbar.ActionType.ADD).performClick();
        Activity models = Start.next(list, 2);
        // 0 returns the models screen without picking a model.
        if (model == 0) {
            return models;
        }
        models.findViewById(model).performClick();
        return Start.next(models, 2);
    }

    private Activity openHub(String alias) {
        Activity list = hubList();
        // Always uses this test's hub MAC, so it opens only the hub bound in the Before method,
        // under whatever alias it has now.
        click(list, alias + "\nMAC: " + hub.toUpperCase());
        Activity edit = Start.next(list, 2);
        assertTrue(edit instanceof EditHubActivity);
        return edit;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The messages of the app's dialogs shown in this test. */
    private static List<String> dialogs() {
        List<String> texts = new ArrayList<>();
        // Dialogs without a tv_content view are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View content = dialog.findViewById(R.id.tv_content);
            if (content instanceof TextView) {
                texts.add(((TextView) content).getText().toString());
            }
        }
        return texts;
    }

    /** The device as the cloud stand-in reports it to the app. */
    private static Device cloud(String mac) {
        AtomicReference<Device> device = new AtomicReference<>();
        // Asks the cloud through the SDK and waits up to 10 s for the answer.
        ID3Sdk.getInstance().doRequestGetDeviceInfo(mac, HUB).success(device::set).subscribe();
        await(() -> device.get() != null, 10);
        return device.get();
    }

    /** The hub (its stand-in) given a request over its radio link: its answer. */
    private static byte[] hubAnswer(byte[] request) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // With a 5 s timeout, a missing reply makes receive throw instead of blocking the
            // test.
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), HubStandIn.AP_PORT));
            // Replies longer than 2048 bytes are cut to the buffer size.
            DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
            socket.receive(reply);
            // Trimmed to the bytes actually received.
            return Arrays.copyOf(reply.getData(), reply.getLength());
        }
    }
}
