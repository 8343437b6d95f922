/*
 * Checks that a relay's observer gets only values emitted after it subscribes, and gets them on
 * the main looper even when another thread emits them.
 */
package com.synotia.playback.v2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRelaysTest {
    @Test
    public void theUiSeesLaterEmissionsOnTheMainThread() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        List<String> seen = new ArrayList<>();
        // This value is emitted before anyone subscribes, so the expected list leaves out 1.
        PlaybackRelays.positionRelay.emit(1);
        Disposable observer = PlaybackRelays.positionRelay.observe()
                .subscribe(value -> seen.add(value + (Looper.myLooper() == getMainLooper() ? " main" : "")));
        Thread player = new Thread(() -> PlaybackRelays.positionRelay.emit(2));
        player.start();
        // Joining first makes sure the emit has happened before the main looper is idled to
        // deliver it.
        player.join();
        shadowOf(getMainLooper()).idle();
        observer.dispose();
        RxJavaPlugins.reset();
        // The " main" suffix shows the delivery ran on the main looper, not on the player thread.
        assertEquals(Arrays.asList("2 main"), seen);
    }
}
