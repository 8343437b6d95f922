package com.synotia;

import static org.junit.Assert.assertEquals;

import com.synotia.playback.v2.data.TimeSignature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongModelTest {
    @Test
    public void startsTheApplication() {
        assertEquals(MyApplication.getInstance().getApplicationContext(), MyApplication.getAppContext());
    }
}
