package pl.solrora.ysh2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.service.ApiObservable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import pl.solrora.ysh2.scene.SceneCmd;
import pl.solrora.ysh2.widget.RemoteControlAppWidget;
import pl.solrora.ysh2.widget.RemoteControlAppWidgetConfigureActivity;
import pl.solrora.ysh2.widget.WidgetPrefs;
import standin.CloudStandIn;

/**
 * The home-screen widget: placed by the widget host, configured for a device, a room or a scene of the signed-in
 * account, then tapped; the command reaches the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final String EMAIL = "iga@example.pl";
    private final AdapterSDK sdk = AdapterSDK.getInstance();
    private ShadowAppWidgetManager host;
    /**
     * MAC of the first device on each hub, filled by setUp; the awning is also the target of the
     * NIGHT scene.
     */
    private String blind;
    private String awning;
    private Scene scene;

    @Before
    public void setUp() {
        StandInTest.startCloud();
        await(sdk.registerUser(EMAIL, "secret12"));
        // Only this hub is given the room KITCHEN, so the room widget can reach the blind but not
        // the awning.
        blind = CloudStandIn.addHubWithDevices(EMAIL, "b1d0000000aa", "KITCHEN", Map.of("Blind", 1)).get(0);
        awning = CloudStandIn.addHubWithDevices(EMAIL, "b1d0000000bb", null, Map.of("Awning", 8)).get(0);
        host = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // next pumps the welcome screen for up to 10 s and returns the sign-in screen it starts,
        // or null if none starts.
        Activity signIn = Start.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 10);
        ((TextView) signIn.findViewById(R.id.et_email)).setText(EMAIL);
        ((TextView) signIn.findViewById(R.id.et_password)).setText("secret12");
        signIn.findViewById(R.id.bt_signIn).performClick();
        assertTrue(Start.next(signIn, 10) instanceof MainActivity);
        // The scene below refers to the awning, so the app must know that device before the scene
        // is added.
        waitFor(() -> sdk.getDevice(awning) != null);
        Scene night = new Scene();
        night.setSceneName("NIGHT");
        SceneCmd down = new SceneCmd();
        down.setDeviceMac(awning);
        down.setDeviceType(CloudStandIn.CHILD_TYPE);
        down.setOperation(0);
        night.setRules(new ArrayList<>(List.of(down)));
        scene = await(sdk.addScene(night));
    }

    @After
    public void tearDown() {
        // The logout is only subscribed here; the next line waits until the SDK reports no
        // signed-in user.
        sdk.userLogout(EMAIL).subscribe();
        waitFor(() -> !sdk.isUserLogged());
        CloudStandIn.stop();
    }

    @Test
    public void widgetsForADeviceARoomAndASceneSendTheirCommands() {
        int device = configure(R.id.remotecontrol_appwidget_device_radiobutton, R.id.remotecontrol_appwidget_device_select_list, "Blind");
        assertEquals("Blind", ((TextView) host.getViewFor(device).findViewById(R.id.rcaw_device_name_textview)).getText().toString());
        tap(device, R.id.rcaw_device_control_down_button);
        waitFor(() -> Long.valueOf(0).equals(CloudStandIn.device(blind).get("operation")));

        int room = configure(R.id.remotecontrol_appwidget_group_radiobutton, R.id.remotecontrol_appwidget_group_select_list, "KITCHEN");
        // Up moves the blind from 0 to 1, so this wait proves that the room command reached the
        // blind.
        tap(room, R.id.rcaw_device_control_up_button);
        waitFor(() -> Long.valueOf(1).equals(CloudStandIn.device(blind).get("operation")));

        int night = configure(R.id.remotecontrol_appwidget_scenario_radiobutton, R.id.remotecontrol_appwidget_scenario_select_list, "NIGHT");
        // A scene widget stores the scene's code as its object id.
        assertEquals(scene.getSceneCode(), WidgetPrefs.getObjectId(WidgetPrefs.loadWidgetObject(RuntimeEnvironment.getApplication(), night)));
        tap(night, R.id.rcaw_scenario_run_button);
        waitFor(() -> Long.valueOf(0).equals(CloudStandIn.device(awning).get("operation")));
    }

    @Test
    public void aSecondWidgetForTheSameSceneIsRefused() {
        configure(R.id.remotecontrol_appwidget_scenario_radiobutton, R.id.remotecontrol_appwidget_scenario_select_list, "NIGHT");
        // The second placement gets a fresh widget id but picks the same scene.
        Activity again = configureScreen(host.createWidget(RemoteControlAppWidget.class, R.layout.remote_control_app_widget));
        pick(again, R.id.remotecontrol_appwidget_scenario_radiobutton, R.id.remotecontrol_appwidget_scenario_select_list, "NIGHT");
        // The refusal shows the already-exists text and cancels the configuration result.
        assertEquals(again.getString(R.string.remotecontrol_widget_already_exists), text(again));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    /** Places a widget, configures it on its configuration screen and returns its id. */
    private int configure(int type, int list, String name) {
        int id = host.createWidget(RemoteControlAppWidget.class, R.layout.remote_control_app_widget);
        Activity screen = configureScreen(id);
        pick(screen, type, list, name);
        // A successful configuration shows the resize text followed by a newline and sets
        // RESULT_OK.
        assertEquals(screen.getString(R.string.remotecontrol_widget_created_resize) + "\n", text(screen));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return id;
    }

    private static Activity configureScreen(int id) {
        return Robolectric.buildActivity(RemoteControlAppWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    private static void pick(Activity screen, int type, int listId, String name) {
        screen.findViewById(type).performClick();
        ListView list = screen.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds a new row for each position, so its name can be
            // read without the list being laid out.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.device_group_view_name_textview)).getText().toString())) {
                // Clicks the row with the position as both index and id, as a user tap would.
                list.performItemClick(row, i, i);
                return;
            }
        }
        // Reached only when no row carries the name, so the test fails instead of configuring
        // nothing.
        throw new AssertionError(name + " not listed");
    }

    private static String text(Activity screen) {
        return ((TextView) screen.findViewById(R.id.rcaw_info_textview)).getText().toString();
    }

    /** Taps a button of the widget on the home screen: its broadcast reaches RemoteControlAppWidget. */
    private void tap(int widget, int button) {
        host.getViewFor(widget).findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static <T> T await(ApiObservable<T> observable) {
        AtomicReference<Object> result = new AtomicReference<>();
        // Either callback stores its argument, so an error also ends the wait, and the unchecked
        // cast returns whatever arrived.
        observable.success(result::set).error(result::set).subscribe();
        waitFor(() -> result.get() != null);
        return (T) result.get();
    }

    /** Runs the main looper, its clock in step with real time in which the network answers, until the condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 20 ms give the 10 s limit; moving the looper clock 20 ms and then sleeping
        // 20 ms keeps it level with real time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Checks once more after the loop, so a condition that never holds fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }
}
