/*
 * Shows the saved stories kept by AppUtils in a list, or a no-stories message when none exist.
 * onCreate wires the toolbar, swipe refresh and views, then loadStories reads the stored map and
 * swaps in a fresh SavedAdapter. The list is rebuilt on every resume and refresh, and the scroll
 * position taken in onPause is reapplied after that rebuild in onResume.
 */
package com.calvotro.shortstories.Activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.SavedAdapter;

import com.calvotro.shortstories.R;
import com.calvotro.shortstories.Utils.AppUtils;

import java.util.ArrayList;

@SuppressLint("StaticFieldLeak")
public class Saved extends AppCompatActivity {

    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    public static TextView noStoriesView;
    ProgressBar progressBar;

    /**
     * Position to restore on resume; it starts at Integer.MAX_VALUE until onPause records the
     * first visible item.
     */
    int scrollPosition = Integer.MAX_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved);

        Toolbar toolbar = findViewById(R.id.toolbar_saved);
        toolbar.setTitle("Saved Stories");
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(this::closeScreen);
        toolbar.inflateMenu(R.menu.info_menu);
        toolbar.setOnMenuItemClickListener(this::onInfoMenuItemClick);

        recyclerView = findViewById(R.id.rv);
        swipeRefreshLayout = findViewById(R.id.refresh);
        progressBar = findViewById(R.id.saved_loader);
        noStoriesView = findViewById(R.id.no_stories);

        swipeRefreshLayout.setOnRefreshListener(this::refreshStories);
        loadStories();
    }

    private void closeScreen(View view) {
        finish();
    }

    private boolean onInfoMenuItemClick(MenuItem item) {
        if(item.getItemId() == R.id.delete_info) {
            Toast.makeText(this, "Long press on any story to delete", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void refreshStories() {
        // Loading reads preferences synchronously, so the spinner is stopped at once rather than
        // after a callback.
        swipeRefreshLayout.setRefreshing(false);
        loadStories();
    }

    private void loadStories() {
        // Each getSavedStories call parses the stored JSON again; the list order follows HashMap
        // iteration, not the order in which stories were saved.
        if (AppUtils.getSavedStories(this) != null && AppUtils.getSavedStories(this).size() > 0) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(new SavedAdapter(this, new ArrayList<>(AppUtils.getSavedStories(this).values())));
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            noStoriesView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            noStoriesView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        loadStories();
        // Runs after loadStories so the saved position applies to the freshly set adapter rather
        // than the one it replaced.
        recyclerView.scrollToPosition(scrollPosition);
    }

    @Override
    protected void onPause() {
        if(recyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        super.onPause();
    }
}
