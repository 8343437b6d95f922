/*
 * Robolectric tests for the help and about list screens. Each list test hosts its fragment in a
 * plain FragmentActivity through host, clicks a row through clickRow, then reads the intent that
 * the activity's shadow recorded as started. The help test expects nine rows and a
 * HelpSectionActivity launch, and a second test starts that activity directly with a section
 * extra. The about tests check the store link, the version row and the feedback mail intent.
 */
package com.synotia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.synotia.tempolite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HelpAndAboutTest {

    /**
     * Adds the fragment with commitNow so that getView is non-null as soon as this returns, then
     * gives the list fixed bounds before any row is clicked.
     */
    private FragmentActivity host(Fragment page) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The theme is set before the fragment is added, so the fragment's views inflate under it.
        activity.setTheme(R.style.AppTheme_0);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        ListView list = page.getView().findViewById(R.id.listView);
        list.layout(0, 0, 480, 2000);
        return activity;
    }

    /**
     * Builds the row view straight from the adapter, so the click does not depend on which rows
     * are attached, then idles the main looper so that anything the click handler posted has run
     * before the caller asserts.
     */
    private void clickRow(Fragment page, int row) {
        ListView list = page.getView().findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void helpRowOpensItsSection() {
        HelpFragment page = new HelpFragment();
        FragmentActivity activity = host(page);
        assertEquals(9, ((ListView) page.getView().findViewById(R.id.listView)).getAdapter().getCount());
        clickRow(page, 4);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpSectionActivity.class.getName(), started.getComponent().getClassName());
        // The extra carries the clicked position as a string, so clicking row 4 sends "4".
        assertEquals("4", started.getStringExtra("help_section"));
    }

    @Test
    public void helpSectionShowsItsPageAndUpCloses() {
        // Starting the section activity directly with "6" checks that the extra alone picks the
        // title and the text, with no list involved.
        ActivityController<HelpSectionActivity> controller = Robolectric.buildActivity(HelpSectionActivity.class,
                new Intent().putExtra("help_section", "6")).setup();
        HelpSectionActivity activity = controller.get();
        assertEquals(activity.getString(R.string.help_setlistfullscreen_title), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.help_setlistfullscreen_2),
                ((TextView) activity.findViewById(R.id.helpText2)).getText().toString());
        // A menu item with android.R.id.home stands for the Up arrow.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storePageRowOpensTheInstallersStore() {
        AboutFragment page = new AboutFragment();
        FragmentActivity activity = host(page);
        // The installer name is set before the click because the row reads it when clicked, and
        // the expected data is the store link string formatted with the app's own package name.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        clickRow(page, 5);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(activity.getString(R.string.link_googleplay_market_full, activity.getPackageName()), started.getDataString());
    }

    @Test
    public void versionRowAndFeedbackMail() throws Exception {
        AboutFragment page = new AboutFragment();
        FragmentActivity activity = host(page);
        ListView list = page.getView().findViewById(R.id.listView);
        // The second text view of row 0 holds the version name, which is "1.0" here.
        assertEquals("1.0", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text2)).getText().toString());
        // The mail component and the filter for ACTION_SENDTO with the default category and the
        // mailto scheme give the shadow package manager an activity that can resolve the feedback
        // intent.
        ComponentName mail = new ComponentName("mail", "mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        clickRow(page, 3);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:", started.getDataString());
        // The mail body begins with the version line.
        assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).startsWith("Version : 1.0"));
    }
}
