package pl.solrora.ysh2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.orhanobut.logger.Logger;
import com.solmeno.id3.sdk.LogManager;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Security;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.CloudStandIn;

/** Settings and support jobs, each from the launcher's signed-in main screen, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BlockingDialogs.Plain.class)
public class SettingsSupportTest {
    private static final String EMAIL = "olga@example.pl";
    private static final String HUB = "c0ffee000001";
    private static final String PLAY = "https://play.google.com/store/apps/details?id=pl.solrora.ysh2";

    @Before
    public void setUp() {
        CloudStandIn.start();
        StandInTest.bindMqttService(RuntimeEnvironment.getApplication());
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AccountTest.AndroidKeyStore());
        AdapterSDK.getInstance().registerUser(EMAIL, "secret12").subscribe();
        waitFor(() -> CloudStandIn.areas(EMAIL).containsKey("My home"));
        CloudStandIn.addHubWithDevices(EMAIL, HUB, null, Map.of("Blind", 1));
    }

    @After
    public void tearDown() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        AdapterSDK.getInstance().userLogout(EMAIL).subscribe();
        waitFor(() -> !AdapterSDK.getInstance().isUserLogged());
        CloudStandIn.stop();
    }

    @Test
    public void fastModeTurnsOffOnlyWhenConfirmed() {
        Activity main = settings(0);
        TextView label = main.findViewById(R.id.settings_fastmode_textview);
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_cancel_yn, null));
        main.findViewById(R.id.settings_fastmode).performClick();
        assertTrue(Configuration.isFastModeOn(main));
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return_yn, null));
        main.findViewById(R.id.settings_fastmode).performClick();
        assertFalse(Configuration.isFastModeOn(main));
        assertEquals("Fast mode: Off", label.getText().toString());
    }

    @Test
    public void helpRejectsAShortDescriptionOrPhoneAndReportsAFailedSend() {
        Activity help = settings(R.id.settings_help);
        type(help, R.id.help_user_input, "Broken");
        help.findViewById(R.id.send_user_input).performClick();
        assertEquals(help.getString(R.string.enter_description), dialogText());
        type(help, R.id.help_user_input, "The blind stops half way");
        type(help, R.id.help_user_phone_input, "600700");
        help.findViewById(R.id.send_user_input).performClick();
        assertEquals(help.getString(R.string.enter_correct_phone_no), dialogText());
        type(help, R.id.help_user_phone_input, "");
        CloudStandIn.stop();
        help.findViewById(R.id.send_user_input).performClick();
        waitFor(() -> help.getString(R.string.log_uploaded_failure).equals(dialogText()));
    }

    /** Signs in from the launcher, opens the Settings tab and taps an entry (0: none); returns the screen shown. */
    private static Activity settings(int entry) {
        Activity signIn = Start.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 10);
        type(signIn, R.id.et_email, EMAIL);
        type(signIn, R.id.et_password, "secret12");
        signIn.findViewById(R.id.bt_signIn).performClick();
        Activity main = Start.next(signIn, 10);
        assertTrue(String.valueOf(dialogText()), main instanceof MainActivity);
        waitFor(() -> Start.texts(main).contains("My home"));
        main.findViewById(R.id.menu_item_settings).performClick();
        ShadowLooper.idleMainLooper();
        if (entry == 0) {
            return main;
        }
        main.findViewById(entry).performClick();
        return Start.next(main, 2);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text of the app's dialog on screen, or null. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tv_content);
        return content == null ? null : content.getText().toString();
    }

    /** Runs the main looper (letting the network answer) until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out; dialog: " + dialogText(), condition.getAsBoolean());
    }
}
