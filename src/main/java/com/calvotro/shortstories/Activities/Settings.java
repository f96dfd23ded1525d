/*
 * Settings screen that maps each row to an outside action: the store listing, mail drafts for bug
 * reports and feature requests, a share sheet, the privacy page, a terms dialog and the shared
 * about dialog. The dark-mode switch stores its state in the same preferences file and key that
 * Welcome reads at launch, and it sets AppCompat's default night mode right away. This screen,
 * like Saved, calls AppUtils.applyTheme before super.onCreate, which is what turns that night mode
 * into a style.
 */
package com.calvotro.shortstories.Activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvotro.shortstories.R;
import com.calvotro.shortstories.Utils.AppUtils;

public class Settings extends AppCompatActivity {

    Toolbar toolbar;
    ConstraintLayout rateAppLayout, moreAppsLayout, reportBugLayout, shareAppLayout, aboutAppLayout, termsConditionsLayout, privacyPolicyLayout;
    SwitchCompat darkModeSwitch;
    ImageView requestDevImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // applyTheme reads the current night mode and only affects views inflated after it, so it
        // comes before super.onCreate.
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // set views
        {
            termsConditionsLayout = findViewById(R.id.terms_conditions);
            privacyPolicyLayout = findViewById(R.id.privacy_policy);
            toolbar = findViewById(R.id.toolbar_settings);
            requestDevImage = findViewById(R.id.request_dev);
            reportBugLayout = findViewById(R.id.report_bug);
            aboutAppLayout = findViewById(R.id.about_app);
            moreAppsLayout = findViewById(R.id.more_apps);
            shareAppLayout = findViewById(R.id.share_app);
            darkModeSwitch = findViewById(R.id.dm_switch);
            rateAppLayout = findViewById(R.id.rate_app);
        }

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(this::closeScreen);

        // setting up dark mode switch
        {
            // Same file name and key as onDarkModeChanged and Welcome.applySavedTheme; changing
            // one without the others splits the stored state.
            SharedPreferences sharedPreferences = getSharedPreferences("com.exampledev.shortstories.darktheme", MODE_PRIVATE);

            // check saved preferences
            boolean isInDarkMode = sharedPreferences.getBoolean("com.exampledev.shortstories.themestate", false);
            // The state is set before the listener is attached, so restoring it does not fire
            // onDarkModeChanged and rewrite the preference.
            darkModeSwitch.setChecked(isInDarkMode);
            // listen the change
            darkModeSwitch.setOnCheckedChangeListener(this::onDarkModeChanged);
        }

        rateAppLayout.setOnClickListener(this::onRateAppClick);
        moreAppsLayout.setOnClickListener(this::onMoreAppsClick);
        reportBugLayout.setOnClickListener(this::onReportBugClick);
        shareAppLayout.setOnClickListener(this::onShareAppClick);
        termsConditionsLayout.setOnClickListener(this::onTermsConditionsClick);
        privacyPolicyLayout.setOnClickListener(this::onPrivacyPolicyClick);
        requestDevImage.setOnClickListener(this::onRequestFeatureClick);
        aboutAppLayout.setOnClickListener(this::onAboutClick);
    }

    private void closeScreen(View view) {
        finish();
    }

    /**
     * Stores the choice, then sets the app-wide night mode; AppCompat applies that mode to running
     * activities, and applyTheme picks the matching style when an activity is next created.
     */
    private void onDarkModeChanged(CompoundButton buttonView, boolean isChecked) {

        SharedPreferences sharedPreferences = getSharedPreferences("com.exampledev.shortstories.darktheme", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (isChecked) {
            // enable dark mode
            editor.putBoolean("com.exampledev.shortstories.themestate", true);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            // disable dark mode
            editor.putBoolean("com.exampledev.shortstories.themestate", false);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // Welcome sees the value on the next launch.
        editor.apply();
    }

    private void onRateAppClick(View view) {
        openPlayStorePage();
    }

    private void onMoreAppsClick(View view) {
        openDeveloperPage();
    }

    private void onReportBugClick(View view) {
        sendBugReport();
    }

    private void onShareAppClick(View view) {
        shareApp();
    }

    private void onTermsConditionsClick(View view) {
        showTermsDialog();
    }

    private void onPrivacyPolicyClick(View view) {
        openPrivacyPolicy();
    }

    private void onRequestFeatureClick(View view) {
        sendFeatureRequest();
    }

    private void onAboutClick(View view) {
        AppUtils.showAboutDialog(this);
    }

    private void openDeveloperPage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Only activities that declare the BROWSABLE category can handle this intent.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"));
        startActivity(intent);
    }

    private void openPlayStorePage() {
        // The market scheme is handled by an installed store app; when none is present,
        // startActivity throws ActivityNotFoundException and the catch opens the web listing for
        // the same package instead.
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT together with
        // MULTIPLE_TASK opens it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
        }
    }

    private void sendBugReport() {
        try {
            // A mailto URI with ACTION_VIEW targets mail apps; with no handler, the exception's
            // message is shown in a toast instead of crashing.
            Intent reportBugIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:developer@mail.example"));
            reportBugIntent.putExtra(Intent.EXTRA_SUBJECT, "Short Stories : Report Bug");
            reportBugIntent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(reportBugIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as sendBugReport; only the subject line tells the two kinds of message apart.
     */
    private void sendFeatureRequest() {
        try {
            Intent requestIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:developer@mail.example"));
            requestIntent.putExtra(Intent.EXTRA_SUBJECT, "Short Stories : Request Feature");
            requestIntent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(requestIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void shareApp() {
        String sAux;
        String packageName = this.getPackageName();
        // The shared text is the web listing link built from this app's package name.
        sAux = "https://play.google.com/store/apps/details?id=" + packageName;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, sAux);
        intent.setType("text/plain");
        // createChooser shows the app picker every time, even when the user has set a default for
        // text/plain shares.
        startActivity(Intent.createChooser(intent, "Share using"));
    }

    @SuppressLint("WrongConstant")
    private void showTermsDialog() {
        // Window animation, background and the no-title feature are set before setContentView and
        // show, since requestWindowFeature fails once content has been added.
        final Dialog termsDialog = new Dialog(this);
        termsDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        termsDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
        // setting args
        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        termsDialog.setContentView(R.layout.terms);

        termsDialog.show();

        // Views are looked up on the dialog, not the activity, because the terms layout is
        // inflated into the dialog's own window.
        TextView agreeDialogButton = termsDialog.findViewById(R.id.agree);

        agreeDialogButton.setOnClickListener(v -> termsDialog.dismiss());

        TextView termsTextView = termsDialog.findViewById(R.id.terms_text);
        // Inter-word justification exists only from API 26 (Android O), so older devices keep the
        // default alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            termsTextView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
    }

    private void openPrivacyPolicy() {
        Uri uri = Uri.parse("https://github.com/example-dev/Privacy-Policies/blob/master/ShortStories.md");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
