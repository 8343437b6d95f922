package com.synotia;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.synotia.playback.v2.PlaybackService;

import org.robolectric.Robolectric;

/** Makes Robolectric, the app's host, hand the app its real audio service when the app binds it. */
public final class AppHost {

    private AppHost() {
    }

    public static PlaybackService bindPlaybackService() {
        PlaybackService service = Robolectric.setupService(PlaybackService.class);
        shadowOf(MyApplication.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(MyApplication.getAppContext(), PlaybackService.class), service.onBind(null));
        return service;
    }
}
