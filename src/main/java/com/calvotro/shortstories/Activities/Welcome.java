/*
 * Splash screen that restores the saved dark-mode choice, plays an entry animation on the app
 * icon, and after a short delay replaces itself with Home. applySavedTheme runs before
 * super.onCreate so the restored night mode is in place when the layout inflates.
 */
package com.calvotro.shortstories.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.calvotro.shortstories.R;
import com.calvotro.shortstories.Utils.AppUtils;

public class Welcome extends AppCompatActivity {

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applySavedTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);

        View appIcon = findViewById(R.id.app_icon);
        appIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.in_anim));

        // The splash shows for 1000 ms before Home opens. The Handler posts to this thread's
        // looper; onDestroy cancels it, so a splash left or recreated opens no Home of its own.
        handler.postDelayed(this::openHomeScreen, 1000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void openHomeScreen() {
        startActivity(new Intent(this, Home.class));
        // finish removes the splash from the back stack, so pressing back in Home does not return
        // here.
        finish();
    }

    /**
     * Sets AppCompat's night mode from the stored flag first, because applyTheme chooses between
     * the dark and light styles by reading that same mode; in the other order this screen would be
     * themed from whatever mode was set before.
     */
    private void applySavedTheme() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.exampledev.shortstories.darktheme", MODE_PRIVATE);
        boolean isInDarkTheme = sharedPreferences.getBoolean("com.exampledev.shortstories.themestate", false);
        if (isInDarkTheme) {
            // apply dark mode
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            // The status bar is matched to the theme here; the navigation bar is colored by
            // applyTheme.
            getWindow().setStatusBarColor(Color.parseColor("#000000"));
        } else {
            // apply light mode
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));
        }

        AppUtils.applyTheme(this);
    }
}
