/*
 * Drives Home against the story server: category chips, paging on scroll, search by title or
 * label, pull to refresh, the retry snackbar, back to exit, and the links to Saved and Settings.
 * Most tests start through home(), which waits until the first category shows cards. The paging
 * tests first replace the data with serveGenerated, so page edges fall at known story indexes.
 */
package com.calvotro.shortstories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvotro.shortstories.Activities.Home;
import com.calvotro.shortstories.Activities.Saved;
import com.calvotro.shortstories.Activities.Settings;
import com.calvotro.shortstories.Utils.Constants;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import storyserver.MainLooper;
import storyserver.StoryServer;

public class HomeTest extends AppTestBase {

    private Home home() {
        Home home = start(Home.class, new Intent());
        waitFor(() -> listed(list(home)) > 0);
        return home;
    }

    private static RecyclerView list(Home home) {
        return home.findViewById(R.id.rv);
    }

    @Test
    public void listsTheSelectedCategory() {
        Home home = home();
        // Sci-fi is the category selected at start, and its three sample stories appear in this
        // order.
        assertEquals(List.of("The Clockwork Gardener", "Letters From Orbit", "Signals From the Deep"), titles(list(home)));
        assertEquals("Wed, 1 May 2024", text(card(list(home), 0), R.id.story_date));
        // The selected chip's text gets a bullet and a space in front; the others show the plain
        // name.
        assertEquals("\u2022 Sci-fi", text(home, R.id.science_text));

        home.findViewById(R.id.funny_text).performClick();
        waitFor(() -> listed(list(home)) > 0);
        assertEquals(List.of("A Joke Too Long"), titles(list(home)));
        assertEquals("\u2022 Funny", text(home, R.id.funny_text));
        assertEquals("Sci-fi", text(home, R.id.science_text));
    }

    @Test
    public void loadsMoreOnScrollSkippingPagesWithoutMatches() throws Exception {
        // pages of 60: the first matches five, the second none, the third (the last) ten
        serveGenerated(150, IntStream.of(55, 56, 57, 58, 59, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139)
                .boxed().collect(Collectors.toList()));
        Home home = home();
        RecyclerView rv = list(home);
        // Page one, Story 0 to Story 59, matches only Story 55 to Story 59.
        assertEquals(5, listed(rv));

        // Reaching the last card asks for more. Page two, Story 60 to Story 119, has no match, so
        // loading goes on to page three, Story 120 to Story 149, which adds Story 130 to Story 139
        // for 15 in all.
        card(rv, 4);
        waitFor(() -> listed(rv) == 15);
        assertEquals("Story 130", text(card(rv, 5), R.id.story_title));

        card(rv, 14);
        // Page three is the last, so scrolling to its end only hides the page loader and adds
        // nothing.
        waitFor(() -> home.findViewById(R.id.page_loader).getVisibility() == View.GONE);
        assertEquals(15, listed(rv));
    }

    @Test
    public void searchesTitlesAnyCaseAndLabels() {
        Home home = home();
        EditText box = home.findViewById(R.id.search_edit_text);
        box.setText("ORBIT");
        home.findViewById(R.id.search_btn).performClick();
        waitFor(() -> listed(list(home)) > 0);
        assertEquals(List.of("Letters From Orbit"), titles(list(home)));
        // A search clears the category bullet, so the Sci-fi chip shows plain text.
        assertEquals("Sci-fi", text(home, R.id.science_text));

        box.setText("suspense");
        // Enter in the box searches as the button does. Signals From the Deep, which is also in
        // Sci-fi, matches through its suspense label.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> listed(list(home)) > 0);
        assertEquals(List.of("The Last Train at Midnight", "Signals From the Deep"), titles(list(home)));
    }

    @Test
    public void searchResultsLoadMoreByTitle() throws Exception {
        // the first page of 100 holds Story 12, the next Story 120 to Story 129
        serveGenerated(130, List.of(0, 1, 2));
        // Story 0 to Story 2 are science, only so that home() has cards to wait for.
        Home home = home();
        EditText box = home.findViewById(R.id.search_edit_text);
        box.setText("story 12");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // story 12 matches any title that contains it, in any case. That gives Story 12 from the
        // first page, then Story 120 to Story 129, 11 in all, with Story 120 right after Story 12.
        waitFor(() -> listed(list(home)) == 11);
        assertEquals("Story 120", text(card(list(home), 1), R.id.story_title));
    }

    @Test
    public void aLateReplyForAnEarlierCategoryIsDropped() {
        ActivityController<Home> controller = build(Home.class, new Intent()).create();
        Home home = controller.get();
        // Sci-fi's request is still unanswered when Funny is chosen
        home.findViewById(R.id.funny_text).performClick();
        controller.start().resume().visible();
        waitFor(() -> listed(list(home)) > 0);
        // The result is ignored. This wait gives a late Sci-fi reply up to 1000 to arrive, and the
        // list must still hold only Funny's one story.
        MainLooper.waitFor(() -> listed(list(home)) > 1, 1000);
        assertEquals(List.of("A Joke Too Long"), titles(list(home)));
    }

    @Test
    public void aNewListLoadsMoreOnlyThroughItsOwnScrollListener() throws Exception {
        // Sci-fi's first page leaves its list short of its end; the search matches once a page
        serveGenerated(130, List.of(0, 1, 2), 5, 105);
        // Here Story 5 and Story 105 are suspense, one on each search page of 100.
        Home home = home();
        EditText box = home.findViewById(R.id.search_edit_text);
        box.setText("suspense");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> listed(list(home)) >= 2);
        // This wait is expected to run out; a third card would mean Sci-fi's old listener loaded
        // more into the search list.
        MainLooper.waitFor(() -> listed(list(home)) > 2, 1000);
        assertEquals(List.of("Story 5", "Story 105"), titles(list(home)));
    }

    @Test
    public void pullToRefreshReloadsTheSearchTextOrTheCurrentQuery() throws Exception {
        Home home = home();
        SwipeRefreshLayout refresh = home.findViewById(R.id.refresh);
        // The refresh listener is read from SwipeRefreshLayout's private field and called
        // directly, as a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        EditText box = home.findViewById(R.id.search_edit_text);

        box.setText("horror");
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> listed(list(home)) > 0);
        assertEquals(List.of("The Room Under the Stairs"), titles(list(home)));

        RecyclerView.Adapter<?> before = list(home).getAdapter();
        // With the box empty, refresh repeats the current query, still horror, through a new
        // adapter rather than going back to Sci-fi.
        box.setText("");
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> listed(list(home)) > 0);
        assertNotSame(before, list(home).getAdapter());
        assertEquals(List.of("The Room Under the Stairs"), titles(list(home)));
    }

    @Test
    public void saysNothingFoundOnceThePagesRunOut() throws Exception {
        // All 130 generated stories are funny, so Sci-fi matches on no page and the pages run out.
        serveGenerated(130, List.of());
        Home home = start(Home.class, new Intent());
        waitFor(() -> "No Stories Found :(".equals(toast()));
        assertEquals(View.GONE, home.findViewById(R.id.loader).getVisibility());
        assertEquals(0, listed(list(home)));
    }

    @Test
    public void offersRetryWhenTheServerCannotBeReached() throws Exception {
        // A server started and stopped at once leaves a base URL that no longer answers.
        StoryServer gone = new StoryServer(SAMPLE_DATA);
        Constants.clientValue = gone.baseUrl();
        gone.stop();
        Home home = start(Home.class, new Intent());
        waitFor(() -> {
            // Each poll runs one second of main looper time, so the posted snackbar can appear.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return home.findViewById(com.google.android.material.R.id.snackbar_text) != null;
        });
        assertEquals("No Internet :(", text(home, com.google.android.material.R.id.snackbar_text));

        // The URL is pointed back at the live server before Retry, so the retried request returns
        // the three Sci-fi stories.
        Constants.clientValue = server.baseUrl();
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> listed(list(home)) == 3);
    }

    @Test
    public void exitsOnASecondBackWithinThreeSeconds() {
        Home home = home();
        home.onBackPressed();
        assertEquals("Press back again to exit", toast());
        assertFalse(home.isFinishing());
        // After three seconds the first press no longer counts, so the next back does not exit.
        // Only the third press, within the window of the second, finishes Home.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void opensSavedAndSettingsAndHidesTheButtonWhileScrolling() {
        Home home = home();
        FloatingActionButton fab = home.findViewById(R.id.saved_btn);
        list(home).scrollBy(0, 60);
        waitFor(() -> fab.getVisibility() != View.VISIBLE);
        list(home).smoothScrollBy(0, -20);
        waitFor(() -> fab.getVisibility() == View.VISIBLE);

        fab.performClick();
        // Each next() takes the activity Home started after the previous one: Saved first, then
        // Settings from the toolbar menu.
        next(home, Saved.class);
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ic_settings, 0);
        next(home, Settings.class);
    }
}
