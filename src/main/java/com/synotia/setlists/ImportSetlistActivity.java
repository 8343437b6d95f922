/*
 * Hands the Uri from the launching intent to SetlistRepository.importSetlist and reports the
 * outcome. onStart either asks the billing manager for purchases and waits for its broadcast,
 * going on only when the pro flag is set, or goes straight on when there is no billing manager.
 * Before importing, READ_EXTERNAL_STORAGE is secured wherever runtime permissions apply. Progress
 * and outcome come back through the repository's import state, subscribed in onResume and dropped
 * in onPause. Success opens SetlistsActivity flagged as an import; any failure shows a dialog that
 * closes this screen.
 */
package com.synotia.setlists;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.synotia.MyApplication;
import com.synotia.tempolite.R;

import app.upgrade.BillingManager;

import app.setlist.ui2.ImportProgress;
import setlist.SetlistRepository;

import theme.AccentPatterns;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class ImportSetlistActivity extends Activity {

   /**
    * Ties the permission request to onRequestPermissionsResult; results carrying any other code
    * are ignored there.
    */
   private static final int REQUEST_READ_STORAGE = 4660;

   private ProgressBar progressBar;

   /**
    * Registered in onStart only when a billing manager exists, and unregistered in onStop under
    * the same condition, so registration and unregistration stay paired.
    */
   private BroadcastReceiver importReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // A purchase answer that arrives while the activity is closing is dropped, so no
         // permission request or dialog is started on a dying screen.
         if (!isFinishing()) {
            boolean isProLicenseOk = intent.getBooleanExtra("upgrade_pro", false);
            boolean isThemesLicenseOk = intent.getBooleanExtra("upgrade_themes", false);

            if (isProLicenseOk) {
               requestStoragePermissionAndImport();
            } else {
               showImportFailure();
            }
         }
      }
   };
   private CompositeDisposable disposables;
   private SetlistRepository repository;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // The theme must be set before super.onCreate and setContentView so the inflated layout
      // picks it up.
      setTheme(AccentPatterns.getThemeResId());
      super.onCreate(savedInstanceState);
      repository = SetlistRepository.getInstance();

      setContentView(R.layout.activity_import_setlist);

      progressBar = findViewById(R.id.loading_bar);
   }

   @Override
   protected void onPause() {
      // Clears what onResume subscribed, so import state changes never reach a paused activity's
      // views.
      unsubscribeFromImportState();
      super.onPause();
   }

   @Override
   public void onRequestPermissionsResult(
         int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case REQUEST_READ_STORAGE:
            // An empty grantResults array, which is what a cancelled request yields, counts as a
            // denial and closes the screen without importing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               importFromIntent();
            } else {
               finish();
            }
            break;
         default:
            break;
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      subscribeToImportState();
   }

   @Override
   protected void onStart() {
      super.onStart();
      MyApplication myApplication = (MyApplication) getApplication();
      BillingManager billingManager = myApplication.getBillingManager();
      // Without a billing manager the licence check is skipped and the import path starts at once.
      if (billingManager != null) {
         // The purchase check answers with a broadcast handled by importReceiver
         IntentFilter filter = new IntentFilter("com.synotia.purchase");
         LocalBroadcastManager.getInstance(this).registerReceiver(importReceiver, filter);
         billingManager.queryPurchases();
      } else {
         requestStoragePermissionAndImport();
      }
   }

   @Override
   protected void onStop() {
      MyApplication myApplication = (MyApplication) getApplication();
      BillingManager billingManager = myApplication.getBillingManager();

      if (billingManager != null) {
         LocalBroadcastManager.getInstance(this).unregisterReceiver(importReceiver);
      }

      super.onStop();
   }

   private void importFromIntent() {
      Intent intent = this.getIntent();
      // getData() may return null, and that value is passed to the repository unchanged.
      if (intent != null) {
         Uri data = intent.getData();
         repository.importSetlist(data);
      }
   }

   private void onImportState(ImportProgress importState) {
      // Status 1 shows the progress bar; 0 and 2 hide it, and only 2 also shows the result dialog,
      // so the dialog appears once per completed import; unknown values change nothing.
      switch (importState.status) {
         case 2:
            progressBar.setVisibility(View.INVISIBLE);
            showImportResult(importState.success);
            break;
         case 1:
            progressBar.setVisibility(View.VISIBLE);
            break;
         case 0:
            progressBar.setVisibility(View.INVISIBLE);
            break;
         default:
            break;
      }
   }

   private void openSetlistsWithImport(DialogInterface di, int which) {
      Intent intent = new Intent(this, SetlistsActivity.class);
      // SetlistsActivity reads this flag in onBackPressed and sends Back to the main screen,
      // because this activity has finished and is no longer underneath it.
      intent.putExtra("flag_import", true);
      startActivity(intent);
      di.dismiss();
      finish();
   }

   private void requestStoragePermissionAndImport() {
      // Below API 23 the permission is granted at install time, so the import runs directly.
      if (Build.VERSION.SDK_INT >= 23) {
         if (ContextCompat.checkSelfPermission(
                     this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                     != PackageManager.PERMISSION_GRANTED) {

            // The answer arrives in onRequestPermissionsResult, which imports on a grant and
            // finishes on a denial.
            ActivityCompat.requestPermissions(
                  this,
                  new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE},
                  REQUEST_READ_STORAGE);
         } else {
            importFromIntent();
         }
      } else {
         importFromIntent();
      }
   }

   private void showImportFailure() {
      new AlertDialog.Builder(this)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  ImportSetlistActivity.this.finish();
               }
            })
            .setMessage(R.string.msg_setlist_import_fail)
            .create()
            .show();
   }

   private void showImportResult(boolean success) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);

      if (success) {
         dialog.setPositiveButton(R.string.ok, this::openSetlistsWithImport)
               .setMessage(R.string.msg_setlist_import_success)
               .create()
               .show();
      } else {
         showImportFailure();
      }
   }

   private void subscribeToImportState() {
      // A fresh group is built on every resume, so onPause must have run before the previous group
      // is replaced.
      disposables = new CompositeDisposable();
      disposables.add(repository.getImportState().subscribe(this::onImportState));
   }

   private void unsubscribeFromImportState() {
      disposables.clear();
   }
}
