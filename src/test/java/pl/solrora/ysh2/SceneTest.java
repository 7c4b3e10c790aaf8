/*
 * Drives the scene screens from WelcomeActivity through the sign-in screen. CloudStandIn is
 * started again for each test, and checks go against it, HubStandIn and MqttStandIn. Each test
 * registers an account whose hub holds a shutter and an awning, the awning marked one-way. It then
 * reads cloud scenes, device states, timers and WorkManager work by tag. The app's dialogs hold
 * the main thread in a nested loop, so answer() is called before the click that opens one and ends
 * it from a background thread. waitFor() moves the main looper clock forward in step with real
 * sleeps. mainScreen holds the main activity's controller so that back() and openScene() can
 * return to it.
 */
package pl.solrora.ysh2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solmeno.id3.sdk.ID3Sdk;
import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.data.Timer;
import com.solmeno.id3.sdk.service.ApiObservable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import pl.solrora.ysh2.home.ScenesFragment;
import pl.solrora.ysh2.scene.EditSceneActivity;
import pl.solrora.ysh2.scene.SceneCmd;
import pl.solrora.ysh2.scene.SceneStopperStorage;
import pl.solrora.ysh2.scene.SetStopperActivity;
import pl.solrora.ysh2.utils.Cache;
import pl.solrora.ysh2.utils.CustomCloudSyncWorker;
import pl.solrora.ysh2.utils.Toolbar;
import standin.CloudStandIn;
import standin.HubStandIn;
import standin.MqttStandIn;

/** Scene jobs, each from the launcher against the cloud stand-in: a hub with a shutter (bidirectional) and a one-way awning. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /**
     * Counter across tests; it makes each email and hub MAC distinct.
     */
    private static int users;
    private final AdapterSDK sdk = AdapterSDK.getInstance();
    private String email;
    private String shutter;
    private String awning;
    /**
     * Set by launch(); back() and openScene() need launch() to have run first.
     */
    private ActivityController<MainActivity> mainScreen;

    @Before
    public void setUp() {
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true); // see answer()
        // Started here and stopped in tearDown, so every test gets an empty cloud.
        CloudStandIn.start();
        StandInTest.bindMqttService(RuntimeEnvironment.getApplication());
        // each test is a new process: the app's Application sets WorkManager going again on its first use
        WorkManagerImpl.setDelegate(null);
        // Both the delegate and the default instance are cleared, so WorkManager.getInstance
        // builds on this test's Application.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // Pre-incremented: user 1 gets the hub MAC ending 01, from %02x.
        email = "scenes" + ++users + "@example.pl";
        await(sdk.registerUser(email, "secret12"));
        Map<String, Integer> devices = new LinkedHashMap<>();
        devices.put("Shutter", 6);
        devices.put("Awning", 8);
        // A null room puts the devices in no area.
        List<String> macs = CloudStandIn.addHubWithDevices(email, String.format("a1b2c3d4e5%02x", users), null, devices);
        shutter = macs.get(0);
        awning = macs.get(1);
        HubStandIn.putDevice(awning, CloudStandIn.CHILD_TYPE, Map.of("type", 8, "wirelessMode", 0)); // one-way
    }

    @After
    public void tearDown() {
        sdk.userLogout(email).subscribe();
        // The logout finishes before the cloud stops.
        waitFor(() -> !sdk.isUserLogged());
        CloudStandIn.stop();
    }

    @Test
    public void sceneRunsFromTheListAndItsStopButtonStopsIt() throws Exception {
        Activity main = launch();
        Scene scene = addScene("EVENING");
        View row = sceneRow(main, "EVENING");
        row.findViewById(R.id.item_extra).performClick();
        // Running the scene moves the shutter's reported position to 100, while the awning's
        // operation becomes the 0 that addScene set in the rules.
        waitFor(() -> state(shutter, "currentPosition") == 100);
        assertEquals(0, state(awning, "operation"));
        row.findViewById(R.id.item_extra).performClick(); // now the stop button
        waitFor(() -> state(shutter, "operation") == 2 && state(awning, "operation") == 2); // one command each

        // a long press runs it without the stopper, a tap with it
        SceneStopperStorage.setStopper(scene.getSceneCode(), 5);
        row.findViewById(R.id.item_extra).performLongClick();
        waitFor(() -> state(awning, "operation") == 0);
        // No work is tagged with the scene code, so the long press left the stopper out.
        assertEquals(0, work(scene.getSceneCode()).size());
        // Moves the main clock six seconds, past the five-second stopper, before the tap.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        row.findViewById(R.id.item_extra).performClick();
        // The tap enqueues the stopper's work under the scene code tag.
        assertEquals(WorkInfo.State.ENQUEUED, work(scene.getSceneCode()).get(0).getState());
    }

    @Test
    public void sceneIsCreatedEditedAndDeleted() throws Exception {
        Activity main = launch();
        main.findViewById(R.id.menu_item_scenarios).performClick();
        scenesTab(main).getView().findViewById(R.id.fragment_scenes_add_item).performClick();
        Activity edit = Start.next(main, 2);
        answer(R.id.bt_OK_return, "morning");
        edit.findViewById(R.id.edit_scene_name_layout).performClick();
        // The typed morning is shown upper-cased.
        assertEquals("MORNING", ((TextView) edit.findViewById(R.id.tv_name)).getText().toString());

        edit.findViewById(R.id.edit_scene_devices_layout).performClick();
        Activity pick = Start.next(edit, 2);
        tap(pick, "Shutter");
        tap(pick, "Awning");
        toolbar(pick, Toolbar.ActionType.SAVE);
        // Robolectric does not pass the picker's result back by itself; receiveResult delivers it
        // to the edit screen's onActivityResult.
        shadowOf(edit).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        answer(R.id.list, "1"); // the shutter's second command: down
        tap(edit, "Shutter");
        assertTrue(Start.texts(edit).contains(edit.getString(R.string.command_short_DOWN)));
        toolbar(edit, Toolbar.ActionType.SAVE);
        // Saving finishes this screen and opens a new EditSceneActivity on the saved scene,
        // checked in the next line.
        Activity saved = Start.next(edit, 10);
        assertTrue(saved instanceof EditSceneActivity && edit.isFinishing());
        Scene created = cloudScenes().get(0);
        assertEquals("MORNING", created.getSceneName());
        assertEquals(2, created.getRules().size());
        assertEquals(0, operation(created, shutter));

        // Changes the shutter's stored operation from 0 to 1 once saved.
        saved.findViewById(R.id.scene_set_all_up_button).performClick();
        toolbar(saved, Toolbar.ActionType.SAVE);
        waitFor(saved::isFinishing);
        assertEquals(1, operation(cloudScenes().get(0), shutter));

        // Back on the main screen so its scene list is reloaded before the row is tapped.
        back();
        sceneRow(main, "MORNING").performClick();
        Activity opened = Start.next(main, 2);
        answer(R.id.bt_OK_return_yn, null);
        toolbar(opened, Toolbar.ActionType.DELETE);
        waitFor(opened::isFinishing);
        assertTrue(cloudScenes().isEmpty());
    }

    @Test
    public void sunsetTimerIsSetThenSwitchedOff() throws Exception {
        launch();
        addScene("NIGHT");
        Activity edit = openScene("NIGHT");
        edit.findViewById(R.id.edit_scene_timers_layout).performClick();
        Activity set = Start.next(edit, 2);
        AtomicReference<String> back = answer(R.id.tv_title, BACK); // the back key ends the choice as cancel
        set.findViewById(R.id.set_timer_type_layout).performClick();
        // Non-null once the answering thread has read the dialog's text, which shows that the
        // dialog appeared.
        assertNotNull(back.get());
        answer(R.id.list, "2"); // sunset
        set.findViewById(R.id.set_timer_type_layout).performClick();
        back = answer(R.id.tv_title, BACK);
        set.findViewById(R.id.set_timer_offset_layout).performClick();
        assertNotNull(back.get());
        answer(R.id.bt_OK_return, "15");
        set.findViewById(R.id.set_timer_offset_layout).performClick();
        set.findViewById(R.id.monday).performClick();
        AtomicReference<String> reminder = answer(R.id.bt_OK, null); // the location has no coordinates yet
        toolbar(set, Toolbar.ActionType.SAVE);
        waitFor(set::isFinishing);
        assertEquals(set.getString(R.string.set_location_reminder), reminder.get());
        Timer timer = await(ID3Sdk.getInstance().doRequestGetTimerList()).get(0);
        assertEquals("1", timer.getTime());
        assertEquals(15, timer.getTimeOffset());
        assertEquals("[2,3,4,5,6,7]", timer.getDays());

        Activity reopened = openScene("NIGHT");
        // The timer line starts with the sunset label, the offset as +15, then a line break.
        assertTrue(text(reopened, R.id.timer_textview).startsWith(edit.getString(R.string.timer_type_sunset) + " +15\n"));
        assertEquals(edit.getString(R.string.timer_on), text(reopened, R.id.timer_on_off_button));
        reopened.findViewById(R.id.timer_on_off_button).performClick();
        // Switching the timer off is a network round trip, so the test waits for the button's
        // text.
        waitFor(() -> edit.getString(R.string.timer_off).equals(text(reopened, R.id.timer_on_off_button)));
        assertEquals(0, await(ID3Sdk.getInstance().doRequestGetTimerList()).get(0).getTimerStatus());
    }

    @Test
    public void stopperIsSetForTheScene() throws Exception {
        launch();
        addScene("MOVIE");
        Activity edit = openScene("MOVIE");
        // The scene object the list passed to the edit screen; its code keys the stored stopper.
        Scene scene = (Scene) edit.getIntent().getSerializableExtra("scene");
        assertEquals(edit.getString(R.string.off), text(edit, R.id.scene_stopper_offset_textview));
        edit.findViewById(R.id.edit_scene_stopper_layout).performClick();
        Activity stopper = Start.next(edit, 2);
        assertTrue(stopper instanceof SetStopperActivity);
        answer(R.id.bt_OK_return, "2");
        stopper.findViewById(R.id.set_stopper_offset_layout).performClick();
        String seconds = "3 " + edit.getString(R.string.seconds); // raised to the least delay
        assertEquals(seconds, text(stopper, R.id.set_stopper_offset_textview));
        toolbar(stopper, Toolbar.ActionType.SAVE);
        assertTrue(stopper.isFinishing());
        AtomicReference<Object> stored = new AtomicReference<>();
        // Registers a listener and waits until onDataChange has stored a value.
        FirebaseDatabase.getInstance("https://app-database.firebasedatabase.example/").getReference("users")
                .child(sdk.getCurrentUser().getUserCode()).child("scene_stopper").child(scene.getSceneCode())
                .addValueEventListener(new ValueEventListener() {
                    public void onDataChange(DataSnapshot snapshot) {
                        stored.set(snapshot.getValue());
                    }

                    public void onCancelled(DatabaseError error) {
                    }
                });
        waitFor(() -> stored.get() != null);
        // The stopper is stored as a map whose seconds value is the string 3.
        assertEquals(Map.of("seconds", "3"), stored.get());
        // Reopening the scene reads the stopper back and shows the same text.
        assertEquals(seconds, text(openScene("MOVIE"), R.id.scene_stopper_offset_textview));
    }

    @Test
    public void stopperWorkerStopsTheSceneWhenItsTimeHasPassed() throws Exception {
        Activity main = launch();
        Scene scene = addScene("GARDEN");
        SceneStopperStorage.setStopper(scene.getSceneCode(), 4);
        // Taken from the main looper clock, which waitFor moves 20 ms a round, so the delay below
        // is counted in that clock.
        long run = SystemClock.uptimeMillis();
        sceneRow(main, "GARDEN").findViewById(R.id.item_extra).performClick();
        waitFor(() -> state(awning, "operation") == 0);
        assertEquals(WorkInfo.State.ENQUEUED, work(scene.getSceneCode()).get(0).getState());
        waitFor(() -> state(awning, "operation") == 2);
        long stoppedAfter = SystemClock.uptimeMillis() - run;
        // With a four-second stopper the stop must land between 4000 ms and 10000 ms after the
        // tap.
        assertTrue(String.valueOf(stoppedAfter), stoppedAfter >= 4000 && stoppedAfter < 10000);
        waitFor(() -> work(scene.getSceneCode()).get(0).getState() == WorkInfo.State.SUCCEEDED);
        assertEquals(0, state(shutter, "operation")); // bidirectional devices are left out
    }

    @Test
    public void stopperWorkFailsWhenItsSceneIsGone() {
        Activity main = launch();
        Scene scene = addScene("PARTY");
        SceneStopperStorage.setStopper(scene.getSceneCode(), 3);
        sceneRow(main, "PARTY").findViewById(R.id.item_extra).performClick();
        waitFor(() -> state(awning, "operation") == 0);
        // The scene is deleted before its three-second stopper runs.
        await(sdk.deleteScene(scene));
        // The stopper work then ends FAILED, and the awning keeps operation 0.
        waitFor(() -> work(scene.getSceneCode()).get(0).getState() == WorkInfo.State.FAILED);
        assertEquals(0, state(awning, "operation"));
    }

    @Test
    public void savedTimerIsSyncedByTheWorker() throws Exception {
        launch();
        addScene("WORK");
        Activity edit = openScene("WORK");
        edit.findViewById(R.id.edit_scene_timers_layout).performClick();
        Activity set = Start.next(edit, 2);
        // Saved with the screen's initial values.
        toolbar(set, Toolbar.ActionType.SAVE); // 00:00 every day
        waitFor(set::isFinishing);
        String code = await(ID3Sdk.getInstance().doRequestGetTimerList()).get(0).getTimerCode();
        // Waits until the sync worker has stored the user's timers in CloudStandIn.
        waitFor(() -> CloudStandIn.syncedTimers(sdk.getCurrentUser().getUserCode()) != null);
        String synced = CloudStandIn.syncedTimers(sdk.getCurrentUser().getUserCode());
        // The synced JSON has an entry keyed by the new timer's code and a seconds value of 0.
        assertTrue(synced, synced.contains("\"" + code + "\":{") && synced.contains("\"seconds\":0"));
        assertEquals(WorkInfo.State.SUCCEEDED, work(CustomCloudSyncWorker.class.getName()).get(0).getState());
        // The sync flag in Cache turns false once the worker has run.
        waitFor(() -> Boolean.FALSE.equals(Cache.restoreObject(set, Cache.SHOULD_SYNC_TIMERS, Boolean.class)));
    }

    /** A scene of both devices (down), made as EditSceneActivity makes it; back on the main screen it is listed. */
    private Scene addScene(String name) {
        Scene scene = new Scene();
        scene.setSceneName(name);
        // Both devices get operation 0, and the awning's rule is the one the stopper tests watch.
        ArrayList rules = new ArrayList<>();
        for (String mac : new String[]{shutter, awning}) {
            SceneCmd cmd = new SceneCmd();
            cmd.setDeviceMac(mac);
            cmd.setDeviceType(CloudStandIn.CHILD_TYPE);
            cmd.setOperation(0);
            rules.add(cmd);
        }
        scene.setRules(rules);
        scene = await(sdk.addScene(scene));
        // Returns to the main screen so its list reloads with the new scene.
        back();
        return scene;
    }

    /** From the launcher through the sign-in screen to the main screen, with the devices loaded. */
    private Activity launch() {
        // The account is registered but not logged in, so the welcome screen leads to sign-in.
        Activity signIn = Start.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 10);
        ((EditText) signIn.findViewById(R.id.et_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.et_password)).setText("secret12");
        signIn.findViewById(R.id.bt_signIn).performClick();
        // The started intent is only recorded; MainActivity is built from it by hand in the next
        // line.
        waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        mainScreen = Robolectric.buildActivity(MainActivity.class, shadowOf(signIn).getNextStartedActivity()).setup();
        // Waits for the awning to load, the scenes tab to have its view, MQTT to connect for the
        // current token and LAN mode to be off.
        waitFor(() -> sdk.getDevice(awning) != null && scenesTab(mainScreen.get()) != null
                && MqttStandIn.isConnected(ID3Sdk.getInstance().getAccessToken()) && !sdk.isLanMode());
        return mainScreen.get();
    }

    /** Back on the main screen from another one. */
    private void back() {
        // The pause and resume run the main screen's resume path again.
        mainScreen.pause().resume();
    }

    /** The scene as the list opens it, once back on the main screen. */
    private Activity openScene(String name) {
        back();
        sceneRow(mainScreen.get(), name).performClick();
        return Start.next(mainScreen.get(), 2);
    }

    private static ScenesFragment scenesTab(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            // Returns null until the fragment has a view; launch() waits on that.
            if (f instanceof ScenesFragment && f.getView() != null) {
                return (ScenesFragment) f;
            }
        }
        return null;
    }

    private static View sceneRow(Activity main, String name) {
        // Opens the scenes tab first, so its list exists and is filled.
        main.findViewById(R.id.menu_item_scenarios).performClick();
        RecyclerView list = scenesTab(main).getView().findViewById(R.id.list_recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        // Only rows laid out as children are searched; a row that is not attached ends in the
        // AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no scene " + name);
    }

    private static List<WorkInfo> work(String tag) {
        try {
            // get() blocks on the future; any failure is rethrown unchecked.
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(tag).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int operation(Scene scene, String mac) {
        // Rules are read as maps with mac and operation keys; -1 means the scene has no rule for
        // that MAC.
        for (Map<String, Object> rule : scene.getRules()) {
            if (mac.equals(rule.get("mac"))) {
                return ((Number) rule.get("operation")).intValue();
            }
        }
        return -1;
    }

    private static List<Scene> cloudScenes() {
        return await(ID3Sdk.getInstance().doRequestGetScenes());
    }

    /** A value of a device's state in the stand-in (-1 if it has none). */
    private static int state(String mac, String key) {
        Object value = CloudStandIn.device(mac).get(key);
        return value == null ? -1 : ((Number) value).intValue();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the list row or item that shows the text. */
    private static void tap(Activity activity, String text) {
        // Runs pending work first so the screen's lists are bound before the search.
        ShadowLooper.idleMainLooper();
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the given text, ignoring case;
        // the first match is taken.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void toolbar(Activity activity, Toolbar.ActionType action) {
        activity.getWindow().getDecorView().findViewWithTag(action).performClick();
        // Runs the work the toolbar click posted.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Compared by reference in answer(), so only this constant, not another string equal to it,
     * presses back.
     */
    private static final String BACK = "back";

    /**
     * Answers the next dialog that shows the view id, from another thread, and gives back the dialog's text. The app's
     * dialogs wait in a nested Looper.loop() until a button's message makes their handler throw; Robolectric then parks
     * the main thread for good (its looper "crashed"), so this thread also lets it go on, and the dialog returns as on
     * a device. A ListView item is picked by its index; BACK presses the back key; otherwise the text (if any) is typed
     * and the view clicked. A dialog still waiting after 10 s is ended here, and the text given back is then null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static AtomicReference<String> answer(int id, String text) {
        AtomicReference<String> content = new AtomicReference<>();
        // Kept so the thread waits for a new dialog, not one already shown.
        Dialog before = ShadowDialog.getLatestDialog();
        Object control = field(Shadow.extract(Looper.getMainLooper()), "looperControlService");
        new Thread(() -> {
            Dialog dialog = null;
            // Polls up to 1000 times at 20 ms, about 20 s, for a new showing dialog that has the
            // requested view.
            for (int i = 0; i < 1000 && (dialog == null || dialog == before || dialog.findViewById(id) == null || !dialog.isShowing()); i++) {
                sleep();
                dialog = ShadowDialog.getLatestDialog();
            }
            Dialog shown = dialog;
            // Posted to the main handler, so it runs inside the dialog's nested loop.
            new Handler(Looper.getMainLooper()).post(() -> {
                content.set(((TextView) shown.findViewById(R.id.tv_content)).getText().toString());
                View view = shown.findViewById(id);
                if (text == BACK) {
                    shown.onBackPressed();
                    return;
                }
                if (view instanceof ListView) {
                    ((ListView) view).performItemClick(null, Integer.parseInt(text), 0);
                    return;
                }
                if (text != null) {
                    ((EditText) shown.findViewById(R.id.et_name)).setText(text);
                }
                view.performClick();
            });
            try {
                Field state = control.getClass().getDeclaredField("state");
                state.setAccessible(true);
                // Polls until the looper control state reads CRASHED; after 500 rounds, about 10
                // s, it posts the throwing message once to end the dialog's wait.
                for (int i = 0; !"CRASHED".equals(String.valueOf(state.get(control))); i++) {
                    sleep();
                    if (i == 500) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            content.set(null);
                            throw new IllegalStateException("the dialog did not end its wait");
                        });
                    }
                }
                synchronized (field(control, "lock")) {
                    // Under the control lock, the state is set back to PAUSED so the main looper
                    // can run again.
                    state.set(control, Enum.valueOf((Class) state.getType(), "PAUSED"));
                }
                Constructor<?> wake = Class.forName(control.getClass().getName() + "$EmptyCancelableFuture", true,
                        control.getClass().getClassLoader()).getDeclaredConstructor();
                wake.setAccessible(true);
                ((BlockingQueue) field(control, "controlQueue")).add(wake.newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }).start();
        return content;
    }

    private static Object field(Object object, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static <T> T await(ApiObservable<T> observable) {
        AtomicReference<Object> result = new AtomicReference<>();
        // Success and error both go into the same reference; a Throwable fails the assertion with
        // its text.
        observable.success(result::set).error(result::set).subscribe();
        // A null success value keeps the reference empty, so waitFor times out.
        waitFor(() -> result.get() != null);
        assertTrue(String.valueOf(result.get()), !(result.get() instanceof Throwable));
        return (T) result.get();
    }

    /** Lets the main looper run, its clock keeping pace with real time, until the condition holds (20 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds of 20 ms, which gives the 20 s limit.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            sleep();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
