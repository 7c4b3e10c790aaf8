/*
 * Static helpers for an SDK. They mask tokens, codes, e-mails and location or logo fields in JSON
 * responses, MQ messages and query-style log lines. They also shrink bitmap files, compare and
 * format strings and arrays, read app info without a Context, and check network reachability.
 * Scrubbing starts in the URL-specific remove*Msg methods, which walk nested JSON arrays and hand
 * each object to removeMsg; removeMsg edits it in place with the encryption* masking helpers, and
 * JSON parse errors are rethrown unchecked through sneakyThrow. Reachability checks pick regional
 * targets by the default time zone and bound each probe with a one-thread executor and a
 * three-second wait.
 */
package com.solmeno.id3.sdk.utils;

import static android.util.Log.ASSERT;
import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Shared instance for calling the instance method deleteFile; every other member is static and
     * needs no instance.
     */
    public static final Utils INSTANCE = new Utils();

    /**
     * Deletes the files that exist; false when one of them could not be deleted.
     */
    public boolean deleteFile(List<File> files) {
        // Files that do not exist count as deleted, and the loop keeps going after a failure so
        // every file is tried; an empty list gives true.
        boolean deleted = true;
        for (File file : files) {
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    /**
     * Static and shared by every caller of generateTimeBasedMsgId; the pattern yields 17 digits,
     * from the four-digit year down to milliseconds, in the default time zone.
     */
    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * Regional targets: the no-argument reachability checks use the CN pair when the default zone
     * is Asia/Shanghai and the EU pair otherwise; each IP goes to the ICMP ping and each domain to
     * the TCP or isReachable probe.
     */
    private static String pingIPAddressCN = "223.6.6.6";
    private static String pingDomainCN = "www.baidu.com";
    private static String pingIPAddressEU = "8.8.8.8";
    private static String pingDomainEU = "www.google.com";

    /**
     * Shrinks an image file in place until its JPEG encoding fits targetSize or the dimensions can
     * halve no further; a file already at or under targetSize is left untouched and the same File
     * object is returned either way.
     */
    public static File compressBmpFileToTargetSize(File file, long targetSize) {
        long fileSize = file.length();
        // 压缩大于targetSize，进行压缩
        if (fileSize > targetSize) {
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            // The options object is filled in by the decode, so outWidth and outHeight hold the
            // full decoded size used as the starting dimensions.
            Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath(),
                    newOpts);
            int w = newOpts.outWidth;
            int h = newOpts.outHeight;
            // 高保真压缩到targetSize以下

            w /= 2;
            // The first pass always halves both sides before any size check; for example,
            // 4000x3000 is re-encoded at 2000x1500 first.
            h /= 2;

            // The loop test is compressCount <= maxCompressCount, so up to 11 more halvings follow
            // the first one; it also stops once either side reaches 1, since w > 1 && h > 1 must
            // hold to go on.
            int maxCompressCount = 10;
            int compressCount = 0;

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            image = generateScaledBmp(image, w, h, os, 100);
            while (os.size() > targetSize && compressCount <= maxCompressCount && w > 1 && h > 1) {
                w /= 2;
                h /= 2;
                compressCount++;
                // The stream must be emptied before each re-encode, because generateScaledBmp
                // appends to it and os.size() is what gets compared with targetSize.
                os.reset();
                image = generateScaledBmp(image, w, h, os, 100);
            }
            // Overwrites the original file with the last JPEG bytes; any write error is only
            // printed, and the file is still returned.
            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(os.toByteArray());
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Java source bytes are compared against the UTF-8 encoding of U+FEFF; getBytes and the new
     * String both use the platform default charset, so the bytes after the three-byte prefix are
     * decoded back with that charset.
     */
    public static String deleteUTF8Bom(String str) {
        final byte[] BOM_FLAG = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
        final byte[] strBytes = str.getBytes();
        if (strBytes.length >= 3 && strBytes[0] == BOM_FLAG[0] && strBytes[1] == BOM_FLAG[1]
                && strBytes[2] == BOM_FLAG[2]) {
            str = new String(strBytes, 3, strBytes.length - 3);
        }
        return str;
    }


    /**
     * Splits accessToken on the regex and returns the piece at index star; for example,
     * "user@host" with "@" and 0 gives "user". An index beyond the pieces throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String encryptionSpit(String accessToken, String regex, Integer star) {
        String[] old = accessToken.split(regex);
        return old[star].isEmpty()||old[star]==null?"":old[star];
    }


    /**
     * Masks the middle of a value and keeps its ends; removeMsg uses (8, 8) for tokens and codes,
     * and removePwd uses larger starts so the key prefix of a log line is kept too.
     */
    public static String encryptionString(String accessToken, Integer star, Integer end) {
        int length = accessToken.length();

        StringBuffer sb = new StringBuffer();
        // No longer than star + end: every character is masked, so nothing of the value leaks.
        if (length <= star + end) {
            for (int i = 0; i < length; i++) {
                sb.append("*");
            }
            return sb.toString();
        }

        for (int i = 0; i < length; i++) {
            // Keeps the first star and the last end characters and masks the rest, e.g. a
            // 20-character value with (8, 8) keeps 8, masks 4, keeps 8. A value exactly star + end
            // long is fully masked above.
            if (i >= star && i < length - end) {
                sb.append("*");
            } else {
                sb.append(accessToken.charAt(i));
            }
        }
        return sb.toString();
    }


    /**
     * Masks the leading characters and keeps the tail: a value shorter than star is fully masked.
     * Otherwise indices 0 through star are masked, which is star + 1 characters; for example,
     * "HomeWifi" with 4 becomes "*****ifi", and a value exactly star long is fully masked.
     */
    public static String encryptionStringFrom(String string, Integer star) {
        int length = string.length();
        StringBuffer sb = new StringBuffer();
        if (length < star) {
            for (int i = 0; i < length; i++) {
                sb.append("*");
            }
            return sb.toString();
        }

        for (int i = 0; i < length; i++) {
            if (i > star) {
                sb.append(string.charAt(i));
            } else {
                sb.append("*");
            }
        }
        return sb.toString();
    }

    /**
     * Compares two CharSequences, returning true if they represent
     * equal sequences of characters.
     *
     * <p><code>null</code>s are handled without exceptions. Two <code>null</code>
     * references are considered to be equal. The comparison is <b>case sensitive</b>.</p>
     *
     * <pre>
     * equals(null, null)   = true
     * equals(null, "abc")  = false
     * equals("abc", null)  = false
     * equals("abc", "abc") = true
     * equals("abc", "ABC") = false
     * </pre>
     *
     * @param a the first CharSequence or {@code null}
     * @param b the second CharSequence or {@code null}
     * @return {@code true} if the CharSequences are equal (case-sensitive), or both {@code null}
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) return true;
        if (a != null && b != null) {
            int length = a.length();
            if (length == b.length()) {
                // Two Strings use String.equals; any other mix of CharSequence types is compared
                // one char at a time, so a StringBuilder and a String with the same chars are
                // equal.
                if (a instanceof String && b instanceof String) {
                    return a.equals(b);
                } else {
                    for (int i = 0; i < length; i++) {
                        if (a.charAt(i) != b.charAt(i)) return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plain equality first; only on a mismatch are both sides compared again with any leading
     * UTF-8 BOM stripped. A null first argument throws NullPointerException.
     */
    public static boolean equlsTwoString(String one, String two) {
        if (!one.equals(two)) {
            if (deleteUTF8Bom(one).equals(deleteUTF8Bom(two))) {
                return true;
            } else return false;
        }
        return true;
    }

    /**
     * Both inputs are encoded as UTF-8 and passed to AESUtils, and the result is returned as a hex
     * string; any failure is logged under the "multicast" tag and gives null.
     */
    public static String generateLanControlAccessToken(String uuid, String key) {
        try {
            byte[] uuidBytes = uuid.getBytes("utf-8");
            byte[] keyBytes = key.getBytes("utf-8");
            String accessToken = AESUtils.encryptAES2HexString(uuidBytes, keyBytes);
            return accessToken;
        } catch (Exception e) {
            Logger.t("multicast").w("generateLanControlAccessToken  error :%s", e);
            return null;
        }
    }


    /**
     * Draws the whole source (a null src rect means the full bitmap) scaled into a new w by h
     * ARGB_8888 bitmap, then appends its JPEG encoding at the given quality to os.
     */
    private static Bitmap generateScaledBmp(Bitmap image, int w, int h,
                                            ByteArrayOutputStream os, final int quality) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); // RGB32

        Canvas canvas = new Canvas(bmp);
        Rect src = null;

        Rect dest = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        Paint paint = null;

        canvas.drawBitmap(image, src, dest, paint);

        // The source is recycled once it has been drawn, and the returned bitmap becomes the next
        // source, so each halving rescales the previous output, not the original decode.
        if (!image.isRecycled()) {
            image.recycle();
        }

        bmp.compress(Bitmap.CompressFormat.JPEG, quality, os);

        return bmp;

    }

    /**
     * Returns an empty string when the throwable or any cause in its chain is an
     * UnknownHostException; otherwise it prints the full trace into a string.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        Throwable t = tr;
        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "";
            }
            t = t.getCause();
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        tr.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    public static String peakThrowableCallStack(Throwable tr) {
        if (tr != null) {
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The trace is written as UTF-8, but os.toString() decodes it with the platform
                // default charset; an encoding error is logged and gives an empty string.
                tr.printStackTrace(new PrintStream(os, true, "utf-8"));
                return os.toString();
            } catch (Exception e) {
                Logger.e("peakThrowableCallStack, error %s", e);
            }
        }
        return "";
    }

    /**
     * Non-arrays use their own toString and null gives "null"; arrays go to the matching Arrays
     * overload.
     */
    public static String toString(Object object) {
        if (object == null) {
            return "null";
        }
        if (!object.getClass().isArray()) {
            return object.toString();
        }
        if (object instanceof boolean[]) {
            return Arrays.toString((boolean[]) object);
        }
        if (object instanceof byte[]) {
            return Arrays.toString((byte[]) object);
        }
        if (object instanceof char[]) {
            return Arrays.toString((char[]) object);
        }
        if (object instanceof short[]) {
            return Arrays.toString((short[]) object);
        }
        if (object instanceof int[]) {
            return Arrays.toString((int[]) object);
        }
        if (object instanceof long[]) {
            return Arrays.toString((long[]) object);
        }
        if (object instanceof float[]) {
            return Arrays.toString((float[]) object);
        }
        if (object instanceof double[]) {
            return Arrays.toString((double[]) object);
        }
        // deepToString also expands nested arrays, e.g. new Object[]{new int[]{1, 2}} prints as
        // [[1, 2]].
        if (object instanceof Object[]) {
            return Arrays.deepToString((Object[]) object);
        }
        return "Couldn't find a correct type for the object";
    }


    /**
     * Maps android.util.Log priority constants to their names; any other value gives "UNKNOWN".
     */
    public static String logLevel(int value) {
        switch (value) {
            case VERBOSE:
                return "VERBOSE";
            case DEBUG:
                return "DEBUG";
            case INFO:
                return "INFO";
            case WARN:
                return "WARN";
            case ERROR:
                return "ERROR";
            case ASSERT:
                return "ASSERT";
            default:
                return "UNKNOWN";
        }
    }

    public static boolean isDebug() {
        try {
            // Reflection on ActivityThread.currentApplication gets the process Application without
            // a Context being passed in; the same lookup is used by getString.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentApplication");
            Application app = (Application) method.invoke(null, (Object[]) null);
            if (app != null) {
                ApplicationInfo info = app.getApplicationInfo();
                // True only when FLAG_DEBUGGABLE is set in the app's flags; a null application or
                // any reflection failure gives false.
                return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true if the string is null or 0-length.
     *
     * @param str the string to be examined
     * @return true if str is null or zero length
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * 生成 基于时间的 (时间戳）消息 ID
     */
    public static String generateTimeBasedMsgId() {
        return TIME_FORMAT.format(new Date());
    }

    /**
     * 生成 基于UUID的 消息ID,示例 “F3D8D9384B0F4432A69BF2F75ED7DC70”
     */
    public static String generateUuidBasedMsgId() {
        // A random UUID without its four hyphens, upper-cased, leaving 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
    }

    public static String getCurrentTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    public static String getVersion(Context context) {
        try {
            // Reads the versionName of the calling package; a lookup failure is printed and gives
            // an empty string.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getString(int resId) {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentApplication");
            Application app = (Application) method.invoke(null, (Object[]) null);
            if (app != null) {
                // Resolves the resource through the current Application; when it is null or the
                // reflection fails, the result is an empty string.
                return app.getString(resId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static NetworkInterface getWiFiNetworkInterface() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface element = networkInterfaces.nextElement();
                // Picks the first interface whose name starts with "wlan" and has at least one
                // address; an interface with no address is skipped. When none match, or
                // enumeration throws, the result is null.
                if (element != null && element.getName().startsWith("wlan")) {
                    Enumeration<InetAddress> inetAddresses = element.getInetAddresses();
                    if (inetAddresses.hasMoreElements()) {
                        return element;
                    }
                }
            }
        } catch (Exception e) {
            Logger.w("getWiFiNetworkInterface", e);
        }
        return null;
    }

    /**
     * Reverses generateLanControlAccessToken: the hex token is decrypted with the UTF-8 key bytes,
     * and the plain bytes are decoded with the platform default charset; any failure is logged and
     * gives null.
     */
    public static String parseLanControlAccessToken(String accessToken, String key) {
        try {
            byte[] keyBytes = key.getBytes("utf-8");
            byte[] uuidBytes = AESUtils.decryptHexStringAES(accessToken, keyBytes);
            String uuid = new String(uuidBytes);
            return uuid;
        } catch (Exception e) {
            Logger.t("multicast").w("parseLanControlAccessToken  error :%s", e);
            return null;
        }
    }

    public static String removeDeviceLogoMsg(String url, String data) {
        try {
            // Only the device list endpoint is rewritten; any other URL gets data back unchanged
            // without being parsed.
            if (url.equals("https://api.example:8443/userCenter/deviceService/listWithSlaves")) {
                JSONObject object = new JSONObject(data);
                if (object.has("devices")) {
                    // The casts assume "devices" is an array of objects and "childs" likewise;
                    // another shape throws ClassCastException rather than JSONException.
                    JSONArray devices = (JSONArray) object.get("devices");
                    for (int j = 0; j < devices.length(); j++) {
                        JSONObject device = (JSONObject) devices.get(j);
                        removeMsg(device);
                        if (device.has("childs")) {
                            JSONArray childs = (JSONArray) device.get("childs");
                            for (int k = 0; k < childs.length(); k++) {
                                JSONObject child = (JSONObject) childs.get(k);
                                removeMsg(child);
                            }
                        }
                    }
                    // removeMsg has already changed the array's objects in place, so removing and
                    // putting the same array back leaves the same content.
                    object.remove("devices");
                    object.put("devices", devices);
                }
                return object.toString();
            }
            return data;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public static String removeLocationMsg(String url, String data) {
        try {
            // Only the areas-with-devices endpoint is rewritten; other URLs return data unchanged.
            if (url.equals("https://api.example:8443/userCenter/areaService/getAreasWithDevices")) {
                JSONObject object = new JSONObject(data);
                if (object.has("areas")) {
                    JSONArray areas = (JSONArray) object.get("areas");
                    for (int i = 0; i < areas.length(); i++) {
                        JSONObject area = (JSONObject) areas.get(i);
                        // Paths scrubbed: each area, its devices, each entry of its childAreas,
                        // each entry of those entries' childAreas, and the devices of that third
                        // level.
                        removeMsg(area);

                        if (area.has("devices")) {
                            JSONArray devices = (JSONArray) area.get("devices");
                            for (int j = 0; j < devices.length(); j++) {
                                JSONObject device = (JSONObject) devices.get(j);
                                removeMsg(device);
                            }
                        }
                        if (area.has("childAreas")) {
                            JSONArray child = (JSONArray) area.get("childAreas");
                            for (int m = 0; m < child.length(); m++) {
                                JSONObject childArea = (JSONObject) child.get(m);
                                removeMsg(childArea);

                                if (childArea.has("childAreas")) {
                                    JSONArray childArray = (JSONArray) childArea.get("childAreas");
                                    for (int x = 0; x < childArray.length(); x++) {
                                        JSONObject childs = (JSONObject) childArray.get(x);
                                        removeMsg(childs);
                                        if (childs.has("devices")) {
                                            JSONArray devices = (JSONArray) childs.get("devices");
                                            for (int n = 0; n < devices.length(); n++) {
                                                JSONObject child_child = (JSONObject) devices.get(n);
                                                removeMsg(child_child);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    object.remove("areas");
                    object.put("areas", areas);
                }
                return object.toString();
            } else {
                return data;
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Parses data first, so malformed JSON throws even for URLs that return a fixed body. The
     * top-level object is scrubbed here and used only by the default branch.
     */
    public static String removeLogoMsg(String url, String data) {
        try {
            JSONObject object = new JSONObject(data);
            removeMsg(object);
            switch (url) {
                case "https://api.example:8443/userCenter/areaService/getAreasWithDevices": {
                    // The area, scene and device delegates re-parse the original data string
                    // instead of using object, and each applies removeMsg only inside its named
                    // array.
                    data = removeLocationMsg(url, data);
                    return data;
                }
                case "https://api.example:8443/userCenter/sceneService/getScenes": {
                    data = removeSceneLogoMsg(url, data);
                    return data;
                }
                case "https://api.example:8443/userCenter/deviceService/listWithSlaves": {
                    data = removeDeviceLogoMsg(url, data);
                    return data;
                }
                // The batch data model response is replaced whole by a fixed body holding only
                // retCode.
                case "https://api.example:8443/userCenter/deviceService/getBatchDataModel":
                    data = "{\"retCode\":\"20000\"}";
                    return data;
                default:
                    data = object.toString();
                    break;
            }
            return data;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Scrubs the top level, then rebuilds "content" from its toString. That turns a content given
     * as a JSON string or as an object into a JSONObject before it is scrubbed. Malformed content
     * throws through sneakyThrow.
     */
    public static String removeMqMsg(String message) {
        try {
            JSONObject object = new JSONObject(message);
            removeMsg(object);
            if (object.has("content")) {
                JSONObject content = new JSONObject(object.get("content").toString());
                removeMsg(content);
                object.remove("content");
                object.put("content", content);

                // The devices array is read from the top-level object, not from content, and only
                // when content is present; each device and each of its rules is scrubbed.
                if (object.has("devices")) {
                    JSONArray devices = (JSONArray) object.get("devices");
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject device = (JSONObject) devices.get(i);
                        removeMsg(device);

                        if (device.has("rules")) {
                            JSONArray rules = (JSONArray) device.get("rules");
                            for (int j = 0; j < rules.length(); j++) {
                                JSONObject rule = (JSONObject) rules.get(j);
                                removeMsg(rule);
                            }
                        }
                    }
                }
                return object.toString();
            }
            // Without a content field, only the top-level scrub is applied.
            return object.toString();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Edits the object in place and returns it: logo fields and lat/lng are dropped, while
     * identifiers are masked but kept so the fields still appear.
     */
    private static JSONObject removeMsg(JSONObject object) {
        try {
            if (object.has("lat")) {
                object.remove("lat");
            }
            if (object.has("lng")) {
                object.remove("lng");
            }
            if (object.has("logo")) {
                object.remove("logo");
            }
            if (object.has("deviceLogo")) {
                object.remove("deviceLogo");
            }
            // ssid and modelCode go through toString, so non-string values are masked too; ssid
            // keeps only the characters after index 4.
            if (object.has("ssid")) {
                String ssid = object.get("ssid").toString();
                ssid = encryptionStringFrom(ssid, 4);
                object.put("ssid", ssid);
            }
            if (object.has("modelCode")) {
                String modelCode = object.get("modelCode").toString();
                modelCode = encryptionString(modelCode, 8, 8);
                object.put("modelCode", modelCode);
            }
            if (object.has("areaLogo")) {
                object.remove("areaLogo");
            }
            if (object.has("sceneLogo")) {
                object.remove("sceneLogo");
            }
            if (object.has("logoUrl")) {
                object.remove("logoUrl");
            }
            if (object.has("deviceLogo")) {
                object.remove("deviceLogo");
            }
            // The token and code fields are cast to String, so a non-string value throws
            // ClassCastException; each keeps its first 8 and last 8 characters, and a value of 16
            // or fewer characters is fully masked.
            if (object.has("accessToken")) {
                String accessToken = (String) object.get("accessToken");
                object.remove("accessToken");
                accessToken = encryptionString(accessToken, 8, 8);
                object.put("accessToken", accessToken);
            }
            if (object.has("refreshToken")) {
                String refreshToken = (String) object.get("refreshToken");
                object.remove("refreshToken");
                refreshToken = encryptionString(refreshToken, 8, 8);
                object.put("refreshToken", refreshToken);
            }
            if (object.has("userCode")) {
                String userCode = (String) object.get("userCode");
                object.remove("userCode");
                userCode = encryptionString(userCode, 8, 8);
                object.put("userCode", userCode);
            }
            if (object.has("appCode")) {
                String appCode = (String) object.get("appCode");
                object.remove("appCode");
                appCode = encryptionString(appCode, 8, 8);
                object.put("appCode", appCode);
            }

            // Keeps only the local part before the first "@"; a value that starts with "@" becomes
            // an empty string.
            if (object.has("email")) {
                String email = (String) object.get("email");
                object.remove("email");
                email = encryptionSpit(email, "@", 0);
                object.put("email", email);
            }

            return object;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Handles one piece of an &-separated line. For a field written as name=value, the keep counts
     * equal the key-and-equals length plus 8: "accessToken=" is 12 chars so 20 are kept,
     * "refreshToken=" 13 so 21, "appCode=" 8 so 16, and "userCode=" 9 so 17; the last 8 are kept
     * too.
     */
    public static String removePwd(String line) {
        if (line.startsWith("accessToken")) {
            line = encryptionString(line, 20, 8);
        } else if (line.startsWith("refreshToken")) {
            line = encryptionString(line, 21, 8);
        } else if (line.startsWith("password") || line.startsWith("oldPwd")
                || line.startsWith("lat") || line.startsWith("lng")
                || line.startsWith("\"lat\"") || line.startsWith("\"lng\"")) {
            // Password, old password and coordinate pieces become empty, and encryptionString then
            // leaves them out.
            line = "";
        } else if (line.startsWith("appCode")) {
            line = encryptionString(line, 16, 8);
        } else if (line.startsWith("userCode")) {
            line = encryptionString(line, 17, 8);
        } else if (line.startsWith("email") || line.startsWith("loginName")) {
            // Splits on the URL-encoded "@" and keeps what precedes it, e.g. "email=user%40host"
            // becomes "email=user".
            line = encryptionSpit(line, "%40", 0);
        }
        return line;
    }

    public static String removeSceneLogoMsg(String url, String data) {
        try {
            if (url.equals("https://api.example:8443/userCenter/sceneService/getScenes")) {
                JSONObject object = new JSONObject(data);
                if (object.has("scenes")) {
                    JSONArray scenes = (JSONArray) object.get("scenes");
                    for (int i = 0; i < scenes.length(); i++) {
                        JSONObject scene = (JSONObject) scenes.get(i);
                        removeMsg(scene);

                        if (scene.has("rules")) {
                            JSONArray rules = (JSONArray) scene.get("rules");
                            for (int j = 0; j < rules.length(); j++) {
                                JSONObject rule = (JSONObject) rules.get(j);
                                removeMsg(rule);
                            }
                        }
                    }
                    object.remove("scenes");
                    object.put("scenes", scenes);
                }
                return object.toString();
            } else {
                return data;
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    //移除日志中的敏感信息
    public static String encryptionString(String line) {
        // Splits a query-style line on "&", passes each piece through removePwd, and joins the
        // non-empty results with newlines. For example, "password=p&lang=en" gives "lang=en".
        int length = line.length();
        StringBuffer sb = new StringBuffer();
        String[] split = line.split("&");
        for (int i = 0; i < split.length; i++) {
            split[i] = removePwd(split[i]);
            if (!split[i].isEmpty()) {
                sb.append(split[i]);
                if (i != split.length - 1) {
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 检查网络连通性
     */
    public static boolean isAvailableByJavaNetApi() {
        String pingIpAddress;
        // The chosen value is a domain name, not an IP; InetAddress.getByName resolves it inside
        // the overload.
        if ("Asia/Shanghai".equals(TimeZone.getDefault().getID())) {
            pingIpAddress = pingDomainCN;
        } else {
            pingIpAddress = pingDomainEU;
        }
        return isAvailableByJavaNetApi(pingIpAddress);
    }


    /**
     * 检测网络是否可连接
     */
    public static boolean isAvailableByPing() {

        String domain;
        String inetAddress;
        if ("Asia/Shanghai".equals(TimeZone.getDefault().getID())) {
            domain = pingDomainCN;
            inetAddress = pingIPAddressCN;
        } else {
            domain = pingDomainEU;
            inetAddress = pingIPAddressEU;
        }
        // ICMP ping of the regional IP comes first; only if it fails is a TCP connect to the
        // regional domain on port 80 tried, and that connect's result is returned.
        boolean result = isAvailableByPing(inetAddress);
        if (!result) {
            Logger.d("ping %s by icmp fail ", inetAddress);
            result = isAvailableByTcpConnect(domain, 80);
            Logger.d("ping %s by tcp %s ", domain, (result ? "success" : "fail"));
        }
        return result;
    }


    /**
     * 通过tcp  握手检测 host  tcp 连接是否可用
     */
    public static boolean isAvailableByTcpConnect(String host, int port) {

        try {
            // A zero or negative port falls back to 80; the copy is taken because the anonymous
            // Callable can only capture effectively final locals.
            int port_temp = (port <= 0 ? 80 : port);
            // The probe runs on its own one-thread executor so the caller's wait, DNS lookup
            // included, can be capped by future.get.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            //submit a thread do tcp connect
            Future<Boolean> future = executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Socket connection = new Socket();
                    try {
                        InetAddress remoteHostAddress = InetAddress.getByName(host);
                        // A name that resolves to a private, link-local, loopback or wildcard
                        // address gives false without any connect.
                        if (remoteHostAddress != null) {
                            //请求域名ip合法性检查
                            if (remoteHostAddress.isSiteLocalAddress()
                                    || remoteHostAddress.isLinkLocalAddress()
                                    || remoteHostAddress.isLoopbackAddress()
                                    || remoteHostAddress.isAnyLocalAddress()
                            ) {
                                Logger.w("The host(%s) ip %s Got is not correct", host, remoteHostAddress.getHostAddress());
                                return Boolean.FALSE;
                            }
                            // The connect timeout is 3000 ms; a refused or timed-out connect
                            // raises IOException, which is logged and falls through to false.
                            connection.connect(new InetSocketAddress(remoteHostAddress, port_temp), 3000);
                            boolean isConnected = connection.isConnected();
                            Logger.d("TcpConnect test, The host(%s) ip is %s,conn:%b ", host, remoteHostAddress.getHostAddress(), isConnected);
                            return isConnected;
                        } else return Boolean.FALSE;
                    } catch (IOException e) {
                        Logger.w("isAvailableByTcpConnect, error: %s", e);
                    } finally {
                        // The socket is closed on every path, including after a successful
                        // connect, so the probe never leaves a connection open.
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return Boolean.FALSE;
                }
            });
            //wait future Execute finish
            executor.shutdown();
            // shutdown lets the submitted task finish but accepts no more work; if it takes longer
            // than 3 seconds, get throws TimeoutException, which the catch turns into false while
            // the worker may still be running.
            boolean result = future.get(3, TimeUnit.SECONDS);
            return result;

        } catch (Exception ex) {
            Logger.d("isAvailableByTcpConnect error:" + ex);
            return false;
        }
    }

    public static boolean isAvailableByJavaNetApi(String ipAddress) {
        if (ipAddress == null || ipAddress.length() <= 0) {
            // A null or empty address falls back to a fixed default.
            ipAddress = "223.5.5.5";
        }
        try {
            final String ip = ipAddress;
            ExecutorService executor = Executors.newFixedThreadPool(1);
            Future<Boolean> future = executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    try {
                        // isReachable waits up to 3000 ms, and the outer get waits at most 3
                        // seconds; any exception inside or outside the task gives false.
                        return InetAddress.getByName(ip).isReachable(3000);
                    } catch (Exception e) {
                        e.toString();
                        return Boolean.FALSE;
                    }
                }
            });
            executor.shutdown();
            boolean b = future.get(3, TimeUnit.SECONDS);
            return b;
        } catch (Exception ex) {
            ex.toString();
        }
        return false;
    }


    public static boolean isAvailableByPing(String ipAddress) {
        if (ipAddress == null || ipAddress.length() <= 0) {
            ipAddress = "223.5.5.5";
        }


        // One echo request (-c 1) with a three-second overall deadline (-w 3); the target is
        // inserted as given into the shell command.
        String command = String.format("ping -c 1 -w 3 %s", ipAddress);
        ShellUtils.CommandResult res = ShellUtils.execCmd(command, false);
        // Reachable only when the command's result code is 0; the output and error text are only
        // logged.
        boolean result = res.result == 0;
        if (!TextUtils.isEmpty(res.errorMsg)) {
            Logger.d("ping %s message: %s", ipAddress, res.errorMsg);
        }
        if (!TextUtils.isEmpty(res.successMsg)) {
            Logger.d("ping %s message :%s", ipAddress, res.successMsg);
        }
        return result;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so the compiler does not require
        // the checked JSONException to be declared, and the original exception propagates
        // unwrapped. The RuntimeException return type exists so callers can write throw
        // sneakyThrow(e); the method never returns normally.
        throw (T) thrown;
    }

}
