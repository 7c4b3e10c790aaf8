/*
 * Keeps one static, process-wide list of observers and, on each broadcast it receives, reads the
 * connection type through NetUtils.getNetType. It calls onNetDisConnect on every observer when the
 * type is NONE, and onNetConnected with the type otherwise.
 */
package pl.solrora.ysh2.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Receives connectivity changes and tells every registered observer whether the phone is online.
 */
public class NetStateReceiver extends BroadcastReceiver {

    public interface NetChangeObserver {
        void onNetConnected(NetUtils.NetType type);

        void onNetDisConnect();
    }

    private static final ArrayList<NetChangeObserver> observers = new ArrayList<>();

    public static void registerObserver(NetChangeObserver observer) {
        // A null observer is ignored, and so is one already in the list, so each observer hears a
        // broadcast at most once.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public static void removeRegisterObserver(NetChangeObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetUtils.NetType type = NetUtils.getNetType(context);
        // Loops over a copy, so an observer can register or remove itself from inside its callback
        // without a ConcurrentModificationException.
        for (NetChangeObserver observer : new ArrayList<>(observers)) {
            if (type == NetUtils.NetType.NONE) {
                observer.onNetDisConnect();
            } else {
                observer.onNetConnected(type);
            }
        }
    }
}
