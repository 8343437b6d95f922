package com.synotia;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.synotia.settings.TempoSettings;
import com.synotia.tempolite.R;

import audio.LatencyTester;

public class MyApplication extends Application {

    private static MyApplication instance;
    private static Context appContext;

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "Tempo_Channel_Id_3", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        LatencyTester.getInstance().start();
    }

    public TempoSettings getSettings() {
        return TempoSettings.getInstance(this);
    }
}
