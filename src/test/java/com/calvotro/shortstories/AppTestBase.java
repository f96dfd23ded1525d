/*
 * Shared base for the app's Robolectric tests. Before each test it starts a StoryServer on the
 * sample posts and points Constants.clientValue at it. After each test it stops the server and
 * closes every activity built through build. Tests swap the data with serve or serveGenerated,
 * start screens with start and next, then poll with waitFor and read the UI through listed, card,
 * text and titles.
 */
package com.calvotro.shortstories;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvotro.shortstories.Utils.Constants;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import storyserver.MainLooper;
import storyserver.StoryServer;

/** Runs each test against the story server stand-in, with Constants.clientValue pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final Path SAMPLE_DATA = Paths.get("stubs/server/data/posts.json");

    protected StoryServer server;

    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        serve(SAMPLE_DATA);
    }

    @After
    public void stopServerAndActivities() {
        server.stop();
        // a live activity of an earlier test would be recreated on a later night mode change
        started.forEach(ActivityController::close);
    }

    protected void serve(Path data) throws Exception {
        // The running server, usually the one @Before started, is stopped first, so only one
        // server runs and clientValue always names the live one.
        if (server != null) {
            server.stop();
        }
        server = new StoryServer(data);
        Constants.clientValue = server.baseUrl();
    }

    /** Serves count made-up stories labelled science or suspense at the given indexes, the rest funny. */
    protected void serveGenerated(int count, List<Integer> science, Integer... suspense) throws Exception {
        List<Map<String, Object>> stories = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Science wins over suspense for an index that is in both lists. Example:
            // serveGenerated(130, List.of(0, 1, 2), 5, 105) labels Story 0 to Story 2 science,
            // Story 5 and Story 105 suspense, and the other 125 funny.
            stories.add(Map.of("id", "g" + i, "title", "Story " + i, "published", "2024-01-01T00:00:00",
                    "labels", List.of(science.contains(i) ? "science" : List.of(suspense).contains(i) ? "suspense" : "funny"),
                    "content", "<img src=\"{{host}}/images/sun.png\"><br>Text " + i));
        }
        // Each call makes a fresh temporary folder that holds only this posts.json.
        Path file = Files.createTempDirectory("stories").resolve("posts.json");
        Files.writeString(file, new Gson().toJson(stories));
        serve(file);
    }

    protected static void waitFor(BooleanSupplier condition) {
        // The test fails unless MainLooper.waitFor reports the condition true within its limit of
        // 15000.
        assertEquals(true, MainLooper.waitFor(condition, 15000));
    }

    protected <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller;
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start, resume and visible, as Robolectric
        // defines it.
        return build(type, intent).setup().get();
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        // Each call takes the oldest started intent not yet taken, so successive calls walk
        // through started activities in order. When none is left the intent is null and the next
        // line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    protected static int listed(RecyclerView list) {
        // Gives 0 while no adapter is set, so a wait can begin before the first reply arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    protected static View card(RecyclerView list, int position) {
        // Scrolling makes the holder exist. The wait's result is not checked, so a holder still
        // missing after 5000 ends in a NullPointerException on the return line.
        list.scrollToPosition(position);
        MainLooper.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(Object root, int id) {
        // A root that is not an Activity must be a View, and the found view must be a TextView;
        // otherwise a ClassCastException follows.
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    protected static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // listed is read again on every pass, and card scrolls to each position in turn, so every
        // card gets bound.
        for (int i = 0; i < listed(list); i++) {
            titles.add(text(card(list, i), R.id.story_title));
        }
        return titles;
    }

    protected static String toast() {
        // Returns null before any toast is shown, which is why waits call equals on the constant
        // string.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    protected static Constants app() {
        // The application object is the app's Constants class, which also holds the static fields
        // the tests set.
        return (Constants) RuntimeEnvironment.getApplication();
    }
}
