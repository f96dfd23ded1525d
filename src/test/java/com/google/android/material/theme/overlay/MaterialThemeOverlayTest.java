package com.google.android.material.theme.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.calvotro.shortstories.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaterialThemeOverlayTest {

    @Test
    public void wrapsTheContextInTheOverlayOnceAndAppliesTheThemeOverIt() {
        Context app = RuntimeEnvironment.getApplication();
        assertSame(app, MaterialThemeOverlay.wrap(app, Robolectric.buildAttributeSet().build(), 0, 0));

        AttributeSet overlay = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/DarkTheme").build();
        Context themed = MaterialThemeOverlay.wrap(app, overlay, 0, 0);
        assertEquals(R.style.DarkTheme, ((ContextThemeWrapper) themed).getThemeResId());
        assertSame(themed, MaterialThemeOverlay.wrap(themed, overlay, 0, 0));

        AttributeSet both = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/DarkTheme")
                .addAttribute(android.R.attr.theme, "@style/LightTheme").build();
        TypedValue light = new TypedValue();
        MaterialThemeOverlay.wrap(app, both, 0, 0).getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        assertEquals(-1, light.data);
    }
}
