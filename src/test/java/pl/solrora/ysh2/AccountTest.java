package pl.solrora.ysh2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.solrora.ysh2.signInUp.SignInActivity;

/** Account jobs, each from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void startWithNobodySignedInReachesSignIn() {
        Activity screen = Start.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 5);
        assertTrue(screen instanceof SignInActivity);
        assertEquals("", ((android.widget.EditText) screen.findViewById(R.id.et_email)).getText().toString());
        assertTrue(Start.texts(screen).contains(screen.getString(R.string.demo_mode)));
    }
}
