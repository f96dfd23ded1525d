/*
 * Tests the AppUtils helpers on their own, with no server involved. It covers date formatting and
 * its fallback, an empty saved store, the placeholder for unreadable images, and the colour pair
 * taken from a bitmap's palette.
 */
package com.calvotro.shortstories;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.palette.graphics.Palette;

import com.calvotro.shortstories.Utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formatsDatesOrFallsBackToTheFirstTenCharacters() {
        // A full timestamp with an offset comes back as weekday, day, month and year. The second
        // string does not parse, so its first ten characters, 2024-05-01, come back instead.
        assertEquals("Wed, 1 May 2024", AppUtils.formatDate("2024-05-01T10:00:00-07:00"));
        assertEquals("2024-05-01", AppUtils.formatDate("2024-05-01 10:00"));
    }

    @Test
    public void readsAnEmptyStoreAsAnEmptyMap() {
        assertTrue(AppUtils.getSavedStories(context).isEmpty());
    }

    @Test
    public void loadsThePlaceholderForAMissingOrUnreadableImage() throws Exception {
        Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder);
        String dir = context.getFilesDir().getPath();
        // sameAs compares pixels, so the result must match the decoded placeholder both when the
        // file is absent and when it holds text that cannot be decoded.
        assertTrue(placeholder.sameAs(AppUtils.loadSavedImage(context, "missing.png", dir)));
        Files.writeString(new File(dir, "junk.png").toPath(), "not an image");
        assertTrue(placeholder.sameAs(AppUtils.loadSavedImage(context, "junk.png", dir)));
    }

    @Test
    public void takesTheVibrantSwatchOrWhiteOnBlackForABlankImage() {
        Bitmap colourful = BitmapFactory.decodeFile("stubs/server/data/rocket.png");
        Palette.Swatch vibrant = Palette.from(colourful).generate().getVibrantSwatch();
        // The expected pair comes from the same Palette, so this checks which swatch and which
        // text colour are picked, not fixed values.
        assertArrayEquals(new int[]{vibrant.getRgb(), vibrant.getBodyTextColor()}, AppUtils.getPaletteColors(colourful));

        Bitmap blank = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // A plain white 40 by 40 bitmap must fall back to a white background with black text.
        assertArrayEquals(new int[]{Color.WHITE, Color.BLACK}, AppUtils.getPaletteColors(blank));
    }
}
