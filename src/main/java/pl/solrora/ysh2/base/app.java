package pl.solrora.ysh2.base;

import android.content.Context;

import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

import com.solmeno.id3.sdk.ID3Sdk;

/**
 * Klasa aplikacji
 */
public class app extends MultiDexApplication implements Configuration.Provider {

    private static app singleton;

    @Override
    public void onCreate() {
        super.onCreate();

        // Inicjacja biblioteki Solmeno ID3Sdk
        ID3Sdk.getInstance().init(this);

        singleton = this;
    }

    /**
     * Konfiguracja WorkManagera, inicjowanego przy pierwszym użyciu; aplikacja działa w procesie o nazwie pakietu
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    /**
     * Zwraca obiekt kontekstu aplikacji
     * @return Obiekt kontekstu aplikacji
     */
    public static Context getContext() {
        return singleton;
    }
}
