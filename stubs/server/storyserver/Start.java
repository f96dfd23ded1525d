// The start: plays the phone's part for the app under Robolectric. It starts the story server
// stand-in with the sample data, points Constants.clientValue at it, launches the LAUNCHER activity
// and prints what Home lists. Run it with the README's start command; the test command skips it.
package storyserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvotro.shortstories.R;
import com.calvotro.shortstories.Utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class Start {

    @Test
    public void start() throws Exception {
        StoryServer server = new StoryServer(Paths.get("stubs/server/data/posts.json"));
        try {
            Constants app = (Constants) RuntimeEnvironment.getApplication();
            Constants.clientValue = server.baseUrl();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity welcome = launch(launch);
            System.out.println("Started " + welcome.getLocalClassName());

            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            Activity home = launch(shadowOf(welcome).getNextStartedActivity());
            System.out.println("Opened " + home.getLocalClassName() + (welcome.isFinishing() ? ", splash finished" : ""));

            RecyclerView list = home.findViewById(R.id.rv);
            MainLooper.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                    && list.getChildCount() == list.getAdapter().getItemCount(), 15000);
            int[] categories = {R.id.funny_text, R.id.horror_text, R.id.science_text,
                    R.id.romantic_text, R.id.suspense_text, R.id.biography_text};
            for (int id : categories) {
                String label = ((TextView) home.findViewById(id)).getText().toString();
                if (label.startsWith("\u2022")) {
                    System.out.println("Category: " + label);
                }
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i);
                System.out.println("  " + ((TextView) card.findViewById(R.id.story_title)).getText()
                        + " | " + ((TextView) card.findViewById(R.id.story_date)).getText());
            }
            System.out.println(list.getChildCount() + " stories listed");
        } finally {
            server.stop();
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
