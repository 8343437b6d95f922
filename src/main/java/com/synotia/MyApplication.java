package com.synotia;

import android.app.Application;
import android.content.Context;

import com.synotia.settings.TempoSettings;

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
    }

    public TempoSettings getSettings() {
        return TempoSettings.getInstance(this);
    }
}
