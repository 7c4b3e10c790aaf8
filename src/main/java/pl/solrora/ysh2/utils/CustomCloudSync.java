/*
 * Uploads the user's timer seconds to a remote HTTPS endpoint whenever a persisted sync-needed
 * flag is set. setSyncNeeded raises the flag, bumps a generation counter and enqueues
 * CustomCloudSyncWorker, whose startWork calls upload. upload builds the payload from the
 * AdapterSDK timers on a new thread and POSTs it, and a 200 reply clears the flag. If the
 * generation changed while the request was in flight, the flag is raised again, so the newer
 * change is not lost.
 */
package pl.solrora.ysh2.utils;

import android.content.Context;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.solmeno.id3.sdk.data.Timer;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import pl.solrora.ysh2.AdapterSDK;

public class CustomCloudSync {
    private static final String CLOUD_URL = "https://sync-service.example/pub/ysh/set-data.php";

    // Bumped on every change that needs a sync, so an upload can tell if a newer change arrived.
    private static final AtomicInteger syncGeneration = new AtomicInteger();

    public static void upload(Context context){
        Log.d("STG_SYNC_WORKER", "startWork: ");

        if(!isSyncNeeded(context)) {
            Log.d("STG_SYNC_WORKER", "sync not needed");
            return;
        }

        new Thread(() -> {
            // The generation is read before sending because sendDataToCloud clears the flag on
            // success; if setSyncNeeded ran meanwhile (read 3, now 4), the flag is set true again
            // and another worker is queued.
            int generation = syncGeneration.get();
            if (sendDataToCloud(context, AdapterSDK.getInstance().getCurrentUser().getUserCode(), prepareData())
                    && generation != syncGeneration.get()) {
                setSyncNeeded(context);
            }
        }).start();
    }

    public static boolean isSyncNeeded(Context context) {
        Boolean isSyncNeeded = Cache.restoreObject(context, Cache.SHOULD_SYNC_TIMERS, Boolean.class);
        Log.d("STG_SYNC_WORKER", "should sync = " + isSyncNeeded);
        // An absent entry (null) counts as needed, so syncing keeps happening until the first
        // successful upload stores false.
        return isSyncNeeded == null || isSyncNeeded.booleanValue();
    }

    public static boolean setSyncNeeded(Context context) {
        // Bumped before the flag is stored, so an upload already running sees the change when it
        // finishes.
        syncGeneration.incrementAndGet();
        boolean stored = setSyncNeeded(context, true);
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(CustomCloudSyncWorker.class).build());
        return stored;
    }

    public static boolean setSyncNeeded(Context context, boolean isSyncNeeded) {
        return Cache.storeObject(context, Cache.SHOULD_SYNC_TIMERS, isSyncNeeded);
    }

    private static String prepareData() {
        Log.d("STG_SYNC_WORKER", "preparing data ...");

        // Unix time in seconds, shared by every timer entry of one upload.
        Long timestamp = System.currentTimeMillis() / 1000;

        Map data = new HashMap();
        for (Timer timer : AdapterSDK.getInstance().getTimerList()) {
            // Sunrise and sunset timers are left out; each other timer becomes an entry keyed by
            // its timer code, e.g. code T1 with 3600 seconds gives
            // {"T1":{"seconds":3600,"timestamp":<now>}}.
            if (!timer.isSunrise() && !timer.isSunset()) {
                Map timerData = new HashMap();
                timerData.put("seconds", (long) timer.getSecond());
                timerData.put("timestamp", timestamp);
                data.put(timer.getTimerCode(),  timerData);
            }
        }

        return "o=set-timers-seconds&timersData=" + new Gson().toJson(data);
    }

    private static boolean sendDataToCloud(Context context, String uid, String dataParamsQuery) {
        // The user code goes first, so the body reads
        // uid=<code>&o=set-timers-seconds&timersData=<json>.
        dataParamsQuery = "uid=" + uid + "&" + dataParamsQuery;

        Log.d("STG_SYNC_WORKER", "sending data to cloud: " + dataParamsQuery);

        HttpsURLConnection httpsURLConnection = null;
        try {
            URL url = new URL(CLOUD_URL);
            httpsURLConnection = (HttpsURLConnection)url.openConnection();

            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("Accept", "text/html");
            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setDoInput(true);

            OutputStream os = httpsURLConnection.getOutputStream();
            // getBytes() encodes with the platform default charset.
            os.write(dataParamsQuery.getBytes());
            os.flush();
            os.close();

            int resCode = httpsURLConnection.getResponseCode();

            // Only HTTP 200 counts as success: the body is read and discarded, then the flag is
            // cleared. Any other code or any exception returns false and leaves the flag set, so
            // the next upload retries.
            if (resCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader br=new BufferedReader(new InputStreamReader(
                        httpsURLConnection.getInputStream()));

                String line = null;
                StringBuffer response = new StringBuffer();
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                br.close();

                Log.d("STG_SYNC_WORKER", "Data sent successfully!");
                setSyncNeeded(context, false);
                return true;
            } else {
                Log.d("STG_SYNC_WORKER", String.valueOf(httpsURLConnection.getResponseCode()));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }

        return false;
    }
}
