/*
 * Handler that lets delayed messages be posted and cancelled by a string key instead of the exact
 * object posted.
 */
package pl.solrora.ysh2.utils;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public class HandlerOfString extends Handler {
    /**
     * Static, so keys are shared by every instance; each key maps to the first String stored for
     * it.
     */
    private static HashMap<String,Object> handlerObjects = new HashMap<>();

    public void sendMessageDelayed(int what, String objectKey, long delayMillis) {
        // Handler matches obj by identity on removal, so equal keys must reuse one stored
        // instance.
        if (!handlerObjects.containsKey(objectKey)) handlerObjects.put(objectKey, objectKey);
        Message msg = obtainMessage(what, handlerObjects.get(objectKey));
        sendMessageDelayed(msg, delayMillis);
    }

    public void removeMessages(int what, String objectKey) {
        Object object = handlerObjects.get(objectKey);
        if (object != null) {
            removeMessages(what, object);
            handlerObjects.remove(objectKey);
        }
    }

    public void removeAllMessages(int what) {
        removeMessages(what);
    }


}
