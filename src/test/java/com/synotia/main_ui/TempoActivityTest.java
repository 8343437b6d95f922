/*
 * Starts the main screen with the real playback service and checks its controls end to end: the
 * play button and its notification, display toggles driven by relay events, LEDs, tempo input by
 * pager, buttons, drag and tap, key handling, keep-screen-on, phone calls, the what's-new dialog
 * and theme changes. start passes the shared classes to a reset, fixes the settings each test
 * depends on and builds the activity, and release frees the service after each test. The engine
 * plays on its own thread, so tests that press play poll with waitFor, which idles the main looper
 * between checks.
 */
package com.synotia.main_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.meter.MeterRepository;
import app.setlist.ui.SetlistRepository;
import app.setlist.ui2.SetlistPresenterTest;
import app.tracker.AutomatorModel;
import app.tracker.TrackerState;
import app.ui.ModeRepository;

import com.google.android.gms.ads.AdView;
import com.synotia.AppHost;
import com.synotia.MyApplication;
import com.synotia.ShadowAudioOutput;
import com.synotia.playback.v2.PlaybackRelays;
import com.synotia.playback.v2.PlaybackService;
import com.synotia.playback.v2.data.Song;
import com.synotia.settings.SettingsActivity;
import com.synotia.settings.TempoSettings;
import com.synotia.tempolite.R;
import com.synotia.views.LEDButton;
import com.synotia.views.RoundPlayButton;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import playback.PlaybackSettings;
import player.PlaybackController;
import r1.PlaybackManager;
import theme.AccentPatterns;
import tempo.control.TempoModel;

@RunWith(RobolectricTestRunner.class)
public class TempoActivityTest {

    /**
     * Kept so that tests can drive the activity's lifecycle: pause, stop and destroy, or pause and
     * resume for a recreate.
     */
    private ActivityController<TempoActivity> controller;
    private TempoActivity activity;
    /**
     * Bound before the activity is built, so the activity's bindService gets this instance.
     */
    private PlaybackService engine;
    private TempoSettings settings;

    @Before
    public void start() throws Exception {
        // Trampoline runs IO work on the calling thread, so repository work finishes before each
        // idle returns.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Passes the classes these tests touch to SetlistPresenterTest.resetFacades before the
        // activity reads any of them.
        SetlistPresenterTest.resetFacades(PlaybackController.class, PlaybackManager.class, TempoModel.class,
                SetlistRepository.class, MeterRepository.class, ModeRepository.class, AutomatorModel.class,
                TrackerState.class, PlaybackSettings.class, setlist.SetlistRepository.class);
        engine = AppHost.bindPlaybackService();
        settings = MyApplication.getInstance().getSettings();
        // 93 bpm is what the notification must show, version 0 makes the what's-new dialog due,
        // and the three display toggles start off so that one click turns each of them on.
        settings.setTempo(93);
        settings.setVersion(0);
        settings.setLeds(false);
        settings.setFullscreenFlash(false);
        settings.setPendulumDisplayed(false);
        controller = Robolectric.buildActivity(TempoActivity.class).setup();
        activity = controller.get();
        // Lets the work posted while the activity was built run before a test starts.
        idle();
    }

    @After
    public void release() {
        MyApplication.getInstance().getPlaybackService().release();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** The engine plays on its own thread; what it reports reaches the screen through the main looper. */
    public static void waitFor(BooleanSupplier done) {
        // Up to 500 polls 10 ms apart, 5 s in all; on an interrupt it stops waiting and leaves the
        // result to the assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * True only if the dialog is showing and its window holds a view whose text contains the given
     * string, ignoring case.
     */
    private static boolean shows(Dialog dialog, Context context, int text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, context.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return dialog.isShowing() && !found.isEmpty();
    }

    private int shownTempo() {
        return Integer.parseInt(((TextView) view(R.id.tempoButton)).getText().toString());
    }

    private int publishedTempo() {
        // Reads the tempo TempoModel currently publishes, which can differ from the tempo button's
        // text while a change is still in progress.
        return TempoModel.getInstance().getStateStream().blockingFirst().tempo;
    }

    private static void touch(View v, int action, float x) {
        // Down time 0 and event time now, at (x, 10) with meta state 0; every touch in a gesture
        // uses the same y.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    /** Whether the LED glows on its next frame (no frames are drawn here). */
    private static boolean lit(LEDButton led) throws Exception {
        // The LED's highlighted field is private, so reflection reads it.
        java.lang.reflect.Field field = LEDButton.class.getDeclaredField("highlighted");
        field.setAccessible(true);
        return field.getBoolean(led);
    }

    @Test
    public void startsOnTheMainScreenWithUpgradeBannerAndSettingsForAnUnpaidUser() {
        assertNotNull(activity.getSupportActionBar());
        ViewGroup ads = view(R.id.ads_container);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        View upgrade = view(R.id.upgrade_button);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("upgrade_fragment_dialog"));

        view(R.id.info_button).performClick();
        // Settings open for a result, with request code 100.
        ShadowActivity.IntentForResult settingsScreen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settingsScreen.intent.getComponent().getClassName());
        assertEquals(100, settingsScreen.requestCode);
    }

    @Test
    public void playButtonPlaysWithTheNotificationAndStops() throws Exception {
        RoundPlayButton play = view(R.id.playButton);
        // Two rounds check that play starts again after a stop.
        for (int round = 0; round < 2; round++) {
            play.performClick();
            waitFor(() -> play.isChecked() && shadowOf(engine).getLastForegroundNotification() != null);
            // The notification carries the tempo set in start, 93.
            assertEquals("93 bpm", shadowOf(shadowOf(engine).getLastForegroundNotification()).getContentText());
            synchronized (ShadowAudioOutput.busy) {
                // The output takes no writes, so the engine's queue is full when it stops.
                Thread.sleep(100);
                play.performClick();
                waitFor(() -> !play.isChecked());
            }
            // Stopping also ends the service's foreground state.
            assertTrue(shadowOf(engine).isForegroundStopped());
        }
        // Each stop ends the engine's writer thread.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Writer Thread")));
    }

    @Test
    public void displayTogglesAreStoredAndFollowTheBeat() throws Exception {
        // Paused so that animations step only as the looper's clock moves, which lets the flash be
        // sampled in 10 ms steps.
        ShadowChoreographer.setPaused(true);
        view(R.id.ic_leds).performClick();
        view(R.id.ic_fullscreen_flash).performClick();
        view(R.id.ic_pendulum).performClick();
        idle();
        assertTrue(view(R.id.ic_leds).isSelected() && view(R.id.ic_fullscreen_flash).isSelected()
                && view(R.id.ic_pendulum).isSelected());
        assertTrue(settings.isLeds() && settings.isFullscreenFlash() && settings.isPendulumDisplayed());

        PlaybackRelays.playingRelay.emit(true);
        // The position packs a value in the bits above 16 and the beat in the low 16 bits: (500 <<
        // 16) | 2 is beat 2, which lights the third LED, and 500 << 16 alone is beat 0, which
        // lights the first.
        PlaybackRelays.positionRelay.emit((500 << 16) | 2);
        idle();
        assertTrue(lit(view(R.id.ledButton3)));
        assertFalse(lit(view(R.id.ledButton1)));
        PlaybackRelays.positionRelay.emit(500 << 16);
        float flash = 0;
        // Samples the flash view over 25 steps of 10 ms, 250 ms in all, keeping the highest alpha
        // seen, which must reach 1.
        for (int i = 0; i < 25; i++, idleFor(10)) {
            flash = Math.max(flash, view(R.id.flash_view).getAlpha());
        }
        assertTrue(lit(view(R.id.ledButton1)) && !lit(view(R.id.ledButton3)));
        assertEquals(1f, flash, 0.01f);
        assertEquals(View.VISIBLE, view(R.id.pendulumPanel).getVisibility());

        // A stop reason clears the lit LED and hides the pendulum.
        PlaybackRelays.stopReasonRelay.emit(0);
        idle();
        assertFalse(lit(view(R.id.ledButton1)));
        assertEquals(View.INVISIBLE, view(R.id.pendulumPanel).getVisibility());
    }

    @Test
    public void tappingAnLedCyclesItsAccent() {
        LEDButton first = view(R.id.ledButton1);
        // The first beat starts accented, and a tap moves it on to ACCENT_2.
        assertEquals(Song.BeatAccent.ACCENT, first.getType());
        first.performClick();
        idle();
        assertEquals(Song.BeatAccent.ACCENT_2, first.getType());
    }

    @Test
    public void tempoByMarkingsDragButtonsAndTap() throws Exception {
        ViewPager pager = view(R.id.tempo_marking_viewpager);
        // Page 11 is the marking page shown at start.
        assertEquals(11, pager.getCurrentItem());
        // A leftward drag from x 120 to 0 in 20 px steps, with down at 120, moves at 100 to 20 and
        // up at 0, must publish 98.
        for (int x = 120, action = MotionEvent.ACTION_DOWN; x >= 0; x -= 20, action = MotionEvent.ACTION_MOVE) {
            touch(pager, x == 0 ? MotionEvent.ACTION_UP : action, x);
            idleFor(20);
        }
        idle();
        assertEquals(98, publishedTempo());

        View increase = view(R.id.tempoIncreaseButton);
        // Pressing + shows 99 at once; holding it 500 ms and then releasing publishes 100.
        touch(increase, MotionEvent.ACTION_DOWN, 5);
        assertEquals(99, shownTempo());
        idleFor(500);
        touch(increase, MotionEvent.ACTION_UP, 5);
        assertEquals(100, publishedTempo());
        // A drag that snaps back to its page leaves the next page change from code to the tempo.
        for (int x = 120, action = MotionEvent.ACTION_DOWN; x >= 60; x -= 20, action = MotionEvent.ACTION_MOVE) {
            touch(pager, x == 60 ? MotionEvent.ACTION_UP : action, x);
            idleFor(200);
        }
        // The screen's frames draw the pager back to its page.
        for (int frame = 0; frame < 50; frame++, idleFor(16)) {
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)));
        }
        // A long press on − publishes 90, down from 100.
        view(R.id.tempoDecreaseButton).performLongClick();
        assertEquals(90, publishedTempo());

        View tempoButton = view(R.id.tempoButton);
        // Dragging the tempo button 100 px to the right publishes nothing until release, then
        // publishes 120.
        touch(tempoButton, MotionEvent.ACTION_DOWN, 100);
        touch(tempoButton, MotionEvent.ACTION_MOVE, 200);
        assertEquals(90, publishedTempo());
        touch(tempoButton, MotionEvent.ACTION_UP, 200);
        assertEquals(120, publishedTempo());

        // Three taps 400 ms apart in real time; the before and after times bracket each click, so
        // the real tap times lie between them.
        long[] before = new long[3];
        long[] after = new long[3];
        for (int i = 0; i < 3; i++) {
            before[i] = System.currentTimeMillis();
            view(R.id.tap_button).performClick();
            idle();
            after[i] = System.currentTimeMillis();
            Thread.sleep(400);
        }
        assertEquals(View.VISIBLE, view(R.id.tap_indicator_imageview).getVisibility());
        int tapped = publishedTempo();
        // Three taps span two intervals, so the tempo is 2 × 60000 ms over the span; a span of
        // about 800 ms gives 150. The widest possible span, after[2] − before[0], gives the lower
        // bound, and the narrowest, before[2] − after[0], gives the upper one.
        assertTrue(tapped >= 120000 / (after[2] - before[0]) && tapped <= 120000 / (before[2] - after[0]));
        idleFor(6000);
        // After 6 s without taps, the tap indicator hides.
        assertEquals(View.GONE, view(R.id.tap_indicator_imageview).getVisibility());

        // Clicking the pager's first child opens the markings list.
        pager.getChildAt(0).performClick();
        idle();
        DialogFragment markings = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("markings_fragment_dialog");
        RecyclerView list = (RecyclerView) markings.getView();
        // The dialog's list has no laid-out rows yet; measuring and laying it out creates the row
        // at position 2 so it can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 400, 2000);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals(40, publishedTempo());
        // Picking the marking at position 2 publishes 40 and moves the pager to page 2.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void dpadActsOnlyWhileKeyHandlingIsOn() {
        View indicator = view(R.id.tap_indicator_imageview);
        // The same mapping array is given both times; only the on flag changes.
        PlaybackSettings.getInstance().setAirturn(false, new int[]{-1, -1, -1, 3});
        idle();
        // DPAD_RIGHT shows the tap indicator only while key handling is on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        assertEquals(View.GONE, indicator.getVisibility());
        PlaybackSettings.getInstance().setAirturn(true, new int[]{-1, -1, -1, 3});
        idle();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        assertEquals(View.VISIBLE, indicator.getVisibility());
    }

    @Test
    public void keepScreenOnFollowsItsSetting() {
        PlaybackSettings.getInstance().setKeepScreenOn(true);
        idle();
        // FLAG_KEEP_SCREEN_ON on the window follows the setting both ways.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        PlaybackSettings.getInstance().setKeepScreenOn(false);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void incomingCallStopsPlaybackOnceGrantedAndDenialShowsTheRationale() {
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(phone[0], true);
        // A denial, while the platform says a rationale should be shown, leads to the rationale
        // dialog.
        activity.onRequestPermissionsResult(4661, phone, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(shows(ShadowDialog.getLatestDialog(), activity, R.string.callstate_rationale));

        shadowOf(MyApplication.getInstance()).grantPermissions(phone);
        activity.onRequestPermissionsResult(4661, phone, new int[]{PackageManager.PERMISSION_GRANTED});
        RoundPlayButton play = view(R.id.playButton);
        play.performClick();
        waitFor(play::isChecked);
        // Once the permission is granted, a ringing call stops playback.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor(() -> !play.isChecked());
    }

    @Test
    public void whatsNewShowsOnceAfterAnUpdate() {
        idleFor(7000);
        assertTrue(shows(ShadowDialog.getLatestDialog(), activity, R.string.whats_new_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Destroying the screen and building a new one, then idling 7 s more, adds no second
        // what's-new dialog: only the first one was ever shown.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(TempoActivity.class).setup();
        idleFor(7000);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aClosedScreenShowsNoLateWhatsNewAndLeavesPlaybackToCalls() throws Exception {
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        shadowOf(MyApplication.getInstance()).grantPermissions(phone);
        activity.onRequestPermissionsResult(4661, phone, new int[]{PackageManager.PERMISSION_GRANTED});
        app.meter.MeterDialogsTest.tap(view(R.id.playButton));
        waitFor(engine::isPlaying);
        // The screen is destroyed while playing; after that, neither a call nor the delayed
        // what's-new dialog may act on it.
        controller.pause().stop().destroy();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idleFor(7000);
        // A real-time wait gives the engine's thread time to react to the call, and the idle then
        // delivers anything it posted.
        Thread.sleep(500);
        idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertTrue(engine.isPlaying());
        // Stopped here, and waited on, so the engine is no longer playing when release runs.
        engine.stop();
        waitFor(() -> !engine.isPlaying());
    }

    @Test
    public void themeChosenInSettingsIsAppliedOnReturn() {
        PlaybackSettings.getInstance().setTheme(2);
        // Pausing and resuming after a theme change recreates the activity, so controller.get()
        // returns a new instance that uses AccentPatterns' no-action-bar theme.
        controller.pause().resume();
        idle();
        assertNotSame(activity, controller.get());
        assertEquals(AccentPatterns.getNoActionBarThemeId(), (int) shadowOf(controller.get()).callGetThemeResId());
    }
}
