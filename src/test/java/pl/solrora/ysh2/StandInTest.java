package pl.solrora.ysh2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solmeno.id3.sdk.ID3Sdk;
import com.solmeno.id3.sdk.SDKListener;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.service.ApiObservable;

import java.lang.reflect.Proxy;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import pl.solrora.ysh2.device.DeviceActivity;
import pl.solrora.ysh2.signInUp.SignInActivity;
import pl.solrora.ysh2.signInUp.SignUpActivity;
import standin.CloudStandIn;
import standin.HubStandIn;
import standin.MqttStandIn;

/**
 * The app against the cloud stand-in (REST, MQTT pushes, hub), each test from the launcher. The app's DialogHelper
 * waits in a nested Looper.loop(), which the paused looper cannot leave: BlockingDialogs stands in for that loop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BlockingDialogs.Plain.class)
public class StandInTest {

    private String signedIn;

    @Before
    public void setUp() {
        startCloud();
    }

    /** Starts the cloud stand-in, binds the SDK's MQTT service on this test's Application and sets up the keystore. */
    static void startCloud() {
        CloudStandIn.start();
        bindMqttService(RuntimeEnvironment.getApplication());
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AccountTest.AndroidKeyStore());
    }

    @After
    public void tearDown() {
        if (signedIn != null) {
            stopCloudAndSignOut(signedIn);
        } else {
            CloudStandIn.stop();
        }
    }

    @Test
    public void userSignedUpInTheAppSignsInAndSeesHerLocation() {
        String email = "ala@example.pl";
        Activity signIn = Start.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 10);
        assertTrue(signIn instanceof SignInActivity);
        signIn.findViewById(R.id.tv_signUp).performClick();
        Activity signUp = Start.next(signIn, 5);
        assertTrue(signUp instanceof SignUpActivity);
        type(signUp, R.id.et_email, email);
        type(signUp, R.id.et_password, "secret12");
        type(signUp, R.id.et_confirm_pw, "secret12");
        signUp.findViewById(R.id.bt_signUp).performClick();
        waitFor(() -> signUp.getString(R.string.registration_successfull).equals(dialogText()), 10);
        assertTrue(signUp.isFinishing());

        // a hub bound earlier, with three devices in a room
        Map<String, Integer> devices = new LinkedHashMap<>();
        devices.put("Terrace shutter", 6);
        devices.put("Curtain", 12);
        devices.put("Lamp", 13);
        List<String> macs = CloudStandIn.addHubWithDevices(email, "a0b1c2d3e4f5", "Living room", devices);

        Activity main = signIn(signIn, email, "secret12");
        waitFor(() -> AdapterSDK.getInstance().getDeviceList().size() == 3, 20);
        assertEquals(1, AdapterSDK.getInstance().getLocationList().size());
        assertEquals("Living room", AdapterSDK.getInstance().getRoomList().get(0).getName());
        assertEquals(1, AdapterSDK.getInstance().getHostList().size());
        for (int i = 0; i < macs.size(); i++) {
            Device device = AdapterSDK.getInstance().getDevice(macs.get(i));
            assertEquals(new ArrayList<>(devices.keySet()).get(i), device.getDeviceAlias());
            assertEquals(devices.get(device.getDeviceAlias()), device.getCmd("type").getData());
        }
        waitFor(() -> Start.texts(main).containsAll(devices.keySet()) && Start.texts(main).contains("Living room"), 10);
        assertNull(dialogText()); // no error since
    }

    @Test
    public void commandChangesTheDeviceAndItsPushedStateReachesTheApp() {
        String email = "olek@example.pl";
        assertEquals(Boolean.TRUE, await(AdapterSDK.getInstance().registerUser(email, "secret34")));
        Map<String, Integer> devices = new LinkedHashMap<>();
        devices.put("Kitchen shutter", 6);
        String shutterMac = CloudStandIn.addHubWithDevices(email, "0a1b2c3d4e5f", "Kitchen", devices).get(0);

        Activity signIn = Start.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 10);
        signIn(signIn, email, "secret34");
        waitFor(() -> AdapterSDK.getInstance().getDevice(shutterMac) != null
                && MqttStandIn.isConnected(ID3Sdk.getInstance().getAccessToken()), 20);
        Device shutter = AdapterSDK.getInstance().getDevice(shutterMac);
        assertEquals(0, shutter.getCurrentPosition());

        // as DeviceActivity's control views do
        assertEquals(Boolean.TRUE, await(AdapterSDK.getInstance().deviceExecute(shutter, "targetPosition", 40)));
        assertEquals(40L, CloudStandIn.device(shutterMac).get("targetPosition"));
        assertEquals(40L, CloudStandIn.device(shutterMac).get("currentPosition"));
        // the new state reaches the app with the cloud's P013 push (the hub, having no LAN key of this session, refuses
        // the SDK's LAN write); MQManager merges the whole push, its mac too, into the device's data
        waitFor(() -> AdapterSDK.getInstance().getDevice(shutterMac).getCurrentPosition() == 40, 10);
        assertEquals(40, AdapterSDK.getInstance().getDevice(shutterMac).getTargetPosition());
        assertEquals(shutterMac, AdapterSDK.getInstance().getDevice(shutterMac).getCmd("mac").getData());
        assertTrue(AdapterSDK.getInstance().getDeviceList().contains(shutter));
        assertNull(dialogText());
    }

    @Test
    public void homeOfOnlyGatesListsThemWithoutGroupButtonsAndEachWorks() {
        String email = "brama@example.pl";
        String garage = HomeControlTest.register(email, "1a2b3c4d5e6f", null, Map.of("Garage door", 17)).get(0);
        String gate = CloudStandIn.addHubWithDevices(email, "2a2b3c4d5e6f", "Drive", Map.of("Gate", 22)).get(0);
        Map<String, Object> oneWay = CloudStandIn.device(garage);
        oneWay.put("wirelessMode", 0);
        HubStandIn.putDevice(garage, CloudStandIn.CHILD_TYPE, oneWay);
        MainActivity main = HomeControlTest.signIn(email);
        signedIn = email;
        HomeControlTest.await(() -> Start.texts(main).containsAll(List.of("Garage door", "Gate", "Drive")), 10);
        String[] names = {"Garage door", "Gate"};
        for (int i = 0; i < names.length; i++) { // the whole home, then the room that holds only the gate
            if (i == 1) {
                HomeControlTest.click(main, "Drive");
                assertEquals("Drive", ((TextView) main.findViewById(R.id.room_name_textview)).getText().toString());
            }
            for (int group : new int[]{R.id.control_type_updown, R.id.control_type_openclose, R.id.control_type_onoff}) {
                assertEquals(View.GONE, main.findViewById(group).getVisibility());
            }
            HomeControlTest.click(main, names[i]);
            Activity device = Start.next(main, 5);
            assertTrue(device instanceof DeviceActivity);
            HomeControlTest.idle(1000);
            device.findViewById(R.id.bt_toggle).performClick();
            String mac = i == 0 ? garage : gate;
            HomeControlTest.await(() -> CloudStandIn.device(mac).get("operation") != null, 10);
            device.finish();
        }
    }

    /** From the sign-in screen: types the credentials, taps sign in and returns the main screen. */
    private Activity signIn(Activity signIn, String email, String password) {
        type(signIn, R.id.et_email, email);
        type(signIn, R.id.et_password, password);
        signIn.findViewById(R.id.bt_signIn).performClick();
        Activity main = Start.next(signIn, 20);
        assertTrue(String.valueOf(dialogText()), main instanceof MainActivity);
        signedIn = email;
        return main;
    }

    /**
     * Stops the stand-in, then logs out as the app does once MQManager has heard that its MQTT connection is lost (it
     * then starts a reconnect cycle, which the log out stops). A log out while connected makes Paho's MqttService
     * (1.1.1) drop the client's handle, and MQManager's next connect of its MqttAndroidClient then fails in Paho's
     * thread ("Invalid ClientHandle"); a reconnect cycle left running would connect with the next test's cloud as
     * nobody.
     */
    static void stopCloudAndSignOut(String email) {
        AtomicBoolean lost = new AtomicBoolean(!ID3Sdk.getInstance().isMqttConnected());
        AdapterSDK.getInstance().setListener((SDKListener) Proxy.newProxyInstance(SDKListener.class.getClassLoader(),
                new Class<?>[]{SDKListener.class}, (proxy, method, args) -> {
                    if ("didMqConnectionStateChanged".equals(method.getName()) && Boolean.FALSE.equals(args[0])) {
                        lost.set(true);
                    }
                    return null;
                }));
        CloudStandIn.stop();
        waitFor(() -> lost.get() || !ID3Sdk.getInstance().isMqttConnected(), 10); // screens made later take the listener over
        AdapterSDK.getInstance().userLogout(email).subscribe();
    }

    /**
     * The host's part of Paho's MqttAndroidClient: Robolectric binds no service by itself, so the intent the client
     * binds with is given a created MqttService's binder; the SDK's client is then built on this test's Application.
     */
    static void bindMqttService(Application application) {
        Intent intent = new Intent().setClassName(application, MqttService.class.getName());
        MqttService service = Robolectric.buildService(MqttService.class, intent).create().get();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, MqttService.class), service.onBind(intent));
        // the SDK builds its MQTT client once a process, on the first test's Application: built again on this one
        Object mq = ReflectionHelpers.callStaticMethod(StandInTest.class.getClassLoader(), "com.solmeno.id3.sdk.MQManager", "getInstance");
        ReflectionHelpers.setField(mq, "mqttAndroidClient", null);
        ReflectionHelpers.setField(mq, "isConnecting", false);
        ReflectionHelpers.setField(mq, "isReconnecting", false);
        ReflectionHelpers.callInstanceMethod(mq, "init", ReflectionHelpers.ClassParameter.from(Application.class, application));
    }

    /** The text of the latest dialog of the app's DialogHelper while it shows, or null. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tv_content);
        return content == null ? null : content.getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @SuppressWarnings("unchecked")
    private static <T> T await(ApiObservable<T> observable) {
        AtomicReference<Object> result = new AtomicReference<>();
        observable.success(result::set).error(result::set).subscribe();
        waitFor(() -> result.get() != null, 10);
        return (T) result.get();
    }

    /** Runs the main looper, its clock in step with real time in which the network answers, until the condition holds. */
    private static void waitFor(BooleanSupplier condition, int seconds) {
        for (int i = 0; i < seconds * 50 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out; dialog: " + dialogText(), condition.getAsBoolean());
    }
}
