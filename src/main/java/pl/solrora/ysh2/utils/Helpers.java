/*
 * Static helpers for an Android app that manages hubs, devices, rooms, scenes and timers. Most
 * device checks read named command entries from a Device ("wirelessMode", "currentState",
 * "direction", "voltageMode") and turn their integer data into yes/no answers or levels. Scene,
 * room, timer and limit helpers query the lists held by the AdapterSDK singleton, and several of
 * them return early when that singleton is in demo mode. Other helpers format weekdays, convert px
 * and dp, hash strings, build notifications and error dialogs, and run the firmware-update dialog
 * chain. The class holds no state of its own; it shares only the AdapterSDK singleton and the app
 * context's preferences.
 */
package pl.solrora.ysh2.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Rule;
import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.data.Timer;
import com.solmeno.id3.sdk.service.ApiException;

import io.reactivex.exceptions.CompositeException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.MainActivity;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.app;
import pl.solrora.ysh2.device.GeneralDeviceType;
import pl.solrora.ysh2.hub.HubVerifier;
import pl.solrora.ysh2.scene.SceneCmd;

public class Helpers {
    /**
     * Reads a meta-data value from this app's manifest. A key that is absent gives null. A missing
     * package is rethrown unchecked, so callers never have to handle NameNotFoundException.
     */
    public static Object getManifestVar(Context context, String key) {
        Object val = null;
        try {
            val = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        return val;
    }

    /**
     * Sorts in place by a display name that is fetched through reflection. Lists of zero or one
     * element are left as they are.
     */
    public static void sortListByName(List<?> lst) {
        switch (lst.size()) {
            case 0:
            case 1:
                return;
        }

        // The getter is picked from the simple class name of the first element only, so every
        // element must share that class. If no getter is found, the list is left unsorted.
        Class clazz = lst.get(0).getClass();
        Method mgetName = null; //deklaracja przed użyciem wewnątrz lambdy
        switch (clazz.getSimpleName()) {
            case "Device":
                try {
                    mgetName = clazz.getMethod("getDeviceAlias");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    return;
                }
                break;
            case "Scene":
                try {
                    mgetName = clazz.getMethod("getSceneName");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    return;
                }
                break;
            default:
                try {
                    mgetName = clazz.getMethod("getName");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    return;
                }
                break;
        }
        final Method _mgetName = mgetName; //lokalna zmienna nie jest final, a tylko takie mogą być użyte wewnątrz lambdy

        // The collator uses only the default locale's language, with no country, so the sort
        // follows that language's alphabet rules rather than raw char codes.
        final Collator collator = Collator.getInstance(new Locale(Locale.getDefault().getLanguage().toLowerCase()));

        Collections.sort(lst, (o1, o2) -> {
            try {
                String s1 = (String) _mgetName.invoke(o1);
                String s2 = (String) _mgetName.invoke(o2);
                // A null name, or a reflection failure below, compares as equal. Collections.sort
                // is stable, so such elements keep their relative order.
                if (s1 != null && s2 != null) {
                    return collator.compare(s1, s2);
                }
                return 0;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return 0;
        });
    }

    /**
     * Enum constants return their constant name. Any other object returns the result of its public
     * getName(). If the reflective call fails, the result is the empty string.
     */
    public static String getObjectName(Object device) {
        String name = "";
        if (device.getClass().isEnum()) {
            name = ((Enum) device).name();
            if (!name.isEmpty()) {
                return name;
            }
        }
        try {
            name = (String) device.getClass().getMethod("getName").invoke(device);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Looks up a string resource by its name in this app's package. The result is 0 when no such
     * resource exists.
     */
    public static int getStringResourceId(Context context, String idName) {
        return context.getResources().getIdentifier(idName, "string", context.getPackageName());
    }

    /**
     * DateFormatSymbols gives an 8-slot array where index 0 is unused and indexes 1..7 run from
     * Sunday to Saturday. The loop copies indexes 2..7 into slots 0..5, so slot 0 gets index 2
     * (Monday), and Sunday is moved to the end.
     */
    public static String[] weekdaysLocalNames() {
        String shortDays[] = new DateFormatSymbols().getShortWeekdays(); // Sunday, Monday ... Friday, Saturday (//1,2,3,4,5,6,7) //
        String mnst[] = new String[7];
        for (byte i = 0; i < 6; i++) {
            mnst[i] = shortDays[i + 2];
        }
        mnst[6] = shortDays[1]; //Sunday
        return mnst; //Monday, Tuesday ... Saturday,Sunday
    }

    /**
     * Days are numbered 1 = Monday through 7 = Sunday. For example, [1, 7] gives the short names
     * of Monday and Sunday, joined by ", ". An empty list gives the empty string.
     */
    public static String daysSelectedToString(ArrayList<Integer> daysSelected, boolean shortDayNames) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String shortDays[];
        if (shortDayNames) {
            shortDays = dfs.getShortWeekdays();
        } else {
            shortDays = dfs.getWeekdays();
        }
        //shortDays: Sunday, Monday ... Friday, Saturday (//1,2,3,4,5,6,7) //
        ArrayList<String> mnst = new ArrayList<>();

        for (int i : daysSelected) {
           // Days 1..6 map to symbol indexes 2..7 through i + 1. Sunday sits at index 1, not 8, so
           // it needs its own branch.
           if (i == 7) {//Sunday
               mnst.add(shortDays[1]);
           } else {
               mnst.add(shortDays[i + 1]);
           }
        }

        return android.text.TextUtils.join(", ", mnst);
    }


    /**
     * Without a context, the system display density is used. Adding 0.5 before truncating rounds
     * to the nearest dp: 101 px at density 2.0 gives 50.5, plus 0.5 is 51.
     */
    public static int pxToDp(Context context, float px) {
        float densityDpi;
        if (context == null) {
            densityDpi = Resources.getSystem().getDisplayMetrics().density;
        } else {
            densityDpi = context.getResources().getDisplayMetrics().density;
        }
        float dp = px / densityDpi;

        return (int) (dp + 0.5f);
    }

    /**
     * Same rounding as pxToDp, in the other direction. For example, 10 dp at density 1.5 gives
     * 15.0, plus 0.5 is 15.5, which truncates to 15 px.
     */
    public static int dpToPx(Context context, int dp) {
        float densityDpi;
        if (context == null) {
            densityDpi = Resources.getSystem().getDisplayMetrics().density;
        } else {
            densityDpi = context.getResources().getDisplayMetrics().density;
        }
        float px = dp * densityDpi;

        return (int) (px + 0.5f);
    }

    /**
     * Reverse-geocodes up to five addresses. It returns the first non-null locality among them,
     * otherwise the feature name of the first address. It returns null when there are no results
     * or the geocoder throws IOException.
     */
    public static String getLocality(Context context, double latitude, double longitude) {
        List<Address> addresses = null;
        String strReturnedAddress = null,  locality = null;
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            addresses = geocoder.getFromLocation(latitude, longitude,
                    5);// Here 5 represents max number of addresses to get.
            if (addresses.size() > 0) {
                strReturnedAddress = addresses.get(0).getFeatureName();
                // Fetch the Locality from the Address
                for (Address adr : addresses) {
                    if (adr.getLocality() != null) {
                        locality = adr.getLocality();
                        break;
                    }
                }
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        if (locality != null) {
            return locality;
        }
        return strReturnedAddress;
    }

    /**
     * This is not an ordering comparison: any textual difference, including a server version that
     * is older, gives 1 ("update available"). Only an exact match gives 0.
     */
    public static int versionCompare(String versionOnServer, String versionInHub) {
        if (versionOnServer.equals(versionInHub)) {
            return 0; //no update available
        }
        return 1;
    }

    /*
     * @param s stringToEncode
     */
    public static String stringMD5(String s) {
        // The result is 32 lowercase hex characters, two per digest byte. The input is encoded
        // with the platform default charset, so the same text can hash differently on another
        // default charset. Null is returned only if MD5 is unavailable.
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        byte[] messageDigest = md.digest(s.getBytes());

        StringBuilder md5Hash = new StringBuilder();
        for (byte b : messageDigest) {
            md5Hash.append(String.format("%02x", b));
        }

        return String.valueOf(md5Hash);
    }

    /**
     * Channels exist only on API 26 and up. On older versions the manager is returned with no
     * channel created, and the NotificationCompat priority and vibration set in
     * createNotificationBuilder apply instead.
     */
    public static NotificationManager createNotificationManager(Context context,  String NOTIFICATION_CHANNEL_ID, String CHANNEL_NAME) {
        NotificationManager mNotificationManager = null;

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist since Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);

            mNotificationManager.createNotificationChannel(channel);
        }
        return mNotificationManager;
    }


    /**
     * Tapping the notification opens MainActivity and dismisses the notification. FLAG_IMMUTABLE
     * is required for PendingIntents on recent Android versions. Request code 0 means every call
     * shares one PendingIntent for MainActivity.
     */
    public static NotificationCompat.Builder createNotificationBuilder(Context context, String NOTIFICATION_CHANNEL_ID) {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_warning_icon)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{0, 300, 2000})// pattern: 300ms vibration at start, then 2000ms pause
                .setAutoCancel(true);
    }


    /**
     * Shows an error dialog for an ApiException. There are two paths: a cause that is a
     * CompositeException is shown message by message, and every other error is shown by its code.
     */
    public static void displayError(Context context, ApiException e) {
        String msg = "";
        Throwable throwable1 = e.getCause();

        if (throwable1 instanceof CompositeException) {
            for (Throwable t : ((CompositeException) throwable1).getExceptions()) {
                // A "no active network" message replaces everything gathered so far with the
                // no-network text and stops the loop. Messages before it are discarded.
                if (t.getMessage().trim().toLowerCase().startsWith("no active network")) {
                    msg = context.getString(R.string.error_no_network);
                    break;
                }
                msg = msg + t.getMessage() + "\n";
            }
            // The "Token exception" check only matches when it was the sole message, because the
            // trimmed, concatenated text must equal it exactly.
            if (msg.trim().equalsIgnoreCase(new String("Token exception"))) {
                msg = context.getString(R.string.error_token);
            }
            DialogHelper okSnackCommon = new DialogHelper(context, DialogHelper.DialogType.ERROR_SIGLE, context.getString(R.string.title_error), msg);
            okSnackCommon.showNoResuleDialog();
            return;
        }

        String errCode = e.getCode(); // error code
        msg = e.getMessage();

        boolean addLan = false;
        AdapterSDK adapterSDK = AdapterSDK.getInstance();
        addLan = adapterSDK.isLanMode();
        // This one code is dropped silently, with no dialog, but only while the SDK is in LAN
        // mode.
        if (errCode.equals("30104") && addLan) {
            return;
        }
        // A localized text is looked up by the name "error_no_" plus the code. If such a string
        // exists it replaces the server message; otherwise getIdentifier returns 0 and the server
        // message is kept.
        final int errorId = context.getResources().getIdentifier("error_no_" + errCode, "string", context.getPackageName());
        if (errorId > 0) {
            msg = context.getString(errorId);
        }
        if (msg.trim().equalsIgnoreCase(new String("Token exception"))) {
            msg =  context.getString(R.string.error_token);
        }
        final String code = errCode;

        // The dialog text is the error_desc format filled with the code and the chosen message.
        DialogHelper okSnackCommon = new DialogHelper(context, DialogHelper.DialogType.ERROR_SIGLE, context.getString(R.string.title_error), context.getString(R.string.error_desc, code, msg));
        okSnackCommon.showNoResuleDialog();
    }

    /**
     * The isHub* checks compare the sign code with one fixed value each. A null device or a null
     * sign code gives false.
     */
    public static boolean isHubUsb(Device host) {
        if (host == null) return false;
        return host.getDeviceSignCode() != null && host.getDeviceSignCode().equals("DD1554");
    }

    public static boolean isHubEthernet(Device host) {
        if (host == null) return false;
        return host.getDeviceSignCode() != null && host.getDeviceSignCode().equals("DD7005");
    }

    public static boolean isHub30(Device host) {
        if (host == null) return false;
        return host.getDeviceSignCode() != null && host.getDeviceSignCode().equals("DD7006");
    }

    public static boolean isHubMouse(Device host) {
        if (host == null) return false;
        return host.getDeviceSignCode() != null && host.getDeviceSignCode().equals("DD7010");
    }

    /**
     * The checks run in a fixed order, and anything that matches none of them, including null, is
     * reported as "2". getHubImgRes follows the same order, so the name and the picture stay
     * consistent.
     */
    public static String getHubModelName(Device host) {
        if (isHub30(host)) {
            return "3";
        } else if (isHubMouse(host)) {
            return "Mouse";
        } else if (isHubEthernet(host)) {
            return "2.1";
        } else if (isHubUsb(host)) {
            return "USB";
        }
        return "2";
    }

    public static int getHubImgRes(Device host) {
        if (isHub30(host)) {
            return R.drawable.ysh3_400;
        }
        if (isHubMouse(host)) {
            return R.drawable.yshmouse_400;
        }
        if (isHubEthernet(host)) {
            return R.drawable.ysh21_400;
        }
        if (isHubUsb(host)) {
            return R.drawable.yshusb_400;
        }
        return R.drawable.ysh2_400;
    }

    /**
     * Each device shall have a unique name
     */
    public static String createDeviceName(Context context, ArrayList<Device> devices) {

        boolean alaisNotFound;
        int i = devices.size();
        String newDeviceAlias;
        while (true) {
            alaisNotFound = true;
            newDeviceAlias = String.format(Locale.getDefault(), "%s #%d", context.getString(R.string.device), ++i);
            for (Device device : devices) {
                if (device.getDeviceAlias() != null &&
                        device.getDeviceAlias().equalsIgnoreCase(newDeviceAlias)) {
                    alaisNotFound = false;
                    break;
                }
            }
            if (alaisNotFound) break;
        }
        return String.format(Locale.getDefault(), "%s #%d", context.getString(R.string.device), i).toUpperCase();
    }

    /**
     * True for exactly the four type codes in the switch. A null device gives false.
     */
    public static boolean isDeviceWifi(Device device) {
        if (device == null) return false;
        switch (device.getDeviceType()) {
            case "22000000":
            case "22000001":
            case "22000002":
            case "22000005":
                return true;
        }
        return false;
    }

    /**
     * The order of checks matters. Demo mode makes every device bidirectional, even null. A
     * one-way radio module is rejected before any type code is checked. Type 22000005 counts only
     * once its limits are set. Types that match no code fall back to "wirelessMode": any non-zero
     * value means bidirectional, and a missing entry means false.
     */
    public static boolean isDeviceBidirectional(Device device) {
        if (AdapterSDK.getInstance().isDemoMode())
            return true;

        if (device == null) return false;

        if (GeneralDeviceType.isOneWayRadioModule(device))
            return false;

        if ("22000000".equals(device.getDeviceType()))
            return true;
        if ("22000002".equals(device.getDeviceType()))
            return true;
        if ("22000005".equals(device.getDeviceType()) && hasDeviceLimitPositionsSet(device))
            return true;
        if ("22000001".equals(device.getDeviceType()))
            return false;

        Cmd.DataCmd wirelessModeCmd = device.getCmd("wirelessMode");
        if (wirelessModeCmd != null) {
            int wirelessMode = (int) wirelessModeCmd.getData();
            return wirelessMode != 0;
        }
        return false;
    }

    /**
     * Type 22000005 always has limit positions. Any other device has them when its wirelessMode is
     * 1, 3 or 4, and does not when the entry is absent.
     */
    public static boolean hasDeviceLimitPositions(Device device) {
        if (device == null) return false;
        if (device.getDeviceType().equals("22000005"))
            return true;
        Cmd.DataCmd wirelessModeCmd = device.getCmd("wirelessMode");
        if (wirelessModeCmd == null) return false;
        int wirelessMode = (int) wirelessModeCmd.getData();
        return 1 == wirelessMode || 3 == wirelessMode || 4 == wirelessMode;
    }

    /**
     * Single devices of a type not in isDeviceWifi are judged by "direction": every value except 2
     * counts as set. All others are judged by "currentState", where 3 or 4 means set.
     */
    public static boolean hasDeviceLimitPositionsSet(Device device) {
        if (device == null) return false;

        if (device.isSingleItem() && !isDeviceWifi(device)) {
            Cmd.DataCmd directionCmd = device.getCmd("direction");
            if (directionCmd == null) return false;
            int direction = (int) directionCmd.getData();
            return 2 != direction;
        }

        Cmd.DataCmd currentStateCmd = device.getCmd("currentState");
        if (currentStateCmd == null) return false;
        int currentState = (int) currentStateCmd.getData();
        Log.d("LIMIT", "hasDeviceLimitPositionsSet() mode = " + currentState);
        return 3 == currentState || 4 == currentState;
    }

    /**
     * A currentState of 4 is the only value that counts. isFavoritePositionSet uses the same test.
     */
    public static boolean hasDeviceThirdPositionSet(Device device) {
        if (device == null) return false;
        Cmd.DataCmd currentStateCmd = device.getCmd("currentState");
        if (currentStateCmd == null) return false;
        int currentState = (int) currentStateCmd.getData();
        return 4 == currentState;
    }

    /**
     * Percent control is fixed by type for three codes. Other devices have it only when
     * wirelessMode equals 1.
     */
    public static boolean hasDevicePercent(Device device) {
        if (device == null) return false;
        if ("22000000".equals(device.getDeviceType()))
            return true;
        if ("22000002".equals(device.getDeviceType()))
            return true;
        if ("22000001".equals(device.getDeviceType()))
            return false;
        Cmd.DataCmd wirelessModeCmd = device.getCmd("wirelessMode");
        if (wirelessModeCmd == null) return false;
        int wirelessMode = (int) wirelessModeCmd.getData();
        return 1 == wirelessMode;
    }

    /**
     * Counts hosts that are both online and verified by HubVerifier. An offline verified hub, or
     * an online unverified one, is not counted.
     */
    public static int getActiveHostsCount(ArrayList<Device> hosts) {
        int c = 0;
        for (Device host : hosts) {
            if (host.isOnline() && HubVerifier.isHubVerified(host)) {
                ++c;
            }
        }
        return c;
    }

    /**
     * Demo mode returns the simulated percent kept by AdapterSDK for this MAC, not the device's
     * reported position.
     */
    public static int getDeviceMotorPercent(Device device) {
        if (AdapterSDK.getInstance().isDemoMode()) {
            return AdapterSDK.getInstance().getDemoDevicePercent(device.getMac());
        }
        return device.getCurrentPosition();
    }

    /**
     * @param device
     * @return motor angle or -1 when unknown
     */
    public static int getDeviceMotorAngle(Device device) {
        if (AdapterSDK.getInstance().isDemoMode()) {
            return AdapterSDK.getInstance().getDemoDeviceAngle(device.getMac());
        }
        // On LAN the target angle is read instead of the current angle, because the later
        // assignment overrides the first lookup.
        Cmd.DataCmd angleCmd = device.getCmd("currentAngle");
        if (AdapterSDK.getInstance().isLan(device)) {
            angleCmd = device.getCmd("targetAngle");
        }
        if (angleCmd == null || angleCmd.getData() == null) {
            return -1;
        }
        return (int) angleCmd.getData();
    }

    /**
     * @param device
     * @return last operation or -1 when unknown
     */
    public static int getDeviceLastOperation(Device device) {
        if (AdapterSDK.getInstance().isDemoMode()) {
            return -1;
        }
        Cmd.DataCmd operationCmd = device.getCmd("operation");
        if (operationCmd == null || operationCmd.getData() == null) {
            return -1;
        }
        return (int) operationCmd.getData();
    }

    /**
     * Membership is decided by equal MAC strings, not by object identity, so a different Device
     * instance with the same MAC still matches.
     */
    public static boolean isDeviceInRoom(Device device, Room room) {
        ArrayList<Device> devices = AdapterSDK.getInstance().getDeviceList(room);
        for (Device d : devices) {
            if (d.getMac().equals(device.getMac())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the device list of each room in turn, and stops at the first room that contains the
     * device.
     */
    public static boolean isDeviceInAnyRoom(Device device) {
        for (Room room : AdapterSDK.getInstance().getRoomList()) {
            if (isDeviceInRoom(device, room)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same currentState rule (3 or 4) as the non-single branch of hasDeviceLimitPositionsSet, but
     * without the direction check.
     */
    public static boolean areBothLimitPositionsSet(Device device) {
        if (device == null) return false;

        Cmd.DataCmd currentStateCmd = device.getCmd("currentState");
        if (currentStateCmd == null) return false;

        int currentState = (int) currentStateCmd.getData();
        return 3 == currentState || 4 == currentState;
    }

    /**
     * @param device
     * @param limitIndex Limit Position Index 1, 2
     * @return limit set/reset
     */
    public static boolean isLimitPositionSet(Device device, int limitIndex) {
        if (device == null) return false;

        // For single devices (except type 22000002), limitIndex is ignored: both limits are
        // reported as set unless direction is 2.
        if (device.isSingleItem() && !device.getDeviceType().equals("22000002")) {
            Cmd.DataCmd directionCmd = device.getCmd("direction");
            if (directionCmd == null) return false;

            int direction = (int) directionCmd.getData();

            return 2 != direction;
        }

        Cmd.DataCmd currentStateCmd = device.getCmd("currentState");
        if (currentStateCmd == null) return false;

        int currentState = (int) currentStateCmd.getData();

        // currentState 3 and 4 set both limits, 2 sets only limit 1, and 1 sets only limit 2. For
        // example, state 1 gives false for index 1 and true for index 2. Any other index gives
        // false.
        switch (limitIndex) {
            case 1:
                return 2 == currentState || 3 == currentState || 4 == currentState;
            case 2:
                return 1 == currentState || 3 == currentState || 4 == currentState;
        }
        return false;
    }

    public static boolean isFavoritePositionSet(Device device) {
        if (device == null) return false;
        Cmd.DataCmd currentStateCmd = device.getCmd("currentState");
        if (currentStateCmd == null) return false;
        int currentState = (int) currentStateCmd.getData();
        return 4 == currentState;
    }

    /**
     * Uses >=, so the limit counts as reached once the count equals the maximum. With five hubs,
     * no more can be added. The room, scene and timer checks below work the same way.
     */
    public static boolean isHubMaxLimit() {
        final int MAX_HUBS = 5;
        return AdapterSDK.getInstance().getHostList().size() >= MAX_HUBS;
    }

    /**
     * Only locations that are not shared count toward the limit, so shared locations never block
     * adding a new one.
     */
    public static boolean isLocationMaxLimit() {
        final int MAX_LOCATIONS = 5;
        int c = 0;
        for (Home l : AdapterSDK.getInstance().getLocationList()) {
            if (!l.isShared()) {
                ++c;
            }
        }
        return c >= MAX_LOCATIONS;
    }

    public static boolean isRoomMaxLimit() {
        final int MAX_ROOMS = 20;
        return AdapterSDK.getInstance().getRoomList().size() >= MAX_ROOMS;
    }

    public static boolean isSceneMaxLimit() {
        final int MAX_SCENES = 20;
        return AdapterSDK.getInstance().getSceneList().size() >= MAX_SCENES;
    }

    /**
     * A timer is kept if any of its rules names a device ("mac") or names a sceneCode that matches
     * an existing scene. Every other timer is deleted, including one with no rules. The delete is
     * registered with the activity, so it runs through the activity's subscriptions.
     */
    public static void deleteOrphanedTimers(BaseActivity context) {
        ArrayList<Scene> scenes = AdapterSDK.getInstance().getSceneList();
        ArrayList<Timer> timers = AdapterSDK.getInstance().getTimerList();
        for (Timer timer : timers) {
            boolean hasMac = false;
            boolean hasScene = false;
            if (!timer.getRules().isEmpty()) {
                for (LinkedHashMap<String, Object> stringObjectLinkedHashMap : timer.getRules()) {
                    // A rule with a "mac" key is decided on that key alone; its sceneCode is never
                    // looked at.
                    if (stringObjectLinkedHashMap.containsKey("mac")) {
                        hasMac = true;
                        break;
                    } else
                    if (stringObjectLinkedHashMap.containsKey("sceneCode")) {
                        String sc = (String) stringObjectLinkedHashMap.get("sceneCode");
                        for (Scene scene : scenes) {
                            if (scene.getSceneCode().equals(sc)) {
                                hasScene = true;
                                break;
                            }
                        }
                        if (hasScene) break;
                    }
                }
            }
            if (!hasScene && !hasMac) {
                context.addObservable(AdapterSDK.getInstance().deleteTimer(timer));
            }
        }
    }

    public static boolean isTimerMaxLimit() {
        final int MAX_TIMERS = 20;
        return AdapterSDK.getInstance().getTimerList().size() >= MAX_TIMERS;
    }

    /**
     * @return target of the scene command, else its operation name, else "???"
     */
    public static String sceneCmdToString(Context context, SceneCmd sceneCmd, GeneralDeviceType generalDeviceType) {
        // The target is returned whenever it is non-null. Otherwise the operation must be a
        // decimal integer string, because Integer.parseInt throws on anything else, and it is
        // turned into the device type's command name.
        String target = sceneCmd.getTarget();
        if (target != null) {
            return target;
        } else {
            String oper = sceneCmd.getOperation();
            if (oper != null) {
                return generalDeviceType.getCommandName(context, Integer.parseInt(oper), true);
            }
        }
        return "???";
    }

    /**
     * @param scene
     * @return counts of astronomical ("astro") and hour ("hour") timers of this scene, as "active/all" when they differ
     */
    public static HashMap<String, String> getSceneTimersInfos(Scene scene) {
        HashMap<String, String> stringStringHashMap = new HashMap<>();
        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;
        ArrayList<Timer> timers = AdapterSDK.getInstance().getSceneTimers(scene);
        // Sunrise and sunset timers count as "astro", and all others count as "hour". A status of
        // 1 marks a timer as active. For example, 3 astro timers with 2 active give "2/3", and 4
        // hour timers with all 4 active give "4".
        for (Timer timer : timers) {
            if (timer.isSunrise() || timer.isSunset()) {
                ++c;
                if (timer.getTimerStatus() == 1/*checked*/) {
                    ++d;
                }
            } else {
                ++a;
                if (timer.getTimerStatus() == 1) {
                    ++b;
                }
            }
        }
        String x, y;
        if (c == d) {
            x = "" + c;
        } else {
            x = d + "/" + c;
        }
        stringStringHashMap.put("astro", x);
        if (a == b) {
            y = "" + a;
        } else {
            y = b + "/" + a;
        }
        stringStringHashMap.put("hour", y);
        return stringStringHashMap;
    }

    /**
     * @param scene
     * @return all devices in this scene
     */
    public static ArrayList<Device> getSceneDevices(Scene scene) {
        // One entry is added per rule, so a device used by several rules of the scene appears that
        // many times.
        ArrayList<Device> sceneDevices = new ArrayList<>();
        for (Rule rule : scene.getSceneRuleList()) {
            Device device = AdapterSDK.getInstance().getDevice(rule.getMac());
            sceneDevices.add(device);
        }
        return sceneDevices;
    }

    /**
     * @param scene
     * @return has any bidirectional device in this scene
     */
    public static boolean hasSceneBidirDevices(Scene scene) {
        // Bidirectionality follows isDeviceBidirectional, so in demo mode this is true for any
        // scene that has at least one rule.
        ArrayList<Device> sceneDevices = getSceneDevices(scene);
        for (Device sceneDevice : sceneDevices) {
            if (Helpers.isDeviceBidirectional(sceneDevice)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param sceneDevices
     * @return has any bidirectional device in this list
     */
    public static boolean hasListBidirDevices(ArrayList<Device> sceneDevices) {
        for (Device sceneDevice : sceneDevices) {
            if (Helpers.isDeviceBidirectional(sceneDevice)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasGroupBidirDevices(Room room) {
        ArrayList<Device> sceneDevices = AdapterSDK.getInstance().getDeviceList(room);
        return hasListBidirDevices(sceneDevices);
    }

    /**
     * @param deviceList
     * @return has any standard (not bidirectional) device in this list
     */
    public static boolean hasListAnyStandardDevices(ArrayList<Device> deviceList) {
        // An empty list gives false. In demo mode this is also false, since every device then
        // counts as bidirectional.
        for (Device sceneDevice : deviceList) {
            if (!Helpers.isDeviceBidirectional(sceneDevice)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param scene
     * @return have standard devices in this scene
     */
    public static boolean hasSceneAnyStandardDevice(Scene scene) {
        ArrayList<Device> sceneDevices = getSceneDevices(scene);
        return hasListAnyStandardDevices(sceneDevices);
    }

    /**
     * Type 22000005 always self-detects its limits. Other devices do so only when wirelessMode is
     * 4. This is a narrower test than hasDeviceLimitPositions, which also accepts modes 1 and 3.
     */
    public static boolean hasDeviceLimitsSelfdetection(Device device) {
        if (device == null) return false;
        if (device.getDeviceType().equals("22000005")) {
            return true;
        }
        Cmd.DataCmd wirelessModeCmd = device.getCmd("wirelessMode");
        if (wirelessModeCmd == null) return false;
        int wirelessMode = (int) wirelessModeCmd.getData();
        Log.d("LIMIT", "hasDeviceLimitsSelfdetection() device: " + device.getDeviceAlias() + " mode = " + wirelessMode);
        return 4 == wirelessMode; //selfDetection
    }

    /**
     * On only at exactly 100 percent. Any lower value, including a demo percent, counts as off.
     */
    public static boolean isSwitchOn(Device device) {
        return Helpers.getDeviceMotorPercent(device) == 100;
    }

    /**
     * Returns null when there is no device, no voltageMode entry, a voltageMode other than 1, or
     * no battery data. Returns -1 when the device is offline, has no batteryLevel entry, or has a
     * value outside every band.
     */
    public static Integer getBatteryLevel(Device device) {
        if (device == null) return null;
        Cmd.DataCmd voltageModeCmd = device.getCmd("voltageMode");
        if (voltageModeCmd == null) return null;
        int voltageMode = (int) voltageModeCmd.getData();
        if (1 == voltageMode) {
            if (!device.isOnline()) {
                return -1;
            }
            Cmd.DataCmd batteryLevelCmd = device.getCmd("batteryLevel");
            if (batteryLevelCmd == null) return -1;
            Object battery = batteryLevelCmd.getData();
            if (battery != null) {
                // The raw reading is divided by 100 and then placed into one of three interleaved
                // sets of bands. For example, 1500 gives 15.0, which is in [14.5, 15.9) and so
                // returns 50. 1200 gives 12.0, in [11.9, 13.2), which returns 100. 1000 gives
                // 10.0, in [8.8, 10.5), which returns 0. 600 gives 6.0, outside every band, which
                // returns -1.
                float battery2battery = (int) battery / 100f;
                if (battery2battery >= 15.9f || (battery2battery >= 11.9f && battery2battery < 13.2f) || (battery2battery >= 7.9f && battery2battery < 8.8f)) {
                    return 100;
                } else if ((battery2battery >= 14.5f && battery2battery < 15.9f) || (battery2battery >= 10.9f && battery2battery < 11.9f) || (battery2battery >= 7.3f && battery2battery < 7.9f)) {
                    return 50;
                } else if ((battery2battery >= 14.2f && battery2battery < 14.5f) || (battery2battery >= 10.6f && battery2battery < 10.9f) || (battery2battery >= 7.1f && battery2battery < 7.3f)) {
                    return 20;
                } else if ((battery2battery >= 14.0f && battery2battery < 14.2f) || (battery2battery >= 10.5f && battery2battery < 10.6f) || (battery2battery >= 7.0f && battery2battery < 7.1f)) {
                    return 10;
                } else if ((battery2battery >= 13.2f && battery2battery < 14.0f) || (battery2battery >= 8.8f && battery2battery < 10.5f) || (battery2battery >= 6.8f && battery2battery < 7.0f)) {
                    return 0;
                } else return -1;
            }
        }
        return null;
    }

    /**
     * True only for the one hub type code. checkFirmwareUpdate uses it to decide whether
     * HubUpdateState must be told about the update.
     */
    public static boolean isDeviceHub(Device device) {
        return device.getDeviceType().equals("02000001");
    }

    /**
     * Offline devices return at once, with no dialog and no request. Otherwise the latest version
     * is fetched, and every success or error callback closes the loading dialog it opened before
     * showing anything else.
     */
    public static void checkFirmwareUpdate(BaseActivity context, Device currentDevice, boolean doNotShowToasts) {
        if (!currentDevice.isOnline()) {
            return;
        }
        final AdapterSDK adapterSDK = AdapterSDK.getInstance();
        context.showLoadingDialog();
        context.addObservable(adapterSDK.getLatestVersion(currentDevice)
                .success(appVersion -> {
                    context.closeLoadingDialog();
                    String lastVersion = appVersion.getLastVersion();
                    String existedFmVer = currentDevice.getFwVersion();
                    boolean isHub = isDeviceHub(currentDevice);
                    // Because versionCompare returns 1 on any difference, a differing server
                    // version is always offered as an update.
                    if (versionCompare(lastVersion, existedFmVer) == 1) {
                        if (isHub) {
                            // The hub MAC is recorded as awaiting an update before the user is
                            // asked, so it stays recorded even when the user declines.
                            HubUpdateState.addHubMacForUpdate(context, currentDevice.getMac());
                        }
                        DialogHelper sc = new DialogHelper(context, DialogHelper.DialogType.ATTENTION_YES_OR_NO, context.getString(R.string.firmware), context.getString(R.string.update_firmware_confirm, lastVersion));
                        // The update request is sent only when the yes/no dialog returns true. A
                        // false answer returned from the update itself shows a toast instead of
                        // the success dialog.
                        if (sc.showYesOrNoDialog()) {
                            context.showLoadingDialog();
                            context.addObservable(adapterSDK.updateFirmware(currentDevice, appVersion.getVersionCode())
                                    .success(ans -> {
                                        context.closeLoadingDialog();
                                        if (ans) {
                                            if (isHub) {
                                                HubUpdateState.onHubUpdated(currentDevice.getMac(), true, context);
                                            }
                                            DialogHelper sc1 = new DialogHelper(context, DialogHelper.DialogType.ATTENTION_SIGLE, context.getString(R.string.firmware), context.getString(R.string.firmware_updated, lastVersion));
                                            sc1.showNoResuleDialog();
                                        } else {
                                            Toast.makeText(context, R.string.error_abnormal_operation, Toast.LENGTH_LONG).show();
                                        }
                                    })
                                    .error((err) -> {
                                        context.closeLoadingDialog();
                                        displayError(context, err);
                                    }));
                        }
                    } else {
                        // An up-to-date hub is reported to HubUpdateState as updated. The
                        // confirmation dialog is skipped when doNotShowToasts is set, which lets
                        // background checks stay silent.
                        if (isHub) {
                            HubUpdateState.onHubUpdated(currentDevice.getMac(), true, context);
                        }
                        if (!doNotShowToasts) {
                            DialogHelper sc1 = new DialogHelper(context, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.firmware, R.string.firmware_is_uptodate);
                            sc1.showNoResuleDialog();
                        }
                    }
                })
                .error((err) -> {
                    context.closeLoadingDialog();
                    displayError(context, err);
                }));
    }

    /**
     * Reads the application context's configuration. An undefined night-mode value is treated as
     * light theme.
     */
    public static boolean isNightMode() {
        int nightModeFlags = app.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is not active, we're using the light theme
                return false;
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we're using dark theme
                return true;
        }
        return false;
    }

    /**
     * helper method shifting the device rotation angle by 90 degrees
     *
     * @param angle - device cmd value
     * @return angle minus 90 degrees
     */
    public static int angleTranslated(int angle) {
        // For example, a command value of 90 gives 0, 180 gives 90, and 0 gives -90.
        final int MIDDLE_OF_ROTATION = 90;
        return angle - MIDDLE_OF_ROTATION;
    }


    /**
     * Kept per MAC in private preferences; 0 (nothing stored) means unset, and the control views
     * then keep their default.
     */
    public static int getDeviceFavoritePercent(Device device) {
        return app.getContext().getSharedPreferences("device_favorite_percent", Context.MODE_PRIVATE).getInt(device.getMac(), 0);
    }

    public static boolean setDeviceFavoritePercent(Device device, int value) {
        // commit() writes synchronously and returns whether the value was stored. A value of 0 is
        // indistinguishable from nothing stored when read back.
        return app.getContext().getSharedPreferences("device_favorite_percent", Context.MODE_PRIVATE).edit().putInt(device.getMac(), value).commit();
    }

}
