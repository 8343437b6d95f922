/*
 * Shows one help page chosen by an index passed in the launching intent. It fills the action bar
 * title, an image and a body text from resources. The theme from AccentPatterns is applied before
 * the layout is inflated. Both the up button and the back key end in onBackPressed, which adds a
 * slide animation on leaving.
 */
package com.synotia.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.synotia.tempolite.R;

import theme.AccentPatterns;

public class HelpSectionActivity extends AppCompatActivity {

    /**
     * Bound in onCreate after setContentView and null before it.
     */
    ImageView helpImage;
    TextView helpText;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Set after super so it applies to the finish that the back press starts.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView so the inflated views take the chosen theme.
        setTheme(AccentPatterns.getThemeResId());

        setContentView(R.layout.activity_help_section);

        // Used without a null check, so the theme must provide a support action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle arguments = getIntent().getExtras();
        // Index 0, the overview page, is used when the intent has no extras. When extras exist,
        // "help_section" must hold a String with a decimal number, because it is cast and parsed.
        int helpSection = 0;
        if (arguments != null)
            helpSection = Integer.parseInt((String)arguments.get("help_section"));

        helpImage = (ImageView)findViewById(R.id.helpImage);
        helpText = (TextView)findViewById(R.id.helpText);
        // An index outside 0 to 8 matches no case, leaving the layout's own content and the title
        // unchanged.
        switch(helpSection) {
            case 0:
                actionBar.setTitle(R.string.help_overview_title);
                helpImage.setImageResource(R.drawable.help_overview);
                helpText.setText(R.string.help_overview);
                break;

            case 1:
                actionBar.setTitle(R.string.help_display_title);
                helpImage.setImageResource(R.drawable.help_display);
                helpText.setText(R.string.help_display);
                break;

            case 2:
                actionBar.setTitle(R.string.help_configuration_title);
                helpImage.setImageResource(R.drawable.help_configuration);
                helpText.setText(R.string.help_configuration);
                break;

            case 3:
                actionBar.setTitle(R.string.help_tempo_title);
                helpImage.setImageResource(R.drawable.help_tempo);
                helpText.setText(R.string.help_tempo);
                break;

            case 4:
                actionBar.setTitle(R.string.help_tracker_automator_title);
                helpImage.setImageResource(R.drawable.help_automator_tracker);
                helpText.setText(R.string.help_tracker_automator);
                break;

            case 5:
                actionBar.setTitle(R.string.help_setlist_title);
                helpImage.setImageResource(R.drawable.help_setlist);
                helpText.setText(R.string.help_setlist);
                break;

            // Only this page fills the second image and text views; on other pages they keep
            // whatever the layout gives them.
            case 6: {
                actionBar.setTitle(R.string.help_setlistfullscreen_title);
                helpImage.setImageResource(R.drawable.help_setlistfullscreen);
                helpText.setText(R.string.help_setlistfullscreen);

                ImageView helpImage2 = (ImageView)findViewById(R.id.helpImage2);
                TextView helpText2 = (TextView)findViewById(R.id.helpText2);
                helpImage2.setImageResource(R.drawable.help_setlistfullscreen_2);
                helpText2.setText(R.string.help_setlistfullscreen_2);
                break;
            }

            case 7:
                actionBar.setTitle(R.string.help_setlistsharing_title);
                helpText.setText(R.string.help_setlistsharing);
                // This page has no picture, so the image is cleared rather than set.
                helpImage.setImageDrawable(null);
                break;

            case 8:
                actionBar.setTitle(R.string.help_airturn_title);
                helpText.setText(R.string.help_airturn);
                helpImage.setImageResource(R.drawable.help_airturn);
                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home goes through onBackPressed so the slide animation also plays; every item is
        // reported handled by returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                super.onOptionsItemSelected(item);
                break;
        }

        return true;
    }

}
