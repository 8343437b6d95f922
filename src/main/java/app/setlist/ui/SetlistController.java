/*
 * Drives the setlist panel of the main activity from the repository's streams. The constructor
 * finds the views, creates an adapter with an empty list, hides both the setlist and the ad areas,
 * and wires the buttons and list taps. bindLifecycle subscribes to four repository streams:
 * setlistState fills the list and shows the panel, adsVisibility swaps in a banner ad, and the
 * other two set quick edit and numbering. User actions go back to the repository through
 * selectSong or open one of three dialogs. showSetlist and showAds both set which of the setlist
 * and ad layouts is visible, so whichever emits last decides.
 */
package app.setlist.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.synotia.main_ui.TempoActivity;
import com.synotia.playback.v2.data.SongInfo;
import com.synotia.tempolite.R;
import com.synotia.views.RoundBackwardButton;
import com.synotia.views.RoundForwardButton;
import com.google.android.gms.ads.AdView;

import app.ui.adapters.SongListAdapter;

import controllers.ViewController;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import com.google.android.gms.ads.initialization.InitializationStatus;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class SetlistController extends ViewController {

    private ListView setlistListView;

    private TextView setlistNameView;

    private SongListAdapter adapter;

    private AdController adController;

    private Button setlistButton;

    private Button addToSetlistButton;

    private Button autoAdvanceButton;

    private Button loopButton;

    private ViewGroup setlistLayout;

    private ViewGroup adsContainer;

    private ViewGroup adsLayout;

    private SetlistRepository songRepository;

    private TempoActivity activity;

    /**
     * Index last selected, or -1 for none; onSongClicked compares taps against it.
     */
    private int selectedPosition = -1;

    private boolean quickEditOn;

    public SetlistController(TempoActivity activity) {
        super(activity.findViewById(R.id.setlistLayout));
        this.activity = activity;
        songRepository = SetlistRepository.getInstance();
        adController = new AdController(activity, songRepository);
        setlistListView = activity.findViewById(R.id.setlist);
        // Single choice lets getCheckedItemPosition return one index, which the forward and back
        // buttons step from.
        setlistListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        Context context = setlistListView.getContext();
        adapter = new SongListAdapter(context, R.layout.songlist_item_short, new ArrayList<SongInfo>());
        setlistListView.setAdapter(adapter);
        setlistButton = activity.findViewById(R.id.setlistButton);
        addToSetlistButton = activity.findViewById(R.id.addToSetlistButton);
        autoAdvanceButton = activity.findViewById(R.id.autoAdvanceButton);
        loopButton = activity.findViewById(R.id.loopButton);
        setlistNameView = activity.findViewById(R.id.setlistName);
        setlistLayout = activity.findViewById(R.id.setlistLayout);
        // The panel stays invisible until the first setlistState emission reaches showSetlist.
        setlistLayout.setVisibility(View.INVISIBLE);
        adsContainer = activity.findViewById(R.id.ads_container);
        adsContainer.setVisibility(View.GONE);
        adsLayout = activity.findViewById(R.id.ads_layout);
        adsLayout.setVisibility(View.GONE);
        RoundBackwardButton backwardButton = activity.findViewById(R.id.backwardButton);
        backwardButton.setOnClickListener(this::onBackwardClicked);
        RoundForwardButton forwardButton = activity.findViewById(R.id.forwardButton);
        forwardButton.setOnClickListener(this::onForwardClicked);
        setlistListView.setOnItemClickListener(this::onSongClicked);
        setlistButton.setOnClickListener(view -> onSetlistClicked(activity, view));
        addToSetlistButton.setOnClickListener(this::onAddClicked);
        autoAdvanceButton.setOnClickListener(this::onAutoAdvanceClicked);
        loopButton.setOnClickListener(this::onLoopClicked);
        setLoading(false);
    }

    private void setSongsNumbered(Boolean numbered) {
        adapter.setNumbered(numbered);
    }

    /**
     * Also mirrors the flags onto the buttons' selected state; selectNextSong reads
     * loopButton.isSelected for wrapping.
     */
    private void showSetlist(SetlistState state) {
        setlistLayout.setVisibility(View.VISIBLE);
        adsContainer.setVisibility(View.GONE);
        adsLayout.setVisibility(View.GONE);
        populateSetlist(state.setlistTitle, state.songs, state.selectedIndex);
        enableButtons();
        setLoading(false);
        autoAdvanceButton.setSelected(state.autoAdvance);
        loopButton.setSelected(state.loop);
    }

    /**
     * Destroys the ad controller, starts MobileAds with a callback that does nothing, then adds a
     * new AdView to the container and loads a banner sized to it.
     */
    private void loadBannerAd() {
        adController.destroy();
        MobileAds.initialize(activity, SetlistController::onAdsInitialized);
        AdView adView = new AdView(activity);
        adsContainer.addView(adView);
        configureBanner(adView);
    }

    private static void onAdsInitialized(InitializationStatus status) {
    }

    private void showAds(Boolean areVisible) {
        setlistLayout.setVisibility(View.GONE);
        adsLayout.setVisibility(View.VISIBLE);
        adsContainer.setVisibility(View.VISIBLE);
        // Posting runs loadBannerAd after this call returns, and buildAdSize reads the container's
        // width at that point.
        adsContainer.post(this::loadBannerAd);
    }

    private void configureBanner(AdView adView) {
        adView.setAdUnitId(activity.getString(R.string.banner_unit_id));
        adView.setAdSize(buildAdSize());
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void selectSong(int index) {
        songRepository.selectSong(index);
    }

    private void showAddSongDialog() {
        // Any fragment already under this tag is removed before the new dialog is shown under it;
        // the other two show methods follow the same pattern.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String key = "add_song_fragment_dialog";
        Fragment prev = fragmentManager.findFragmentByTag(key);
        if (prev != null) {
            fragmentManager.beginTransaction().remove(prev).commit();
        }
        AddSongDialog newFragment = AddSongDialog.newInstance();
        newFragment.show(fragmentManager, key);
    }

    private void showAutoAdvanceDialog() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String key = "autoadvance_fragment_dialog";
        Fragment prev = fragmentManager.findFragmentByTag(key);
        if (prev != null) {
            fragmentManager.beginTransaction().remove(prev).commit();
        }
        AutoAdvanceDialog newFragment = AutoAdvanceDialog.newInstance();
        newFragment.show(fragmentManager, key);
    }

    private void showEditSongDialog() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String key = "edit_song_fragment_dialog";
        Fragment prev = fragmentManager.findFragmentByTag(key);
        if (prev != null) {
            fragmentManager.beginTransaction().remove(prev).commit();
        }
        QuickEditDialog newFragment = QuickEditDialog.newInstance();
        newFragment.show(fragmentManager, key);
    }

    private void setLoading(boolean loading) {
        // The loading message view is looked up again on each call.
        TextView view = activity.findViewById(R.id.loadingMessage);
        view.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Empty list: nothing. Nothing checked: first song. Before the last: next song. On the last:
     * back to index 0 only when loop is selected; for example, with 5 songs, a checked index of 4
     * and loop on, it goes to 0.
     */
    private void selectNextSong() {
        int currentIndex = setlistListView.getCheckedItemPosition();
        if (currentIndex == -1 && adapter.getCount() > 0) {
            selectSong(0);
        } else if (currentIndex < adapter.getCount() - 1) {
            final int nextIndex = currentIndex + 1;
            selectSong(nextIndex);
        } else if (adapter.getCount() > 0 && currentIndex == adapter.getCount() - 1 && loopButton.isSelected()) {
            selectSong(0);
        }
    }

    private void selectPreviousSong() {
        int currentIndex = setlistListView.getCheckedItemPosition();
        // Does not wrap: at the first song, or with nothing checked, nothing happens.
        if (currentIndex > 0) {
            final int previousIndex = currentIndex - 1;
            selectSong(previousIndex);
        }
    }

    private void populateSetlist(String setlistTitle, List<SongInfo> songs, final int selectedIndex) {
        // The previously checked row is read before the new one is checked, to decide how to
        // scroll.
        int checkedIndex = setlistListView.getCheckedItemPosition();
        adapter.setSongs(songs);
        // A null or empty title is shown as the untitled-setlist string.
        setlistTitle = (setlistTitle == null || setlistTitle.length() == 0) ? activity.getString(R.string.untitled_setlist) : setlistTitle;
        setlistNameView.setText(setlistTitle);
        setlistListView.setItemChecked(selectedIndex, true);
        // Scroll smoothly only when the new selection is next to the old one or already on screen
        boolean adjacentSelect = checkedIndex != -1 ? selectedIndex - checkedIndex == 1 || selectedIndex - checkedIndex == -1 : false;
        boolean withinSight = adjacentSelect;
        if (!withinSight) {
            int topIndex = setlistListView.getFirstVisiblePosition();
            int bottomIndex = setlistListView.getLastVisiblePosition();
            // When the target is not next to the old row, it counts as in sight if it lies between
            // the first and last visible rows; for example, with rows 0 to 7 visible, 9 jumps with
            // setSelection and 5 scrolls smoothly.
            withinSight = selectedIndex != -1 && selectedIndex > topIndex - 1 && selectedIndex < bottomIndex + 1;
        }
        if (withinSight) {
            setlistListView.smoothScrollToPosition(selectedIndex);
        } else {
            setlistListView.setSelection(selectedIndex);
        }
        // Keeps selectedPosition in step with the repository's selection, so the next tap on this
        // row counts as a repeat.
        selectedPosition = selectedIndex;
    }

    private void enableButtons() {
        setlistButton.setEnabled(true);
        addToSetlistButton.setEnabled(true);
        setlistListView.setVisibility(View.VISIBLE);
    }

    private AdSize buildAdSize() {
        final float density = activity.getResources().getDisplayMetrics().density;
        // Converts the container width from pixels to dp; for example, 1080 px at density 3.0
        // gives 360.
        final int adWidth = (int)(adsContainer.getWidth() / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(activity, adWidth);
    }

    private void onBackwardClicked(View view) {
        selectPreviousSong();
    }

    private void onForwardClicked(View view) {
        selectNextSong();
    }

    private void onSongClicked(AdapterView<?> parent, View view, int position, long id) {
        // A tap on the already-selected song opens quick edit only while quick edit is on; otherwise
        // it is ignored.
        if (selectedPosition != position) {
            songRepository.selectSong(position);
        } else if (quickEditOn) {
            showEditSongDialog();
        }
        // Recorded even for a repeated tap, so the next tap on the same row also counts as a
        // repeat.
        selectedPosition = position;
    }

    private void onSetlistClicked(TempoActivity activity, View view) {
        activity.onExpandSetlist(setlistLayout);
    }

    private void onAddClicked(View view) {
        showAddSongDialog();
    }

    private void onAutoAdvanceClicked(View view) {
        showAutoAdvanceDialog();
    }

    private void onLoopClicked(View view) {
        // The loop button opens the same dialog as auto-advance, which holds both switches.
        showAutoAdvanceDialog();
    }

    private void setQuickEditOn(Boolean quickEditOn) {
        this.quickEditOn = quickEditOn;
    }

    public void releaseAds() {
        if (adController != null) {
            adController.destroy();
        }
    }

    public void bindLifecycle(CompositeDisposable subscriptions) {
        // Subscriptions go into the caller's container, so the caller decides when they are
        // disposed.
        subscriptions.add(songRepository.adsVisibility().subscribe(this::showAds));
        subscriptions.add(songRepository.quickEditOn().subscribe(this::setQuickEditOn));
        subscriptions.add(songRepository.songNumbering().subscribe(this::setSongsNumbered));
        subscriptions.add(songRepository.setlistState().subscribe(this::showSetlist));
    }
}
