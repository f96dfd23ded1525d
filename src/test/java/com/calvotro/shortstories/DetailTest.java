/*
 * Drives Detail against the running story server. It covers reading a story opened from Home,
 * saving, sharing, opening the website, the error toast when a story cannot be fetched, and the
 * interstitial ad shown on back. Some tests reach Detail through Home, so the intent carries what
 * Home really sends. Others start it directly with a story_id extra, adding from_saved to read
 * from the saved store.
 */
package com.calvotro.shortstories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvotro.shortstories.Activities.Detail;
import com.calvotro.shortstories.Activities.Home;
import com.calvotro.shortstories.Utils.AppUtils;
import com.calvotro.shortstories.Utils.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.stories.core.model.Story;

public class DetailTest extends AppTestBase {

    private Detail openFirstStoryOfHome() {
        Home home = start(Home.class, new Intent());
        RecyclerView list = home.findViewById(R.id.rv);
        waitFor(() -> listed(list) > 0);
        card(list, 0).performClick();
        Detail detail = next(home, Detail.class);
        ImageView image = detail.findViewById(R.id.detail_story_image);
        // The picture loads asynchronously, and the wait ends once a decoded bitmap is shown.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        return detail;
    }

    @Test
    public void readsAStoryFromTheServer() {
        Detail detail = openFirstStoryOfHome();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.scrollView).getVisibility());
        assertEquals("The Clockwork Gardener", text(detail, R.id.detail_story_title));
        assertEquals("Wed, 1 May 2024", text(detail, R.id.detail_story_time));
        // The expected text starts with a line break and holds only the story's two paragraphs.
        assertEquals("\nThe robot had been built to prune roses.\n\nNobody had told it that the colony ship carried no roses.",
                text(detail, R.id.detail_story_content));

        ImageView image = detail.findViewById(R.id.detail_story_image);
        // The accent comes from the same bitmap the view shows, so the date colour is checked
        // against the app's own palette logic. The accent is not white, which shows a vibrant
        // swatch was found instead of the fallback.
        int accent = AppUtils.getPaletteColors(((BitmapDrawable) image.getDrawable()).getBitmap())[0];
        TextView time = detail.findViewById(R.id.detail_story_time);
        waitFor(() -> time.getCurrentTextColor() == accent);
        assertNotEquals(0xFFFFFFFF, accent);
        // The banner ad is checked only through its log line under the Ads tag.
        assertTrue(logged("Ads", "banner loadAd"));
    }

    @Test
    public void savesSharesOpensTheWebsiteAndCloses() {
        Detail detail = openFirstStoryOfHome();
        ImageView heart = detail.findViewById(R.id.details_story_save);
        heart.performClick();
        waitFor(() -> AppUtils.getSavedStories(detail).containsKey("1001"));
        assertEquals("Story saved", toast());
        Story saved = AppUtils.getSavedStories(detail).get("1001");
        assertTrue(new File(saved.getImageName(), saved.getImagePath()).isFile());
        assertTrue(((BitmapDrawable) heart.getDrawable()).getBitmap()
                .sameAs(((BitmapDrawable) detail.getDrawable(R.drawable.ic_heart_active)).getBitmap()));

        // Share and website both use the story's url, which is the server host plus /stories/1001.
        String url = server.host() + "/stories/1001";
        detail.findViewById(R.id.detail_story_share).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, and the link travels in the wrapped intent's
        // EXTRA_TEXT.
        assertEquals(url, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        detail.findViewById(R.id.detail_story_website).performClick();
        Intent website = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(url, website.getDataString());

        detail.findViewById(R.id.close).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void saysSoWhenTheStoryCannotBeFetched() {
        // An id the server does not know gives the error toast. The next start fails on the
        // network because the server is stopped, and a toast count of 2 shows it toasted too.
        Detail unknown = start(Detail.class, new Intent(app(), Detail.class).putExtra("story_id", "none"));
        waitFor(() -> "Error while fetching the story!".equals(toast()));
        server.stop();
        Detail offline = start(Detail.class, new Intent(app(), Detail.class).putExtra("story_id", "1001"));
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(View.GONE, unknown.findViewById(R.id.progress_bar_detail).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.progress_bar_detail).getVisibility());
    }

    @Test
    public void startsAnInterstitialLoadAboutHalfTheTimeAndShowsItOnBack() {
        // Cleared so that no ad left over from an earlier test is already loaded.
        Constants.interstitialAd = null;
        Intent intent = new Intent(app(), Detail.class).putExtra("story_id", "none").putExtra("from_saved", true);
        int loads = 0;
        // Forty starts use an id that is not saved. If a load starts about half the time, the
        // chance of 0 or 40 loads is 2 in 2^40, so the bounds fail only when the choice is not
        // random.
        for (int i = 0; i < 40; i++) {
            // Cleared on each pass, so the log shows only this start's load.
            ShadowLog.clear();
            start(Detail.class, intent);
            loads += logged("Ads", "interstitial load") ? 1 : 0;
        }
        assertTrue("loads: " + loads, loads > 0 && loads < 40);

        waitFor(() -> Constants.interstitialAd != null);
        Detail detail = start(Detail.class, intent);
        // Cleared so that the show line checked below can only come from the back press.
        ShadowLog.clear();
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        assertTrue(logged("Ads", "interstitial show"));
    }
}
