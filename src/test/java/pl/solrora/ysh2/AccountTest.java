/*
 * Robolectric tests of the account flows: sign-in, demo mode, sign-up, password reset and change,
 * account deletion and log-out. Each test starts from WelcomeActivity and clicks the app's real
 * views, with CloudStandIn as the backend. DialogHelper is shadowed so its dialogs return at once,
 * and dialogText reads their content. waitFor and await run the main looper in step with real time
 * so network answers can arrive. tearDown leaves demo mode, signs out and stops CloudStandIn, so
 * no session carries over into the next test.
 */
package pl.solrora.ysh2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.security.keystore.KeyGenParameterSpec;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.solmeno.id3.sdk.ID3Sdk;
import com.solmeno.id3.sdk.data.User;
import com.solmeno.id3.sdk.service.ApiException;
import com.solmeno.id3.sdk.service.ApiObservable;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import pl.solrora.ysh2.scene.SceneStopperStorage;
import pl.solrora.ysh2.signInUp.ChangePasswordActivity;
import pl.solrora.ysh2.signInUp.DeleteAccountActivity;
import pl.solrora.ysh2.signInUp.ForgotPWActivity;
import pl.solrora.ysh2.signInUp.SignInActivity;
import pl.solrora.ysh2.signInUp.SignUpActivity;
import pl.solrora.ysh2.utils.DialogHelper;
import standin.CloudStandIn;

/** Account jobs, each from the launcher, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountTest.ShadowDialogHelper.class)
public class AccountTest {
    /**
     * The one account that most tests register and then sign in with.
     */
    private static final String EMAIL = "ewa@example.pl";
    private static final String PASSWORD = "secret12";

    @Before
    public void setUp() {
        // Each test still registers its own account when it needs one; setUp only calls
        // StandInTest.startCloud.
        StandInTest.startCloud();
    }

    @After
    public void tearDown() throws Exception {
        // Demo mode is cleared first, so a test that entered it cannot steer the next test's
        // launch.
        AdapterSDK.getInstance().setDemoMode(false);
        // Only a signed-in session needs ending; waitFor runs the looper until the SDK no longer
        // reports a login, and only then is the cloud stopped.
        if (ID3Sdk.getInstance().isLoginedIn()) {
            StandInTest.stopCloudAndSignOut(EMAIL);
            waitFor(() -> !ID3Sdk.getInstance().isLoginedIn());
        }
        CloudStandIn.stop();
    }

    @Test
    public void startWithNobodySignedInReachesSignIn() {
        // With no account signed in, the splash leads to SignInActivity with an empty e-mail field
        // and the demo-mode entry visible.
        Activity screen = launch(5);
        assertTrue(screen instanceof SignInActivity);
        assertEquals("", ((android.widget.EditText) screen.findViewById(R.id.et_email)).getText().toString());
        assertTrue(Start.texts(screen).contains(screen.getString(R.string.demo_mode)));
    }

    @Test
    public void startWithValidSessionOpensMainAndWithRevokedOneSignIn() {
        register();
        signIn(EMAIL, PASSWORD);
        assertTrue(launch(20) instanceof MainActivity);
        CloudStandIn.start(); // a new cloud that knows no session
        // The session the phone still holds is unknown to the restarted cloud, so this launch must
        // land on SignInActivity rather than MainActivity.
        assertTrue(launch(20) instanceof SignInActivity);
    }

    @Test
    public void signInOpensMainWithTheAccountsLocation() {
        register();
        Activity main = signIn(EMAIL, PASSWORD);
        // The location name appears only once the main screen has loaded the account's data, so
        // this waits instead of checking at once.
        waitFor(() -> Start.texts(main).contains("My home"));
        assertEquals(EMAIL, ID3Sdk.getInstance().getCurUser().getEmail());
    }

    @Test
    public void signInMistakesShowTheirErrorsAndStay() {
        register();
        Activity signIn = launch(5);
        // With both fields empty the tap fails without any request, so the dialog is read straight
        // away.
        signIn.findViewById(R.id.bt_signIn).performClick();
        assertEquals(signIn.getString(R.string.incorrect_credentials), dialogText());
        type(signIn, R.id.et_email, EMAIL);
        type(signIn, R.id.et_password, "wrong12");
        signIn.findViewById(R.id.bt_signIn).performClick();
        // A wrong password does go to the cloud, and the dialog shows the cloud's error code and
        // message once the answer arrives.
        waitFor(() -> "Error 20102: Incorrect e-mail or password".equals(dialogText()));
        assertFalse(ID3Sdk.getInstance().isLoginedIn());
        // No next screen within one second, and the activity not finishing, together show that
        // sign-in stayed put.
        assertTrue(Start.next(signIn, 1) == null && !signIn.isFinishing());
    }

    @Test
    public void demoModeOpensMainWithDemoDevices() {
        Activity signIn = launch(5);
        // Demo mode needs no account: the tap shows its description dialog, and MainActivity then
        // lists the demo shutter, light and room.
        signIn.findViewById(R.id.demo_mode_textview).performClick();
        assertEquals(signIn.getString(R.string.demo_mode_desc), dialogText());
        Activity main = Start.next(signIn, 2);
        assertTrue(main instanceof MainActivity);
        waitFor(() -> Start.texts(main).containsAll(java.util.List.of(main.getString(R.string.demo_balcony_shutter),
                main.getString(R.string.demo_living_room_light), main.getString(R.string.demo_living_room))));
    }

    @Test
    public void endDemoFromSettingsReturnsToSignIn() {
        Activity signIn = launch(5);
        signIn.findViewById(R.id.demo_mode_textview).performClick();
        Activity main = Start.next(signIn, 2);
        // Logging out from the demo's Settings must both return to SignInActivity and switch demo
        // mode off.
        assertTrue(fromSettings(main, R.id.settings_logout) instanceof SignInActivity);
        assertFalse(AdapterSDK.getInstance().isDemoMode());
        shadowOf(main).clearNextStartedActivities(); // the demo hub's firmware screen, opened with the Settings tab
        // A fresh launch must reach sign-in again, so demo mode did not outlive the log-out.
        assertTrue(launch(5) instanceof SignInActivity);
    }

    @Test
    public void signUpCreatesAnAccountThatSignsIn() {
        Activity signIn = launch(5);
        // Sign-up is reached through the sign-in screen's link; success both shows the dialog and
        // finishes the screen.
        signIn.findViewById(R.id.tv_signUp).performClick();
        Activity signUp = Start.next(signIn, 2);
        assertTrue(signUp instanceof SignUpActivity);
        type(signUp, R.id.et_email, EMAIL);
        type(signUp, R.id.et_password, PASSWORD);
        type(signUp, R.id.et_confirm_pw, PASSWORD);
        signUp.findViewById(R.id.bt_signUp).performClick();
        waitFor(() -> signUp.getString(R.string.registration_successfull).equals(dialogText()));
        assertTrue(signUp.isFinishing());
        // A direct SDK login then confirms that the cloud now holds an account with this address.
        assertEquals(EMAIL, ((User) await(ID3Sdk.getInstance().doRequestLogin(EMAIL, PASSWORD))).getEmail());
    }

    @Test
    public void signUpRejectsBadAddressDifferingPasswordsAndTakenAccount() {
        register();
        // The sign-up screen is built on its own here, without the launcher, because only its own
        // checks are exercised.
        Activity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // An address with no domain fails the local check, so its dialog is read at once.
        type(signUp, R.id.et_email, "ewa@");
        type(signUp, R.id.et_password, PASSWORD);
        type(signUp, R.id.et_confirm_pw, PASSWORD);
        signUp.findViewById(R.id.bt_signUp).performClick();
        assertEquals(signUp.getString(R.string.content_address_error), dialogText());
        type(signUp, R.id.et_email, EMAIL);
        // A confirmation that differs from the password is rejected before any request is made.
        type(signUp, R.id.et_confirm_pw, "secret13");
        signUp.findViewById(R.id.bt_signUp).performClick();
        assertEquals(signUp.getString(R.string.enter_password_twice), dialogText());
        type(signUp, R.id.et_confirm_pw, PASSWORD);
        signUp.findViewById(R.id.bt_signUp).performClick();
        // Valid input for an address already registered goes to the cloud, which refuses it, and
        // the screen stays open.
        waitFor(() -> signUp.getString(R.string.login_not_available).equals(dialogText()));
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void resetPasswordAnswersForAKnownAccountOnly() {
        register();
        Activity signIn = launch(5);
        signIn.findViewById(R.id.tv_forgotPW).performClick();
        Activity forgot = Start.next(signIn, 2);
        assertTrue(forgot instanceof ForgotPWActivity);
        // An unknown address gets account_doesnt_exist and the registered one gets the
        // check-e-mail message; both answers come from the cloud.
        type(forgot, R.id.et_email, "Nobody@example.pl");
        forgot.findViewById(R.id.bt_next).performClick();
        waitFor(() -> forgot.getString(R.string.account_doesnt_exist).equals(dialogText()));
        type(forgot, R.id.et_email, EMAIL);
        forgot.findViewById(R.id.bt_next).performClick();
        waitFor(() -> forgot.getString(R.string.reset_password_check_email).equals(dialogText()));
    }

    @Test
    public void changePasswordFromSettingsSetsTheNewOne() {
        register();
        Activity change = fromSettings(signIn(EMAIL, PASSWORD), R.id.settings_new_password);
        assertTrue(change instanceof ChangePasswordActivity);
        type(change, R.id.old_password, PASSWORD);
        // The new password has seven characters and is typed the same in both fields.
        type(change, R.id.new_password_1, "newer34");
        type(change, R.id.new_password_2, "newer34");
        change.findViewById(R.id.bt_next).performClick();
        waitFor(() -> change.getString(R.string.new_password_is_set).equals(dialogText()));
        assertTrue(change.isFinishing());
        // Logging in with the new password shows that the change reached the cloud.
        assertEquals(EMAIL, ((User) await(ID3Sdk.getInstance().doRequestLogin(EMAIL, "newer34"))).getEmail());
    }

    @Test
    public void deleteAccountFromSettingsRemovesIt() {
        register();
        Activity delete = fromSettings(signIn(EMAIL, PASSWORD), R.id.settings_delete_account);
        assertTrue(delete instanceof DeleteAccountActivity);
        type(delete, R.id.password, PASSWORD);
        delete.findViewById(R.id.bt_next).performClick();
        waitFor(() -> delete.getString(R.string.account_deleted_info).equals(dialogText()));
        assertTrue(delete.isFinishing());
        // After deletion, logging in with the old credentials ends in an ApiException with code
        // 20104 instead of a User.
        assertEquals("20104", ((ApiException) await(ID3Sdk.getInstance().doRequestLogin(EMAIL, PASSWORD))).getCode());
    }

    @Test
    public void logOutFromSettingsEndsTheSessionInTheCloud() {
        register();
        Activity main = signIn(EMAIL, PASSWORD);
        // The token and user code are captured before log-out, for the cloud-session check and the
        // second account's check that follow.
        String token = ID3Sdk.getInstance().getAccessToken();
        String userCode = ID3Sdk.getInstance().getCurUser().getUserCode();
        assertTrue(CloudStandIn.isSession(token));
        assertTrue(fromSettings(main, R.id.settings_logout) instanceof SignInActivity);
        assertFalse(ID3Sdk.getInstance().isLoginedIn());
        // The cloud may drop the session only after the screen has changed, so this waits for it.
        waitFor(() -> !CloudStandIn.isSession(token));

        // the next account on this phone hears nothing of the data the first one changes on another phone
        await(AdapterSDK.getInstance().registerUser("jan@example.pl", PASSWORD));
        signIn("jan@example.pl", PASSWORD);
        // Writes a scene_stopper entry under the first account's user code in the Realtime
        // Database, as another phone signed in to that account would.
        FirebaseDatabase.getInstance("https://app-database.firebasedatabase.example/").getReference("users")
                .child(userCode).child("scene_stopper").child("s1").setValue(Map.of("seconds", "5"));
        ShadowLooper.idleMainLooper();
        // After idling, SceneStopperStorage must still be empty: the second account picked up
        // nothing from the first account's data.
        assertTrue(SceneStopperStorage.getAll().isEmpty());
    }

    /** Starts the app as Android does (its launcher) and returns the screen the splash leads to. */
    private static Activity launch(int seconds) {
        // setup() takes WelcomeActivity through create, start and resume; Start.next is then given
        // the stated number of seconds to reach the next screen.
        return Start.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), seconds);
    }

    private static void register() {
        // Registers through AdapterSDK directly, skipping the sign-up screen, and fails unless the
        // call ends with Boolean.TRUE.
        assertEquals(Boolean.TRUE, await(AdapterSDK.getInstance().registerUser(EMAIL, PASSWORD)));
    }

    /** From the launcher through the sign-in screen to the main screen. */
    private static Activity signIn(String email, String password) {
        Activity signIn = launch(20);
        type(signIn, R.id.et_email, email);
        type(signIn, R.id.et_password, password);
        signIn.findViewById(R.id.bt_signIn).performClick();
        Activity main = Start.next(signIn, 20);
        // The assertion message carries the latest dialog text, so a failed sign-in shows its
        // reason.
        assertTrue(String.valueOf(dialogText()), main instanceof MainActivity);
        return main;
    }

    /** Opens the Settings tab of the main screen and taps one of its entries; returns the screen it opens. */
    private static Activity fromSettings(Activity main, int entry) {
        // the screen is ready once its loading overlay has gone: the home tab is in place
        waitFor(() -> !((MainActivity) main).getSupportFragmentManager().getFragments().isEmpty() && Start.texts(main).contains("My home"));
        // Tapping the Settings tab and then idling lets its content appear, so the entry's view
        // exists before it is clicked.
        main.findViewById(R.id.menu_item_settings).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(entry).performClick();
        return Start.next(main, 10);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text of the latest dialog of the app's DialogHelper, or null. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that has been dismissed counts as none, so text from a closed dialog is not
        // read again.
        TextView content = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tv_content);
        return content == null ? null : content.getText().toString();
    }

    /** Runs the main looper, its clock in step with real time in which the network answers, until the condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        // Each round advances the looper clock 20 ms and sleeps 20 ms, stopping early once the
        // condition holds; 500 rounds give the 10 s.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The condition is checked once more so a late success still passes; on a timeout, the
        // message includes any dialog on screen.
        assertTrue("timed out; dialog: " + dialogText(), condition.getAsBoolean());
    }

    /** The value or the ApiException a call of the SDK ends with. */
    private static Object await(ApiObservable<?> observable) {
        AtomicReference<Object> result = new AtomicReference<>();
        // One reference takes either the success value or the ApiException, so callers cast to the
        // outcome they expect; a success value of null would end in a timeout.
        observable.success(result::set).error(result::set).subscribe();
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * DialogHelper waits for its button in a nested Looper.loop() that it leaves by throwing, which Robolectric's
     * paused main looper cannot survive: here the dialog shows and the call returns at once (a yes/no one as if
     * answered no), its buttons still closing it.
     */
    @Implements(DialogHelper.class)
    public static class ShadowDialogHelper extends ShadowDialog {
        @RealObject DialogHelper real;

        @Implementation
        protected void showNoResuleDialog() {
            // Swaps the dialog's handler for a plain main-looper Handler with no handleMessage of
            // its own, so the messages its buttons send are simply dropped.
            ReflectionHelpers.setField(real, "handler", new android.os.Handler(android.os.Looper.getMainLooper()));
            real.show();
        }

        @Implementation
        protected boolean showYesOrNoDialog() {
            showNoResuleDialog();
            // Clicking cancel closes the real dialog through its own button before false is
            // returned.
            real.findViewById(R.id.bt_cancel_yn).performClick();
            return false;
        }
    }

    /**
     * The host's Android keystore, which Robolectric lacks: DataManager keeps the signed-in password in
     * EncryptedSharedPreferences, whose master key is made and kept there. Here: AES keys kept in memory.
     */
    public static class AndroidKeyStore extends Provider {
        /**
         * Shared by Generator and Store, so a key generated under an alias is the one Store later
         * returns for that alias.
         */
        static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

        public AndroidKeyStore() {
            super("AndroidKeyStore", "1.0", "in-memory Android keystore");
            // Registers the two engines by class name under the JCA service names for the keystore
            // type and for AES key generation.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static class Generator extends KeyGeneratorSpi {
            private KeyGenParameterSpec spec;

            @Override protected void engineInit(SecureRandom random) { }
            @Override protected void engineInit(int keySize, SecureRandom random) { }
            /**
             * The parameters are cast to a KeyGenParameterSpec; its alias and key size drive
             * engineGenerateKey.
             */
            @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
                spec = (KeyGenParameterSpec) params;
            }

            @Override protected SecretKey engineGenerateKey() {
                // Converts the spec's size in bits to bytes: 256 bits gives a 32-byte array of
                // random bytes.
                byte[] bytes = new byte[spec.getKeySize() / 8];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                // Kept under the spec's alias, so a later KeyStore lookup by that alias finds the
                // same key.
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            }
        }

        public static class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            /**
             * No certificates are kept here, only secret keys.
             */
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
            /**
             * Only Key objects can be stored; raw key bytes and certificate entries are rejected.
             */
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
            @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            /**
             * Store and load do nothing, since the keys live only in KEYS.
             */
            @Override public void engineStore(OutputStream stream, char[] password) { }
            @Override public void engineLoad(InputStream stream, char[] password) { }
        }
    }
}
