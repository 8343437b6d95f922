package com.synotia;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.setlist.ui2.PlaybackService;
import app.setlist.ui2.SetlistPresenter;
import app.upgrade.BillingManager;
import app.upgrade.License;

import com.synotia.settings.TempoSettings;
import com.synotia.tempolite.R;

import audio.LatencyTester;

public class MyApplication extends Application {

    private static MyApplication instance;
    private static Context appContext;
    private BillingManager billingManager;
    private License license;
    private PlaybackService playbackService;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        billingManager = new BillingManager(this, new BillingManager.StatusListener() {
            @Override
            public void onConnectionChanged(boolean connected) {
            }

            @Override
            public void onPurchasesUpdated(boolean hasPro, boolean hasThemes) {
                LocalBroadcastManager.getInstance(MyApplication.this).sendBroadcast(new Intent("com.synotia.purchase")
                        .putExtra("upgrade_pro", hasPro).putExtra("upgrade_themes", hasThemes));
            }
        });
        license = new License(billingManager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "Tempo_Channel_Id_3", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        LatencyTester.getInstance().start();
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public License getLicense() {
        return license;
    }

    /**
     * The one playback service of the app, built on first use (after onCreate has set the app context).
     */
    public PlaybackService getPlaybackService() {
        if (playbackService == null) {
            playbackService = new SetlistPresenter(appContext);
        }
        return playbackService;
    }

    public TempoSettings getSettings() {
        return TempoSettings.getInstance(this);
    }
}
