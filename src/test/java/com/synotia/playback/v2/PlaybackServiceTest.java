/*
 * Starts PlaybackService under Robolectric, binds a PlaybackClient to it and records every relay
 * emission as a "name value" string in seen. Tests drive playback through the client, then poll
 * seen for the events they expect, idling the main looper while they wait. Each test ends by
 * stopping playback and waiting for stop reason 0 before unbinding.
 */
package com.synotia.playback.v2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.synotia.MyApplication;
import com.synotia.playback.v2.data.Song;
import com.synotia.playback.v2.data.TimeSignature;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private final CompositeDisposable observers = new CompositeDisposable();
    private final List<String> seen = new ArrayList<>();
    private PlaybackClient client;
    private PlaybackService service;

    @Before
    public void bind() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Subscribing before the service exists means no emission from setup or playback is
        // missed.
        observe("playing", PlaybackRelays.playingRelay);
        observe("stop", PlaybackRelays.stopReasonRelay);
        observe("mute", PlaybackRelays.muteRelay);
        observe("bpm", PlaybackRelays.tempoChangeRelay);
        observe("bar", PlaybackRelays.barTickRelay);
        observe("volume", PlaybackRelays.volumeRelay);
        observe("position", PlaybackRelays.positionRelay);
        service = Robolectric.setupService(PlaybackService.class);
        // Registers the service's binder for its component name, so the client's bind resolves to
        // this service instance.
        shadowOf(MyApplication.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(MyApplication.getAppContext(), PlaybackService.class), service.onBind(null));
        client = new PlaybackClient(MyApplication.getAppContext());
        // Idling delivers the posted service connection to the client before a test starts.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void unbind() {
        client.stop();
        // When a test has already stopped, "stop 0" is already in seen and this wait returns at
        // once.
        waitFor("stop 0");
        client.unbind();
        observers.dispose();
        RxJavaPlugins.reset();
    }

    private void observe(String name, PlaybackRelays.Relay<?> relay) {
        observers.add(relay.observe().subscribe(value -> seen.add(name + " " + value)));
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
     * queued deliveries land in seen. On timeout or interrupt it returns quietly and leaves the
     * following assertion to fail.
     */
    private void waitFor(String event) {
        for (int i = 0; i < 500 && !seen.contains(event); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Builds a 4/4 song at the given tempo; every other constructor argument is the same in all
     * tests here.
     */
    private static Song song(int bpm) {
        return new Song("s", bpm, TimeSignature.parse("4/4"), 0, null, Song.CountMode.OFF, 0, 2, 2, 0, 1,
                Song.CountMode.OFF, false, 2, 2, false, false);
    }


    @Test
    public void playsWithTheNotificationAndStops() {
        client.play(song(120), false, 0, 0, true, false);
        // Waits for position (500 << 16) | 1 = 32768001, which has 500 above the low 16 bits and 1
        // in them; a beat at 120 bpm lasts 500 ms, as PlaybackWorkerTest shows.
        waitFor("position " + ((500 << 16) | 1));
        assertTrue(seen.contains("playing true") && seen.contains("position " + (500 << 16)));
        assertTrue(client.isPlaying());
        assertEquals("120 bpm", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        client.stop();
        waitFor("stop 0");
        assertFalse(client.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stopsWhenTheServiceIsDestroyed() {
        client.play(song(120), false, 0, 0, true, false);
        waitFor("position " + (500 << 16));
        // Destroying the service directly, without a client stop, must still publish stop reason 0
        // and leave the client not playing.
        service.onDestroy();
        waitFor("stop 0");
        assertTrue(seen.contains("stop 0"));
        assertFalse(client.isPlaying());
    }

    @Test
    public void stopsAtTheTrackerCountEndAndAdvances() {
        Song song = song(120);
        song.setTrackerMode(Song.CountMode.BARS);
        song.setTrackerLimitOn(true);
        client.play(song, false, 0, 0, true, true);
        // With bar tracking limited, playback ends by itself with stop reason 1, after a bar tick.
        waitFor("stop 1");
        assertTrue(seen.toString(), seen.contains("bar 1") && seen.contains("stop 1"));
    }

    @Test
    public void stepsTheTempoAndSilencesCoachBars() {
        Song song = song(100);
        song.setAutomatorMode(Song.CountMode.BARS);
        song.setTempoStep(5);
        song.setUnmutedBars(1);
        song.setMutedBars(1);
        client.play(song, false, 0, 0, true, false);
        // The tempo steps by 5 from 100, so 110 is the second step; one unmuted and one muted bar
        // make the volume swing between 1.0 and 0.0.
        waitFor("bpm 110");
        assertTrue(seen.toString(), seen.contains("bpm 105") && seen.contains("volume 0.0") && seen.contains("volume 1.0"));
    }

    @Test
    public void mutes() {
        client.setMuted(true);
        waitFor("mute true");
        assertTrue(client.isMuted());
    }
}
