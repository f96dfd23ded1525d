/*
 * Tests the saved store from both sides: saving from Home by long press, listing and deleting on
 * Saved, and reading a saved story in Detail with the server stopped. save() puts a story into the
 * store directly. It fetches the story over the Retrofit setup the app builds and pairs it with a
 * saved copy of rose.png, so the Saved tests do not need Home. vibrated reads the length of the
 * last vibration from Robolectric's shadow vibrator.
 */
package com.calvotro.shortstories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.calvotro.shortstories.Activities.Detail;
import com.calvotro.shortstories.Activities.Home;
import com.calvotro.shortstories.Activities.Saved;
import com.calvotro.shortstories.Utils.AppUtils;
import com.calvotro.shortstories.Utils.Constants;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.stories.core.api.storyAPI;
import app.stories.core.model.Story;

public class SavedTest extends AppTestBase {

    /** Stores a story from the server with an image, as a long press on Home does. */
    private Story save(String id) throws Exception {
        // execute runs the request synchronously on the test thread. The body is null on an error
        // reply, which would fail when the story is first used.
        Story story = AppUtils.buildRetrofit(app()).create(storyAPI.class).getStory(id, Constants.decodedValue).execute().body();
        String[] image = AppUtils.saveImage(app(), BitmapFactory.decodeFile("stubs/server/data/rose.png"));
        // saveImage returns two strings: the first is stored as imagePath and the second as
        // imageName.
        story.setImagePath(image[0]);
        story.setImageName(image[1]);
        AppUtils.saveStory(app(), story);
        // Keeps at least 5 ms between one save and the next.
        Thread.sleep(5);
        return story;
    }

    private static long vibrated() {
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void savesAStoryFromHomeOnLongPress() {
        Home home = start(Home.class, new Intent());
        RecyclerView list = home.findViewById(R.id.rv);
        waitFor(() -> listed(list) > 0);
        View card = card(list, 0);
        waitFor(() -> ((ImageView) card.findViewById(R.id.story_image)).getDrawable() instanceof BitmapDrawable);

        card.performLongClick();
        // The 70 ms vibration happens at once on the long press, before the save shows in the
        // store.
        assertEquals(70, vibrated());
        waitFor(() -> AppUtils.getSavedStories(app()).containsKey("1001"));
        assertEquals("Story saved", toast());
        Story saved = AppUtils.getSavedStories(app()).get("1001");
        assertTrue(new File(saved.getImageName(), saved.getImagePath()).isFile());

        // A second long press on the same card is refused with a toast, and the store keeps one
        // entry.
        card.performLongClick();
        waitFor(() -> "Already saved this story..!".equals(toast()));
        assertEquals(1, AppUtils.getSavedStories(app()).size());
    }

    @Test
    public void savesFromHomeACardWhoseImageDidNotLoad() throws Exception {
        // the data without its images: every card's image load fails
        Path data = Files.createTempDirectory("stories").resolve("posts.json");
        Files.copy(SAMPLE_DATA, data);
        serve(data);
        Home home = start(Home.class, new Intent());
        RecyclerView list = home.findViewById(R.id.rv);
        waitFor(() -> listed(list) > 0);
        card(list, 0).performLongClick();
        waitFor(() -> AppUtils.getSavedStories(app()).containsKey("1001"));
        Story saved = AppUtils.getSavedStories(app()).get("1001");
        // An image file is still written, even though the card's own image never loaded.
        assertTrue(new File(saved.getImageName(), saved.getImagePath()).isFile());
    }

    @Test
    public void listsSavedStoriesAndReloadsOnResume() throws Exception {
        ActivityController<Saved> controller = build(Saved.class, new Intent()).setup();
        Saved saved = controller.get();
        // An empty store shows the no stories view.
        assertEquals(View.VISIBLE, saved.findViewById(R.id.no_stories).getVisibility());
        Toolbar toolbar = saved.findViewById(R.id.toolbar_saved);
        toolbar.getMenu().performIdentifierAction(R.id.delete_info, 0);
        assertEquals("Long press on any story to delete", toast());

        save("1005");
        // Pause and resume read the store again, so the story saved while the screen was open
        // appears.
        controller.pause().resume();
        RecyclerView list = saved.findViewById(R.id.rv);
        assertEquals(List.of("Tea for Two Strangers"), titles(list));
        ImageView image = card(list, 0).findViewById(R.id.story_image);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        // The card's picture is the saved copy of rose.png read from disk, checked by its top-left
        // pixel.
        assertEquals(0xFFF8BBD0, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));

        // Clicks every ImageButton in the toolbar, which reaches its navigation button and
        // finishes Saved.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(saved.isFinishing());
    }

    @Test
    public void readsASavedStoryWithoutTheNetwork() throws Exception {
        save("1003");
        // With the server stopped, everything below must come from the store.
        server.stop();
        Saved saved = start(Saved.class, new Intent());
        card(saved.findViewById(R.id.rv), 0).performClick();
        Detail detail = next(saved, Detail.class);
        assertEquals("The Room Under the Stairs", text(detail, R.id.detail_story_title));
        assertEquals("\nEvery house has one door that nobody opens.\n\nOurs opened itself on Tuesdays.",
                text(detail, R.id.detail_story_content));
        ImageView image = detail.findViewById(R.id.detail_story_image);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(0xFFF8BBD0, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));

        // 1004 was never saved, so this start fails at once; the toast is already shown when start
        // returns, with no wait.
        start(Detail.class, new Intent(app(), Detail.class).putExtra("story_id", "1004").putExtra("from_saved", true));
        assertEquals("Error while fetching the story!", toast());
    }

    @Test
    public void deletesASavedStoryAndItsImageOnLongPress() throws Exception {
        save("1001");
        save("1002");
        Saved saved = start(Saved.class, new Intent());
        RecyclerView list = saved.findViewById(R.id.rv);
        // The card order is not assumed; the first card's story is found in the store by its
        // title.
        String first = text(card(list, 0), R.id.story_title);
        Story story = AppUtils.getSavedStories(app()).values().stream()
                .filter(s -> s.getTitle().equals(first)).findFirst().get();
        File image = new File(story.getImageName(), story.getImagePath());
        assertTrue(image.isFile());

        // The long press deletes at once: the list, the store and the image file all lose the
        // story before the next checks.
        card(list, 0).performLongClick();
        assertEquals(1, listed(list));
        assertFalse(AppUtils.getSavedStories(app()).containsKey(story.getId()));
        assertFalse(image.exists());
        assertEquals(70, vibrated());

        // Runs 100 ms of queued main looper work before the second long press.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        card(list, 0).performLongClick();
        assertTrue(AppUtils.getSavedStories(app()).isEmpty());
        // Deleting the last story brings back the no stories view.
        assertEquals(View.VISIBLE, saved.findViewById(R.id.no_stories).getVisibility());
    }
}
