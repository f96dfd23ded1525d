package com.calvotro.shortstories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.calvotro.shortstories.Activities.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class SettingsTest extends AppTestBase {

    private static Intent clicked(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent clicked(Activity activity, Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Dialog about(Settings settings) {
        settings.findViewById(R.id.about_app).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void linksSendTheirIntents() {
        Settings settings = start(Settings.class, new Intent());
        assertEquals("market://details?id=com.calvotro.shortstories", clicked(settings, R.id.rate_app).getDataString());
        assertEquals("https://play.google.com/store/apps/dev?id=0000000000000000000", clicked(settings, R.id.more_apps).getDataString());
        Intent bug = clicked(settings, R.id.report_bug);
        assertEquals("mailto:developer@mail.example", bug.getDataString());
        assertEquals("Short Stories : Report Bug", bug.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Short Stories : Request Feature", clicked(settings, R.id.request_dev).getStringExtra(Intent.EXTRA_SUBJECT));
        Intent share = clicked(settings, R.id.share_app);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.calvotro.shortstories",
                share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://github.com/example-dev/Privacy-Policies/blob/master/ShortStories.md",
                clicked(settings, R.id.privacy_policy).getDataString());
    }

    @Test
    public void showsTheTermsAndTheAboutDialogWithItsLinks() {
        Settings settings = start(Settings.class, new Intent());
        settings.findViewById(R.id.terms_conditions).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertNotNull(terms.findViewById(R.id.terms_text));
        terms.findViewById(R.id.agree).performClick();
        assertFalse(terms.isShowing());

        Dialog about = about(settings);
        assertEquals("v1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals("https://github.com/example-dev", clicked(settings, about, R.id.github).getDataString());
        assertEquals("https://twitter.com/sample_dev_team", clicked(settings, about(settings), R.id.twitter).getDataString());
        Intent instagram = clicked(settings, about(settings), R.id.instagram);
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals("http://instagram.com/_u/sample.dev.team", instagram.getDataString());
        assertEquals("com.google.android.youtube", clicked(settings, about(settings), R.id.youtube).getPackage());

        PackageInfo twitterApp = new PackageInfo();
        twitterApp.packageName = "com.twitter.android";
        shadowOf(app().getPackageManager()).installPackage(twitterApp);
        Intent twitter = clicked(settings, about(settings), R.id.twitter);
        assertEquals("twitter://user?user_id=1000000000000000000", twitter.getDataString());
        assertTrue((twitter.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void fallsBackToTheWebWhenNoAppTakesALink() {
        // only a browser is installed: it takes http and https links, nothing else
        shadowOf(app()).checkActivities(true);
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        ComponentName browser = new ComponentName("test.browser", "test.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        links.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, links);

        Settings settings = start(Settings.class, new Intent());
        assertEquals("http://play.google.com/store/apps/details?id=com.calvotro.shortstories",
                clicked(settings, R.id.rate_app).getDataString());
        Intent instagram = clicked(settings, about(settings), R.id.instagram);
        assertEquals("http://instagram.com/sample.dev.team", instagram.getDataString());
        assertEquals(null, instagram.getPackage());
        assertEquals(null, clicked(settings, about(settings), R.id.youtube).getPackage());

        settings.findViewById(R.id.report_bug).performClick();
        assertNotNull(toast());
    }
}
