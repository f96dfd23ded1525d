package com.calvotro.shortstories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.calvotro.shortstories.Activities.Home;
import com.calvotro.shortstories.Activities.Settings;
import com.calvotro.shortstories.Activities.Welcome;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class WelcomeTest extends AppTestBase {

    private ActivityController<Welcome> launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(Welcome.class.getName(), intent.getComponent().getClassName());
        return build(Welcome.class, intent).create();
    }

    @Test
    public void showsTheSplashThenOpensHome() {
        ActivityController<Welcome> controller = launch();
        Welcome welcome = controller.get();
        assertEquals(R.style.LightTheme, welcome.getThemeResId());
        assertNotNull(welcome.findViewById(R.id.app_icon).getAnimation());
        controller.start().resume().visible();

        assertNull(shadowOf(welcome).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        next(welcome, Home.class);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void darkModeIsStoredAndAppliedAtTheNextStart() {
        Settings settings = start(Settings.class, new Intent());
        SwitchCompat darkMode = settings.findViewById(R.id.dm_switch);
        assertFalse(darkMode.isChecked());
        darkMode.performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(app().getSharedPreferences("com.exampledev.shortstories.darktheme", 0)
                .getBoolean("com.exampledev.shortstories.themestate", false));

        assertEquals(R.style.DarkTheme, launch().get().getThemeResId());
        assertTrue(((SwitchCompat) start(Settings.class, new Intent()).findViewById(R.id.dm_switch)).isChecked());
    }
}
