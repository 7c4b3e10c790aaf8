package pl.solrora.ysh2.base;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.solmeno.id3.sdk.ID3Sdk;

/**
 * Klasa aplikacji
 */
public class app extends MultiDexApplication {

    private static app singleton;

    @Override
    public void onCreate() {
        super.onCreate();

        // Inicjacja biblioteki Solmeno ID3Sdk
        ID3Sdk.getInstance().init(this);

        singleton = this;
    }

    /**
     * Zwraca obiekt kontekstu aplikacji
     * @return Obiekt kontekstu aplikacji
     */
    public static Context getContext() {
        return singleton;
    }
}
