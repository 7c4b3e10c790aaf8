package pl.solrora.ysh2.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks of what the user types on the sign-in, sign-up and reset-password screens.
 */
public class UserUtils {

    public static boolean isEmptyOrNull(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean checkEmail(String email) {
        return isEmail(email);
    }

    /**
     * The same rule as ChangePasswordActivity: at least 6 characters, typed the same twice.
     */
    public static boolean checkPassword(String password, String confirmPassword) {
        return !isEmptyOrNull(password) && password.length() >= 6 && password.equals(confirmPassword);
    }
}
