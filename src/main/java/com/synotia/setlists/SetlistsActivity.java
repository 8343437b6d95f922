/*
 * Shows the setlists from SetlistRepository in one of two modes taken from the "mode" intent
 * extra. Mode 1 manages them: a tap selects one and opens the songs list, a long press starts a
 * multi-select action mode for delete and rename, rows can be dragged to reorder, and the menu
 * adds new ones. Mode 0 lets the user pick a destination and returns its position as
 * "setlist_position" with RESULT_OK. Data arrives through subscriptions made in onResume and
 * cleared in onPause. Every change is sent to the repository, whose next setlists state rebuilds
 * the adapter.
 */
package com.synotia.setlists;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.setlist.ui.Setlist;

import com.synotia.main_ui.TempoActivity;
import com.synotia.tempolite.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

import app.setlist.ui2.SetlistsState;
import setlist.SetlistRepository;

import app.ui.adapters.SetlistAdapter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import com.mobeta.android.dslv.DragSortController;

import theme.AccentPatterns;

public class SetlistsActivity extends AppCompatActivity {

   private ListView listView;

   /**
    * Replaced wholesale on each setlists emission; rename looks items up through the list view
    * rather than here.
    */
   private List<Setlist> setlists;

   private SetlistAdapter adapter;
   private CompositeDisposable disposables;
   private SetlistRepository repository;
   /**
    * Non-null only between onCreateActionMode and onDestroyActionMode; onSetlistClick uses it to
    * tell whether multi-select is active.
    */
   private ActionMode actionMode;
   /**
    * Set in onCreate by mode and read when the drag controller is built, so they must be set
    * before createFloatViewManager runs.
    */
   public boolean canEdit;
   public boolean canDrag;
   /**
    * Passed to the DragController unchanged when it is created.
    */
   public int dragRemoveMode = 0;
   public boolean removeMode = false;
   public int dragInitMode = 1;
   /**
    * 1 unless the intent supplies another value; only 0 and 1 set up listeners, titles and menus.
    */
   private int mode;
   private DragSortListView dragSortListView;
   private DragSortController floatViewManager;

   private DragSortListView.DropListener dropListener =
         new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
               // A drop back onto its own row leaves the repository untouched.
               if (from != to) {
                  repository.moveSetlist(from, to);
               }
            }
         };

   private void subscribeToData() {
      // A new group on every resume; the old one was cleared in onPause.
      disposables = new CompositeDisposable();
      disposables.add(repository.getSetlistsState().subscribe(this::onSetlistsLoaded));
      disposables.add(repository.getNumberingState().subscribe(this::onNumberingChanged));
   }

   private void unsubscribeFromData() {
      disposables.clear();
   }

   private void openMainUi() {
      startActivity(new Intent(this, TempoActivity.class));
      finish();
   }

   private void updateTitle() {
      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayShowTitleEnabled(true);
      // Modes other than 0 and 1 leave the title as it was.
      switch (mode) {
         case 0:
            actionBar.setTitle(R.string.pick_destination);
            break;
         case 1:
            actionBar.setTitle(R.string.setlists);
            break;
         default:
            break;
      }
   }

   private void onSetlistClick(AdapterView parent, View view, int position, long id) {
      // A long press leaves the list in modal multi-choice; a tap after the action mode has closed
      // switches back to single choice so the tapped row is the only one highlighted.
      if (actionMode == null) {
         listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      }

      // The repository records the position before the songs list is started.
      repository.selectSetlist(position);
      openSongsList();
   }

   private boolean onSetlistLongClick(AdapterView parent, View view, int position, long id) {
      // Checking the row in modal multi-choice starts the action mode, which ModeCallback handles.
      // Returning true consumes the long press, so lifting the finger is not taken as a tap.
      listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
      listView.setItemChecked(position, true);
      return true;
   }

   private void onPickSetlistClick(AdapterView parent, View view, int position, long id) {
      Intent intent = new Intent();
      // The caller reads this position from the result intent; the list is closed immediately
      // after.
      intent.putExtra("setlist_position", position);
      setResult(RESULT_OK, intent);
      finish();
   }

   private void onSetlistsLoaded(SetlistsState setlistsState) {
      setlists = setlistsState.setlists;
      // Each emission builds a new adapter, so row views are recreated from the latest list.
      adapter = new SetlistAdapter(this, R.layout.setlist_item, setlists, mode);
      listView.setAdapter(adapter);
      // The remembered selection is restored only in manage mode while no multi-select is active.
      if (listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE && mode == 1) {
         listView.setItemChecked(setlistsState.selectedIndex, true);
      }
   }

   private void onNumberingChanged(Boolean numbered) {
      // The flag is passed straight to the adapter.
      adapter.setNumbered(numbered);
   }

   private void openSongsList() {
      Intent intent = new Intent(this, SongslistActivity.class);
      // Request code 1 is handled in onActivityResult.
      this.startActivityForResult(intent, 1);
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent
         data) {
      switch (requestCode) {
         case 0:
            break;
         case 1:
            // RESULT_OK from the songs list closes this screen too; any other result redraws the
            // rows through the current adapter.
            if (resultCode == RESULT_OK) {
               finish();
            } else {
               adapter.notifyDataSetChanged();
            }
            break;
         default:
            super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onBackPressed() {
      // The flag is set by ImportSetlistActivity, which has already finished, so Back opens the
      // main screen instead of leaving the app.
      if (getIntent() != null && getIntent().getBooleanExtra("flag_import", false)) {
         openMainUi();
      } else {
         super.onBackPressed();
         overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      setTheme(AccentPatterns.getThemeResId());
      super.onCreate(savedInstanceState);
      repository = SetlistRepository.getInstance();
      mode = 1;
      Intent intent = getIntent();
      if (intent != null) {
         mode = intent.getIntExtra("mode", mode);
      }
      setContentView(R.layout.setlists_activity);

      listView = findViewById(R.id.setlist);

      // Single choice is the starting state; the long-press and click handlers switch between it
      // and modal multi-choice.
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      // Mode 0 picks a destination setlist, mode 1 edits the setlists
      switch (mode) {
         case 1:
            listView.setOnItemClickListener(this::onSetlistClick);
            listView.setMultiChoiceModeListener(new ModeCallback());
            listView.setOnItemLongClickListener(this::onSetlistLongClick);
            registerForContextMenu(listView);
            canEdit = true;
            canDrag = true;
            break;
         case 0:
            listView.setOnItemClickListener(this::onPickSetlistClick);
            canEdit = false;
            canDrag = false;
            break;
         default:
            break;
      }

      // The cast requires R.id.setlist in the layout to be a DragSortListView; any other view type
      // throws here.
      dragSortListView = (DragSortListView) listView;

      dragSortListView.setDropListener(dropListener);

      // The controller serves as the touch listener too, so it sees the touches that begin a drag
      // from the R.id.dragImage handle.
      floatViewManager = createFloatViewManager(dragSortListView);
      dragSortListView.setFloatViewManager(floatViewManager);
      dragSortListView.setOnTouchListener(floatViewManager);
      // False in pick mode, so rows there cannot be dragged.
      dragSortListView.setDragEnabled(canDrag);

      updateTitle();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      if (mode == 1) getMenuInflater().inflate(R.menu.setlists_actions, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      switch (id) {
         case R.id.action_add:
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment prev = fragmentManager.findFragmentByTag("new_setlist_dialog");
            if (prev != null) {
               fragmentManager.beginTransaction().remove(prev).commit();
            }
            EditSetlistDialogFragment dialogFragment = EditSetlistDialogFragment.newInstance(null);

            dialogFragment.setListener(
                  new EditSetlistDialogFragment.TitleListener() {
                     @Override
                     public void onTitleSaved(DialogInterface dialog, String title) {
                        // -1 is passed for a new setlist, while rename passes the row's list
                        // position.
                        repository.saveSetlist(title, -1);
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                     }

                     @Override
                     public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                     }
                  });

            dialogFragment.show(fragmentManager, "new_setlist_dialog");
            break;
         case R.id.action_collapse:
            openMainUi();
            break;
         default:
            break;
      }
      // Every item, including unknown ones, is reported as handled.
      return true;
   }

   @Override
   protected void onPause() {
      unsubscribeFromData();
      super.onPause();
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      AccentPatterns.tintMenu(this, menu);
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onResume() {
      super.onResume();
      subscribeToData();
   }

   /**
    * Settings are read once at creation, so later changes to removeMode, canEdit, dragRemoveMode
    * or dragInitMode do not reach an existing controller.
    */
   public DragSortController createFloatViewManager(DragSortListView view) {
      DragSortController fvm = new DragSortController(view);

      fvm.setDragHandleId(R.id.dragImage);

      fvm.setRemoveEnabled(removeMode);
      fvm.setSortEnabled(canEdit);
      fvm.setRemoveMode(dragRemoveMode);
      fvm.setDragInitMode(dragInitMode);

      return fvm;
   }

   private class ModeCallback implements AbsListView.MultiChoiceModeListener {

      /**
       * getCheckedItemPositions can hold entries whose value is false, so only true values are
       * counted. With three setlists all checked, count is 3 and equals getCount(), so the warning
       * is shown, nothing is deleted and the action mode stays open.
       */
      private boolean deleteSelected() {
         SparseBooleanArray checked = listView.getCheckedItemPositions();
         int count = 0;
         for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) count++;
         }
         // At least one setlist has to remain
         if (adapter.getCount() == count) {
            showAtLeastOneWarning();
            return false;
         }

         repository.deleteSetlists(checked);
         return true;
      }

      private boolean renameSelected() {

         SparseBooleanArray checked = listView.getCheckedItemPositions();
         int count = 0;
         int index = 0;
         // index is a position in the sparse array, not in the list. For entries {0:false,
         // 2:true}, count ends at 1 and index at 1, and keyAt(1) gives list position 2.
         for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
               count++;
               index = i;
            }
         }
         if (count == 1) {
            final int key = checked.keyAt(index);
            Setlist setlist = (Setlist) listView.getItemAtPosition(key);
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment prev = fragmentManager.findFragmentByTag("new_setlist_dialog");
            if (prev != null) {
               fragmentManager.beginTransaction().remove(prev).commit();
            }
            EditSetlistDialogFragment dialogFragment =
                  EditSetlistDialogFragment.newInstance(setlist.getTitle());

            dialogFragment.setListener(
                  new EditSetlistDialogFragment.TitleListener() {
                     @Override
                     public void onTitleSaved(DialogInterface dialog, String title) {
                        repository.saveSetlist(title, key);
                        dialog.dismiss();
                     }

                     @Override
                     public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                     }
                  });

            dialogFragment.show(fragmentManager, "new_setlist_dialog");
            return true;
         }

         // With zero or several rows checked nothing opens, and the action mode stays open.
         return false;
      }

      private void showAtLeastOneWarning() {
         new MaterialAlertDialogBuilder(SetlistsActivity.this)
               .setMessage(R.string.msg_at_least_one_setlist)
               .setTitle(R.string.warning)
               .setPositiveButton("OK", null)
               .show();
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
         switch (item.getItemId()) {
            case R.id.action_delete:
               if (deleteSelected()) {
                  // The action mode ends only when the action went ahead, so a refused delete
                  // keeps the selection.
                  mode.finish();
               }
               break;
            case R.id.action_edit:
               if (renameSelected()) {
                  mode.finish();
               }
               break;
         }
         return true;
      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
         actionMode = mode;
         MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.setlists_edit_actions, menu);
         mode.setTitle(R.string.select_items_title);

         // The repository is told a selection has begun each time the action mode opens.
         repository.beginSelection();

         return true;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
         actionMode = null;
      }

      @Override
      public void onItemCheckedStateChanged(
            ActionMode mode, int position, long id, boolean checked) {
         // Counted from the list instead of using the checked parameter, so the subtitle reflects
         // every checked row.
         int count = listView.getCheckedItemCount();

         switch (count) {
            case 0:
               // With no rows checked the edit item keeps its last visibility.
               mode.setSubtitle(null);
               break;
            case 1:
               mode.setSubtitle(R.string.one_item_selected);
               MenuItem menuItem = mode.getMenu().findItem(R.id.action_edit);
               // Rename handles one row only, so edit is shown at exactly one checked row and
               // hidden at two or more.
               menuItem.setVisible(true);
               break;

            default:
               mode.setSubtitle(getString(R.string.n_items_selected, count));
               menuItem = mode.getMenu().findItem(R.id.action_edit);
               menuItem.setVisible(false);
               break;
         }
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
         AccentPatterns.tintMenu(SetlistsActivity.this, menu);
         return true;
      }
   }
}
