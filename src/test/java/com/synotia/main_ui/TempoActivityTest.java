package com.synotia.main_ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.synotia.AppHost;
import com.synotia.tempolite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TempoActivityTest {

    private ActivityController<TempoActivity> controller;
    private TempoActivity activity;

    @Before
    public void start() {
        AppHost.bindPlaybackService();
        controller = Robolectric.buildActivity(TempoActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnTheMainScreen() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upgrade_button).getVisibility());
    }
}
