/*
 * Signs in on the launcher and opens the Settings tab, then taps one entry per test and checks
 * what the tapped screen or dialog does, using Robolectric. Each test opens its screens through
 * settings(). setUp must start CloudStandIn before it registers the account, because the
 * registration goes to it; tearDown stops it and signs out. waitFor runs the paused main looper
 * while real time passes, so the REST answers from CloudStandIn reach the app.
 */
package pl.solrora.ysh2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.solrora.ysh2.AccountTest.dialogText;
import static pl.solrora.ysh2.AccountTest.type;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.orhanobut.logger.Logger;
import com.solmeno.id3.sdk.LogManager;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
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

import standin.CloudStandIn;

/** Settings and support jobs, each from the launcher's signed-in main screen, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BlockingDialogs.Plain.class)
public class SettingsSupportTest {
    /**
     * The account that setUp registers and tearDown signs out again.
     */
    private static final String EMAIL = "olga@example.pl";
    /**
     * The hub's mac; the upload-log test expects it in the device list that is sent to the cloud.
     */
    private static final String HUB = "c0ffee000001";
    /**
     * The store page that both the contact screen and the about screen are expected to open.
     */
    private static final String PLAY = "https://play.google.com/store/apps/details?id=pl.solrora.ysh2";

    @Before
    public void setUp() {
        StandInTest.startCloud();
        // Registers one hub with a single device named Blind; the help test later looks for a
        // "Blind [" line in the report.
        HomeControlTest.register(EMAIL, HUB, null, Map.of("Blind", 1));
    }

    @After
    public void tearDown() {
        // The default night mode is static and outlives a test, so the dark-mode test's change is
        // undone here before the next test starts.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Waits until the MQTT connection is lost before logging out, so no reconnect cycle runs
        // into the next test.
        StandInTest.stopCloudAndSignOut(EMAIL);
    }

    @Test
    public void optionsAreKept() {
        Activity options = settings(R.id.settings_options);
        assertTrue(options instanceof OptionsActivity);
        // One click on each switch is expected to turn it on, so both options must start off.
        for (int id : new int[]{R.id.setting_show_deleted_devices, R.id.setting_show_scene_seconds}) {
            options.findViewById(id).performClick();
        }
        assertTrue(Configuration.shouldShowDeleted(options) && Configuration.shouldShowSceneSeconds(options));
    }

    @Test
    public void darkModeIsAppliedOnTheNextStart() {
        // AppCompat's static list of live screens still holds the earlier tests' screens, whose receivers Robolectric
        // has dropped; it would recreate them on the mode change. A new process starts with none.
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        Activity options = settings(R.id.settings_options);
        options.findViewById(R.id.setting_force_darkmode).performClick();
        // Lets the work that the click posted run before the stored setting is read.
        ShadowLooper.idleMainLooper();
        assertTrue(Configuration.getDarkMode(options));
        // Clears the live mode, so only the stored dark-mode setting, applied when WelcomeActivity
        // starts, can make the new screen dark.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM); // as in a new process
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The mask keeps only the night bits; for example, 0x21 (normal screen type plus night)
        // gives 0x20, which is UI_MODE_NIGHT_YES.
        int night = welcome.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        assertEquals(android.content.res.Configuration.UI_MODE_NIGHT_YES, night);
    }

    @Test
    public void fastModeTurnsOffOnlyWhenConfirmed() {
        Activity main = settings(0);
        TextView label = main.findViewById(R.id.settings_fastmode_textview);
        // Queues a Cancel answer for the next blocking dialog; fast mode must still be on
        // afterwards, which assumes it starts on.
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_cancel_yn, null));
        main.findViewById(R.id.settings_fastmode).performClick();
        assertTrue(Configuration.isFastModeOn(main));
        BlockingDialogs.answer(BlockingDialogs.click(R.id.bt_OK_return_yn, null));
        main.findViewById(R.id.settings_fastmode).performClick();
        assertFalse(Configuration.isFastModeOn(main));
        assertEquals("Fast mode: Off", label.getText().toString());
    }

    @Test
    public void uploadLogSendsTheAppLogAndTheHubsToTheCloud() {
        Activity main = settings(0);
        // Writes a line so that the app log has content to upload.
        Logger.i("before the upload");
        main.findViewById(R.id.settings_upload_log).performClick();
        waitFor(() -> main.getString(R.string.log_uploaded_success).equals(dialogText()));
        // The upload order is checked: the log file goes first, then the hub list.
        assertTrue(CloudStandIn.logs().get(0).get("file").contains("app.log"));
        assertTrue(CloudStandIn.logs().get(1).get("devices").contains(HUB));
        // The local log file is expected to be deleted after a successful upload.
        assertFalse(LogManager.getInstance().getLogFile().exists());
    }

    @Test
    public void helpSendsTheReportThenTheLogOrOpensAMailDraft() throws Exception {
        Activity help = settings(R.id.settings_help);
        assertTrue(help instanceof HelpActivity);
        type(help, R.id.help_user_input, "The blind stops half way");
        type(help, R.id.help_user_phone_input, "600700800");
        help.findViewById(R.id.send_user_input).performClick();
        waitFor(() -> help.getString(R.string.log_uploaded_success).equals(dialogText()));
        // Reports arrive URL-encoded, so they are decoded before the text is compared.
        String report = URLDecoder.decode(CloudStandIn.reports().get(0), StandardCharsets.UTF_8.name());
        // The user's message is followed by a blank line and then the home's details.
        assertTrue(report, report.startsWith("login=" + EMAIL + "&phone=600700800&message=The blind stops half way\n\n"));
        assertTrue(report, report.contains("Lokacja: My home") && report.contains("Blind ["));

        help.findViewById(R.id.send_email).performClick();
        // The started intent carries the mail draft in EXTRA_INTENT, as a chooser does, so the
        // draft is read from there.
        Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("dev@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void helpRejectsAShortDescriptionOrPhoneAndReportsAFailedSend() {
        Activity help = settings(R.id.settings_help);
        // A one-word description is refused before any phone check.
        type(help, R.id.help_user_input, "Broken");
        help.findViewById(R.id.send_user_input).performClick();
        assertEquals(help.getString(R.string.enter_description), dialogText());
        type(help, R.id.help_user_input, "The blind stops half way");
        // Six digits are refused, while the nine-digit number in the other help test is accepted.
        type(help, R.id.help_user_phone_input, "600700");
        help.findViewById(R.id.send_user_input).performClick();
        assertEquals(help.getString(R.string.enter_correct_phone_no), dialogText());
        // Once the phone field is hidden, its invalid value is neither checked nor sent.
        help.findViewById(R.id.help_user_radio_change).performClick(); // hides the phone field
        help.findViewById(R.id.send_user_input).performClick();
        waitFor(() -> help.getString(R.string.log_uploaded_success).equals(dialogText()));
        // The sent report is expected to carry no phone field.
        assertFalse(CloudStandIn.reports().get(0).contains("phone="));
        type(help, R.id.help_user_phone_input, "");
        // With CloudStandIn stopped, the next send fails and the failure dialog must appear.
        CloudStandIn.stop();
        help.findViewById(R.id.send_user_input).performClick();
        waitFor(() -> help.getString(R.string.log_uploaded_failure).equals(dialogText()));
    }

    @Test
    public void contactLeadsToRatingInTheStore() {
        Activity contact = settings(R.id.settings_rate);
        assertTrue(contact instanceof ContactActivity);
        // Declining to report swaps the contact form for the rating prompt.
        contact.findViewById(R.id.no_report).performClick();
        assertEquals(View.GONE, contact.findViewById(R.id.contact_layout).getVisibility());
        assertEquals(View.VISIBLE, contact.findViewById(R.id.rate_layout).getVisibility());
        contact.findViewById(R.id.to_rate).performClick();
        assertEquals(PLAY, shadowOf(contact).getNextStartedActivity().getDataString());
        // The screen closes itself once the store is opened.
        assertTrue(contact.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndLeadsToHelpAndTheStore() {
        Activity about = settings(R.id.settings_about);
        // The version is shown as the field's hint, not as its text.
        assertEquals("1.8.8", ((TextView) about.findViewById(R.id.app_ver_textview)).getHint().toString());
        about.findViewById(R.id.app_version_layout).performClick();
        assertEquals(PLAY, shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.contact_us_layout).performClick();
        assertTrue(Start.next(about, 1) instanceof HelpActivity);
    }

    @Test
    public void integrationsOpenAnInstalledAppOrItsStorePage() {
        Activity iot = settings(R.id.settings_iot);
        assertTrue(iot instanceof IotActivity);
        iot.findViewById(R.id.iot_ifttt_layout).performClick();
        // IFTTT is not installed here, so its market page opens instead.
        assertEquals("market://details?id=com.ifttt.ifttt", shadowOf(iot).getNextStartedActivity().getDataString());

        // Gives the package manager a launcher activity for the Alexa package, so the app treats
        // the app as installed and starts that component directly.
        ResolveInfo alexa = new ResolveInfo();
        alexa.activityInfo = new ActivityInfo();
        alexa.activityInfo.packageName = "com.amazon.dee.app";
        alexa.activityInfo.name = "com.amazon.dee.app.Launcher";
        shadowOf(iot.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.amazon.dee.app"), alexa);
        iot.findViewById(R.id.iot_aa_layout).performClick();
        assertEquals("com.amazon.dee.app.Launcher", shadowOf(iot).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shopLinkOfTheFullLayoutOpensTheShop() {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // The manifest flag is switched off before settings(0) builds the main screen, so that
        // screen gets the full layout with the shop item.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(app)
                .applicationInfo.metaData.putBoolean("isLayoutLite", false);
        Activity main = settings(0);
        main.findViewById(R.id.menu_item_shop).performClick();
        assertEquals("http://shop.example/store", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Signs in from the launcher, opens the Settings tab and taps an entry (0: none); returns the screen shown. */
    private Activity settings(int entry) {
        MainActivity main = HomeControlTest.signIn(EMAIL);
        main.findViewById(R.id.menu_item_settings).performClick();
        // Lets the tab switch finish before an entry is looked up.
        ShadowLooper.idleMainLooper();
        // Entry 0 means no tap, and the main screen itself is returned.
        if (entry == 0) {
            return main;
        }
        main.findViewById(entry).performClick();
        return Start.next(main, 2);
    }

    /** Runs the main looper, its clock in step with the network's answers, until the condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 20 ms give at most 10 s; each round moves the looper clock 20 ms and also
        // sleeps 20 ms, so background network threads can answer.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            sleep(20);
        }
        // Checks the condition once more, so a condition that became true in the last round still
        // passes; a failure message shows any open dialog.
        assertTrue("timed out; dialog: " + dialogText(), condition.getAsBoolean());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so that callers can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
