/*
 * Runs the main metronome screen and ties its controllers to the PlaybackController. Arrow-key
 * events reach that controller through dispatchKeyEvent, onKeyDown and onKeyUp, but only while its
 * key-handling stream last emitted true. Its other two streams set the keep-screen-on window flag
 * and schedule a one-time what's-new dialog. A phone-state permission request leads, once granted,
 * to a call listener that stops playback when the phone rings; onDestroy removes that listener.
 * While a billing manager exists, a local broadcast receiver registered in onResume and removed in
 * onPause passes purchase results to the controller and to the upgrade button.
 */
package com.synotia.main_ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.meter.MeterController;

import com.synotia.MyApplication;
import com.synotia.setlists.SongslistActivity;
import com.synotia.settings.SettingsActivity;
import com.synotia.tempolite.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import r1.LedPanelController;

import player.PlaybackController;

import app.setlist.ui.SetlistController;

import app.ui.ModeController;

import tap.TapController;

import tempo.control.TempoPresenter;

import theme.AccentPatterns;

import app.tracker.AutomatorTrackerView;

import app.upgrade.BillingManager;
import app.upgrade.UpgradeFragment;

import volume.VolumeController;

/**
 * Main metronome screen. Controllers are built once in onCreate, bound to one CompositeDisposable in
 * onResume and unbound in onPause, so a stream only acts on the UI while the activity is in the
 * foreground.
 */
public class TempoActivity extends AppCompatActivity {
    private final String logTag = TempoActivity.class.getSimpleName();
    /**
     * Theme applied in onCreate; onResume compares it with the current accent theme and recreates
     * the activity when they differ.
     */
    private int themeId;
    private SetlistController setlistController;
    private TempoPresenter tempoController;
    private TapController tapController;
    private MeterController meterController;
    private ModeController modeController;
    private VolumeController volumeController;
    private Button infoButton;
    private Button upgradeButton;
    private AutomatorTrackerView automatorTrackerView;
    private PlaybackController playbackController;
    /**
     * Replaced by a new container on each resume, so onPause only has to clear the current one.
     */
    private CompositeDisposable disposables;
    private boolean screenKeepOn;
    /**
     * Set from the playback controller's key-handling stream; while false, onKeyDown and onKeyUp
     * fall back to the default handling.
     */
    private boolean keyHandlingEnabled;
    private LedPanelController ledPanelController;
    /**
     * Set by showWhatsNew to post the delayed dialog; onDestroy removes anything still pending on
     * it.
     */
    private Handler handler;
    /**
     * listenForCalls sets one of these two fields, chosen by API level, and onDestroy undoes
     * whichever registration exists; both stay null if phone-state access is never granted.
     */
    private TelephonyCallStateListener callCallback;
    private PhoneCallStateListener callListener;

    /**
     * Called only from the upgrade button; a dialog left under the same tag is removed first, so
     * repeated taps end with a single upgrade dialog on screen.
     */
    private void showUpgradeDialog() {

        // Remove any existing
        FragmentManager fm = getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag("upgrade_fragment_dialog");
        if (prev != null) {
            fm.beginTransaction()
                    .remove(prev)
                    .commit();
        }

        // Show
        UpgradeFragment.newInstance().show(fm, "upgrade_fragment_dialog");
    }

    /**
     * Each controller adds its own subscriptions to the new container, then three more come from
     * the playback controller, so the single clear in onPause ends them all. Called only from
     * onResume, after onCreate has built the controllers.
     */
    private void subscribeToViewModel() {
        disposables = new CompositeDisposable();
        ledPanelController.bindStreams(disposables);
        meterController.bindSettings(disposables);
        tempoController.bind(disposables);
        tapController.bind(disposables);
        setlistController.bindLifecycle(disposables);
        volumeController.bind(disposables);
        modeController.subscribe(disposables);
        automatorTrackerView.bindSubscriptions(disposables);

        // These three streams feed the window flag, key forwarding and the what's-new dialog;
        // their Boolean values are unboxed in the handlers.
        disposables.add(playbackController.keepScreenOnStream().subscribe(this::setKeepScreenOn));
        disposables.add(playbackController.keyHandlingStream().subscribe(this::setKeyHandling));
        disposables.add(playbackController.whatsNewStream().subscribe(this::showWhatsNew));
    }

    /**
     * clear disposes every subscription but, unlike dispose, leaves the container usable.
     */
    private void clearSubscriptions(){
        disposables.clear();
    }

    /**
     * Below API 23, or when READ_PHONE_STATE is already held, listening starts at once; otherwise
     * the system prompt is shown and listening waits for onRequestPermissionsResult, which matches
     * the same request code.
     */
    private void requestPhoneStatePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    4661);
        } else {
            listenForCalls();
        }
    }

    /**
     * onCreate starts the button hidden, so it only becomes visible after a purchase broadcast
     * reports that the pro upgrade is not owned; each such broadcast sets the same click handler
     * again.
     */
    private void updateUpgradeButton(boolean isUpgradeTrue){
        if(isUpgradeTrue){
            upgradeButton.setVisibility(View.GONE);
        } else {
            upgradeButton.setVisibility(View.VISIBLE);
            upgradeButton.setOnClickListener(this::onUpgradeClicked);
        }
    }

    private void onUpgradeClicked(View view){
        showUpgradeDialog();
    }

    private void onInfoClicked(View view){
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, settingsRequestCode);
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on this window, so the screen only stays awake while the
     * last emitted value is true.
     */
    private void setKeepScreenOn(Boolean value){
        screenKeepOn = value;
        if(screenKeepOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void setKeyHandling(Boolean value){
        keyHandlingEnabled = value;
    }

    /**
     * The notice is marked as seen before it appears, so it is shown only once even if the
     * activity goes away first. The dialog opens 7000 ms after this call.
     * A screen destroyed before then drops it unseen.
     */
    private void showWhatsNew(Boolean value){
        if(value) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            LayoutInflater inflater = LayoutInflater.from(builder.getContext());
            // Inflated with no parent because the dialog supplies its own container, which is why
            // the lint warning is suppressed.
            @SuppressLint("InflateParams") View dlgContent = inflater.inflate(R.layout.update_dlg, null);

            androidx.appcompat.app.AlertDialog dialog = builder.setView(dlgContent)
                    .setTitle(R.string.whats_new)
                    .setPositiveButton(R.string.ok, TempoActivity::onWhatsNewOk)
                    .setNegativeButton("", null)
                    .setCancelable(false)
                    .create();
            playbackController.markWhatsNewSeen();
            handler = new Handler();
            handler.postDelayed(dialog::show, 7000);
        }
    }

    /**
     * The OK button needs no work here, as an AlertDialog dismisses itself after a button listener
     * returns.
     */
    private static void onWhatsNewOk(DialogInterface dialogInterface, int i) {
    }


    /**
     * The four arrow keys go straight to onKeyDown or onKeyUp and are reported as consumed on
     * press and release, whatever those return, so default focus navigation never acts on them;
     * other arrow actions fall through to the default dispatch. Back acts on release only, and its
     * press also falls through.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int keyAction = event.getAction();

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (keyAction == KeyEvent.ACTION_DOWN) {
                onKeyDown(keyCode, event);
                return true;
            }
            if (keyAction == KeyEvent.ACTION_UP) {
                onKeyUp(keyCode, event);
                return true;
            }
        }

        // Handle back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyAction == KeyEvent.ACTION_UP) {
                onBackPressed();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * This and the other overrides that only call super add no behaviour of their own.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public void onAttachFragment(android.app.Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before super.onCreate and setContentView, because the
        // window accepts them only before its content exists; in landscape the title is also
        // dropped and the window goes full screen.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        if(this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        themeId = AccentPatterns.getNoActionBarThemeId();
        setTheme(themeId);
        setContentView(R.layout.activity_tempo);

        playbackController = PlaybackController.getInstance();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The controllers are built after setContentView, so the layout already exists when each
        // receives the activity; only the playback controller comes from a static getInstance
        // instead.
        meterController = new MeterController(this);
        ledPanelController = new LedPanelController(this);
        tempoController = new TempoPresenter(this);
        tapController = new TapController(this);
        setlistController = new SetlistController(this);
        volumeController = new VolumeController(this);
        automatorTrackerView = new AutomatorTrackerView(this);
        modeController = new ModeController(this);

        infoButton = findViewById(R.id.info_button);
        infoButton.setOnClickListener(this::onInfoClicked);

        upgradeButton = findViewById(R.id.upgrade_button);
        upgradeButton.setVisibility(View.GONE);

        // By this point playbackController is set, and the call listeners use it as soon as a call
        // rings.
        requestPhoneStatePermission();

        final Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onDestroy() {
        // A gone screen hears no more calls and shows no late what's-new dialog.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Each undo runs only if listenForCalls created the matching listener.
        if (callCallback != null) telephonyManager.unregisterTelephonyCallback(callCallback);
        if (callListener != null) telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
        if (handler != null) handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Used below API level S; it stops playback when a call starts ringing and ignores every other
     * call state.
     */
    private class PhoneCallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                playbackController.stopOnCall();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Used on API level S and later; it is registered with the main executor, so the callback runs
     * on the main thread.
     */
    private class TelephonyCallStateListener extends TelephonyCallback
            implements TelephonyCallback.CallStateListener {

        @Override
        public void onCallStateChanged(int state) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                playbackController.stopOnCall();
            }
        }
    }

    /**
     * Starts the song list with a shared-element transition from the setlist view, keyed by that
     * view's transition name.
     */
    @SuppressLint("RestrictedApi")
    public void onExpandSetlist(View view) {
        Intent intent = new Intent(this, SongslistActivity.class);
        View setlistView = findViewById(R.id.setlist);

        androidx.core.app.ActivityOptionsCompat options = androidx.core.app.ActivityOptionsCompat
                .makeSceneTransitionAnimation(this, setlistView, setlistView.getTransitionName());

        startActivity(intent, options.toBundle());
    }

    /**
     * While key handling is on, the playback controller's answer is returned as is, so a key it
     * declines does not reach the default handling either.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyHandlingEnabled){
            return playbackController.handleKeyDown(keyCode, event);
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyHandlingEnabled){
            return playbackController.handleKeyUp(keyCode, event);
        }else{
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        // Subscriptions are cleared first, so no stream acts while the current song is being saved. The
        // receiver is unregistered only when a billing manager exists, matching the condition used
        // when it is registered in onResume.
        clearSubscriptions();
        BillingManager bm = ((MyApplication) getApplication()).getBillingManager();
        if(bm!=null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(purchaseReceiver);
        }

        playbackController.saveDefaultSong();
        setlistController.releaseAds();
        ledPanelController.stop();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The code matches the one sent by requestPhoneStatePermission. On denial, the
            // rationale dialog appears only when shouldShowRequestPermissionRationale is true,
            // which it is not once the user has chosen not to be asked again.
            case 4661:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    listenForCalls();
                } else {
                    boolean showRational = shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE);
                    if (showRational) {
                        showPhoneRationale();
                    }
                }
        }
    }

    /**
     * The registered listener is stored in the field that onDestroy checks, so the matching
     * unregister call can be made later.
     */
    private void listenForCalls() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyManager.registerTelephonyCallback(
                    getMainExecutor(),
                    callCallback = new TelephonyCallStateListener()
            );
        } else {
            telephonyManager.listen(
                    callListener = new PhoneCallStateListener(),
                    PhoneStateListener.LISTEN_CALL_STATE
            );
        }
    }

    /**
     * The dialog is not cancelable, so only OK closes it, and the permission is not requested
     * again from here.
     */
    private void showPhoneRationale(){
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        @SuppressLint("InflateParams") View dlgContent = inflater.inflate(R.layout.callstate_rationale_dlg, null);

        builder.setView(dlgContent)
                .setMessage("")
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton("", null)
                .setCancelable(false)
                .create().show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // recreate only schedules the rebuild, so the rest of onResume still runs on this
        // instance; the onPause that the rebuild triggers then tears down its subscriptions and
        // receiver.
        if (themeId != AccentPatterns.getNoActionBarThemeId()) {
            recreate();
        }

        super.onResume();
        subscribeToViewModel();
        BillingManager bm = ((MyApplication) getApplication()).getBillingManager();
        // The receiver is registered before queryPurchases, so a result broadcast from the query
        // finds it listening.
        if(bm!=null) {
            IntentFilter purchaseIntentFilter = new IntentFilter("com.synotia.purchase");
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(purchaseReceiver, purchaseIntentFilter);
            bm.queryPurchases();
        }
        tempoController.refresh();
    }
    /**
     * Does nothing once the activity is finishing. Both extras default to false when absent, so a
     * broadcast without them shows the upgrade button.
     */
    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!isFinishing()) {
                boolean isUpgradeTrue = intent.getBooleanExtra("upgrade_pro", false);
                boolean isUpgradeThemes = intent.getBooleanExtra("upgrade_themes", false);
                playbackController.updateUpgradeState(isUpgradeTrue, isUpgradeThemes);
                updateUpgradeButton(isUpgradeTrue);
            }
        }
    };

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState,
                                       PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStateNotSaved() {
        super.onStateNotSaved();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Declared last but set when the instance is constructed, before onInfoClicked can read it.
     */
    private final int settingsRequestCode = 100;
}
