/*
 * Lists stories for a chosen category or a text search and pages through them as the user scrolls.
 * Each fetch asks the server for a page of posts, using the base address and key in Constants,
 * then filters that page on the client: a category keeps posts whose labels contain the lowercase
 * category, and a search also keeps posts whose lowercase title contains the query. The fields
 * query, searching and pageToken are shared by every fetch: pageToken is empty for the first page,
 * takes the server's next token after each reply, and null means no pages remain. Choosing a
 * category or searching replaces storyList and its adapter, and replies meant for a replaced list
 * are dropped. A failed fetch shows a no-internet snackbar after a delay; its retry goes through
 * fetchForList.
 */
package com.calvotro.shortstories.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Dimension;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.StoryAdapter;
import app.stories.core.api.storyAPI;
import app.stories.core.model.Story;
import app.stories.core.model.StoryList;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.calvotro.shortstories.R;
import com.calvotro.shortstories.Utils.AppUtils;
import com.calvotro.shortstories.Utils.Constants;
import com.calvotro.shortstories.Utils.EndlessScrollListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * The category labels share onClick because the class is their click listener; the other controls
 * get method references in setupViews.
 */
public class Home extends AppCompatActivity implements View.OnClickListener {

    RecyclerView recyclerView;
    EditText searchEditText;
    ProgressBar loader;
    ProgressBar pageLoader;
    LinearLayoutManager layoutManager;
    EndlessScrollListener scrollListener;
    /**
     * Empty asks for the first page, a token asks for the next one, and null means the last page
     * was reached; it must be set back to empty before a new list loads.
     */
    String pageToken = "";
    /**
     * Current category or search text, used when loading more, on retry and by the empty-search
     * fallback.
     */
    String query = "";
    // True while the list holds search results; loading more and a retry then search again.
    boolean searching = false;
    StoryAdapter adapter;
    ArrayList<Story> storyList;
    TextView funnyText;
    TextView horrorText;
    TextView scienceText;
    TextView romanticText;
    TextView suspenseText;
    TextView biographyText;
    /**
     * First visible row, saved in onPause and restored in onResume.
     */
    int scrollPosition = 0;
    /**
     * Set by a first back press and cleared 3 seconds later by resetExitPending.
     */
    private boolean exitPending = false;

    /**
     * Removes the old listener before adding one bound to the new layout manager, so only one
     * listener loads pages for the current list; each load shows the page loader and fetches for
     * query.
     */
    private void attachScrollListener(LinearLayoutManager _layoutManager) {
        recyclerView.removeOnScrollListener(scrollListener);
        scrollListener = new EndlessScrollListener(_layoutManager) {
            @Override
            public void onLoadMore() {
                Home.this.pageLoader.setVisibility(View.VISIBLE);
                fetchForList(query);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    private void resetExitPending() {
        exitPending = false;
    }

    /**
     * Only the settings item is handled; returning false leaves any other item to the toolbar.
     */
    private boolean handleMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.ic_settings) {
            startActivity(new Intent(this, Settings.class));
            return true;
        }
        return false;
    }

    /**
     * Searches only when the box has text. getCurrentFocus() can be null, so hiding the keyboard
     * sits in the try, and any exception is printed and ignored.
     */
    private void onSearchClicked(View view) {
        try {
            if (!TextUtils.isEmpty(searchEditText.getText().toString()) || !searchEditText.getText().toString().equals("")) {
                searchStories(searchEditText);
            }
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchEditText.setCursorVisible(false);
    }

    /**
     * Stops the spinner at once and reloads from the first page; with an empty search box,
     * searchStories reloads query as a category.
     */
    private void onRefresh(SwipeRefreshLayout refreshLayout) {
        refreshLayout.setRefreshing(false);
        searchStories(searchEditText);
    }

    /**
     * Enter or D-pad center searches when the box has text and always consumes the key; any other
     * key hides the cursor and returns false so the box still handles it.
     */
    private boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
            if (!TextUtils.isEmpty(searchEditText.getText().toString()) || !searchEditText.getText().toString().equals("")) {
                searchStories(searchEditText);
            }
            return true;
        }
        searchEditText.setCursorVisible(false);
        return false;
    }

    private void openSaved(View view) {
        startActivity(new Intent(this, Saved.class));
    }

    /**
     * With a network it shows the loader and fetches again through fetchForList; without one it
     * hides the loader and shows a new snackbar for the same query.
     */
    private void retryLoad(String _query, View view) {
        if (AppUtils.isNetworkAvailable(this)) {
            loader.setVisibility(View.VISIBLE);
            fetchForList(_query);
        } else {
            loader.setVisibility(View.GONE);
            showNoInternet(_query);
        }
    }

    // Loading more and a retry fetch the way the list was filled: a text search by title or
    // label, a category by label.
    private void fetchForList(String _query) {
        if (searching) {
            fetchSearchResults(_query);
        } else {
            fetchStories(_query);
        }
    }

    /**
     * Starts a fresh category list: new list and adapter, new layout manager and scroll listener,
     * then the first fetch. It leaves pageToken alone, so each caller sets it to empty first.
     */
    private void loadCategory(String category) {
        query = category;
        searching = false;
        storyList = new ArrayList<>();
        adapter = new StoryAdapter(this, storyList);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        loader.setVisibility(View.VISIBLE);
        attachScrollListener(layoutManager);
        fetchStories(query);
    }

    private void fetchStories(final String _query) {
        // A category page asks for up to 60 posts.
        String url = Constants.clientValue + "?key=" + Constants.decodedValue + "&maxResults=60";
        // A null token means the previous reply had no next page, so nothing more is loaded and
        // the page loader is hidden.
        if (pageToken == null) {
            pageLoader.setVisibility(View.GONE);
            return;
        } else if (!pageToken.equals("")) {
            url += "&pageToken=" + pageToken;
        }
        storyAPI request = AppUtils.buildRetrofit(this).create(storyAPI.class);
        Call<StoryList> call = request.getStories(url);
        // A reply for a list that has since been replaced is dropped.
        final ArrayList<Story> requestedList = storyList;
        call.enqueue(new Callback<StoryList>() {
            private void retryFetch(String _query) {
                showNoInternet(_query);
            }

            @Override
            public void onResponse(Call<StoryList> call, final Response<StoryList> response) {
                if (requestedList != storyList) {
                    return;
                }
                if (response.isSuccessful()) {
                    // A null body or null items leaves the loaders showing and the list unchanged.
                    StoryList storyListResponse = response.body();
                    if (storyListResponse != null && storyListResponse.getItems() != null) {
                        // The next token is stored before filtering, so a follow-up fetch asks for
                        // the page after this one.
                        pageToken = storyListResponse.getNextPageToken();
                        List<Story> stories = storyListResponse.getItems();
                        int sizeBefore = storyList.size();
                        for (int i = 0; i < stories.size(); i++) {
                            if (stories.get(i).getLabels().contains(_query.toLowerCase())) {
                                storyList.add(stories.get(i));
                            }
                        }
                        // Pages are filtered on the client, so a page can add nothing. A page
                        // that added nothing fetches the next one at once. This repeats until a
                        // page matches or the server returns no next page.
                        if (pageToken != null && storyList.size() == sizeBefore) {
                            fetchStories(_query);
                        } else if (pageToken == null && storyList.size() == 0) {
                            loader.setVisibility(View.GONE);
                            Toast.makeText(Home.this, "No Stories Found :(", Toast.LENGTH_SHORT).show();
                        } else {
                            // This branch also covers a last page that added nothing to a list
                            // that already had items, so the loaders still stop.
                            adapter.notifyDataSetChanged();
                            recyclerView.setVisibility(View.VISIBLE);
                            loader.setVisibility(View.GONE);
                            pageLoader.setVisibility(View.GONE);
                        }
                    }
                } else {
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<StoryList> call, Throwable t) {
                // After a failure or an error reply, waits 5 seconds and then shows the no-internet
                // bar. Its retry goes through fetchStories for the same query.
                new Handler().postDelayed(() -> retryFetch(_query), 5000);
            }
        });
    }

    /**
     * An empty box reloads query as a category, which after a text search is the last search text.
     * Otherwise the text becomes query, searching is set, every category label loses its
     * selection, and a fresh list is fetched through fetchSearchResults.
     */
    private void searchStories(EditText view) {
        pageToken = "";
        String _query = view.getText().toString();
        // True only when the text is empty.
        if (TextUtils.isEmpty(_query) && _query.equals("")) {
            loadCategory(query);
        } else {
            query = _query;
            searching = true;

            //Reset text size and color to normal
            styleUnselected(funnyText);
            styleUnselected(horrorText);
            styleUnselected(scienceText);
            styleUnselected(romanticText);
            styleUnselected(suspenseText);
            styleUnselected(biographyText);

            //Revert text
            funnyText.setText("Funny");
            horrorText.setText("Horror");
            scienceText.setText("Sci-fi");
            romanticText.setText("Romantic");
            suspenseText.setText("Suspense");
            biographyText.setText("Biography");

            storyList = new ArrayList<>();
            adapter = new StoryAdapter(this, storyList);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            loader.setVisibility(View.VISIBLE);
            attachScrollListener(layoutManager);
            fetchSearchResults(_query);
        }
    }

    /**
     * Binds views and listeners once. It ends by marking the science label as selected; onCreate
     * then starts the matching load.
     */
    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.inflateMenu(R.menu.settings_menu);
        toolbar.setOnMenuItemClickListener(this::handleMenuItem);
        recyclerView = findViewById(R.id.rv);
        loader = findViewById(R.id.loader);
        funnyText = findViewById(R.id.funny_text);
        horrorText = findViewById(R.id.horror_text);
        scienceText = findViewById(R.id.science_text);
        romanticText = findViewById(R.id.romantic_text);
        suspenseText = findViewById(R.id.suspense_text);
        pageLoader = findViewById(R.id.page_loader);
        biographyText = findViewById(R.id.biography_text);
        searchEditText = findViewById(R.id.search_edit_text);
        ImageView searchButton = findViewById(R.id.search_btn);
        SwipeRefreshLayout refreshLayout = findViewById(R.id.refresh);
        FloatingActionButton savedButton = findViewById(R.id.saved_btn);
        View categoryScrollView = findViewById(R.id.category_scroll_view);
        // The fade length is in pixels.
        categoryScrollView.setFadingEdgeLength(200);

        funnyText.setOnClickListener(this);
        horrorText.setOnClickListener(this);
        scienceText.setOnClickListener(this);
        romanticText.setOnClickListener(this);
        suspenseText.setOnClickListener(this);
        biographyText.setOnClickListener(this);

        searchButton.setOnClickListener(this::onSearchClicked);

        //Swipe to refresh listener
        refreshLayout.setOnRefreshListener(() -> onRefresh(refreshLayout));

        //Key listener on the search box
        searchEditText.setOnKeyListener(this::onKey);

        //Scroll listener on the RecyclerView
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    savedButton.show(); //Show FAB on scroll stop
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Hides the button on any downward scroll, and on an upward scroll while it shows;
                // it returns when scrolling stops.
                if (dy > 0 || (dy < 0 && savedButton.isShown())) {
                    savedButton.hide(); //Hide FAB on scroll
                }
            }
        });

        //Saved button click listener
        savedButton.setOnClickListener(this::openSaved);

        selectCategory(scienceText);
    }

    /**
     * Clears the search box, sets every label back to the unselected style and plain name, then
     * marks the chosen one with full alpha, the selected style, 18sp, a bullet prefix and a
     * slide-down animation. Example: tapping Horror shows "• Horror".
     */
    private void selectCategory(TextView selectedCategoryView) {
        searchEditText.setText("");

        //Reset text color and size to normal
        styleUnselected(funnyText);
        styleUnselected(horrorText);
        styleUnselected(scienceText);
        styleUnselected(romanticText);
        styleUnselected(suspenseText);
        styleUnselected(biographyText);

        //Revert the text
        funnyText.setText("Funny");
        horrorText.setText("Horror");
        scienceText.setText("Sci-fi");
        romanticText.setText("Romantic");
        suspenseText.setText("Suspense");
        biographyText.setText("Biography");

        //Slide selection effect on selected category
        selectedCategoryView.setAlpha(1f);
        selectedCategoryView.setTextAppearance(R.style.selected_text_style);
        selectedCategoryView.setTextSize(Dimension.SP, 18);
        // Every name was restored above, so the bullet is never doubled.
        selectedCategoryView.setText("\u2022 " + selectedCategoryView.getText().toString());
        selectedCategoryView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down));
    }

    private void styleUnselected(TextView view) {
        view.setAlpha(0.6f);
        view.setTextAppearance(R.style.unselected_text_style);
        view.setTextSize(Dimension.SP, 16);
    }

    /**
     * The indefinite snackbar stays until its RETRY action calls retryLoad for the same query.
     */
    private void showNoInternet(String _query) {
        loader.setVisibility(View.GONE);
        Snackbar noInternet = Snackbar.make(recyclerView, "No Internet :(", Snackbar.LENGTH_INDEFINITE);
        noInternet.setAction("RETRY", view -> retryLoad(_query, view));
        noInternet.show();
    }

    private void fetchSearchResults(final String searchQuery) {
        // A search page asks for up to 100 posts.
        String url = Constants.clientValue + "?key=" + Constants.decodedValue + "&maxResults=100";
        if (pageToken == null) {
            pageLoader.setVisibility(View.GONE);
            return;
        } else if (!pageToken.equals("")) {
            url += "&pageToken=" + pageToken;
        }
        storyAPI request = AppUtils.buildRetrofit(this).create(storyAPI.class);
        Call<StoryList> call = request.getStories(url);
        // A reply for a list that has since been replaced is dropped.
        final ArrayList<Story> requestedList = storyList;
        call.enqueue(new Callback<StoryList>() {
            private void retryFetch(String searchQuery) {
                showNoInternet(searchQuery);
            }

            @Override
            public void onResponse(Call<StoryList> call, final Response<StoryList> response) {
                if (requestedList != storyList) {
                    return;
                }
                if (response.isSuccessful()) {
                    StoryList storyListResponse = response.body();
                    if (storyListResponse.getItems() != null) {
                        pageToken = storyListResponse.getNextPageToken();
                        List<Story> stories = storyListResponse.getItems();
                        int sizeBefore = storyList.size();
                        for (int i = 0; i < stories.size(); i++) {
                            String titleScope = stories.get(i).getTitle().toLowerCase();
                            // A post matches when its lowercase title contains the lowercase query
                            // or its labels contain it; for example "Ghost" keeps a post titled
                            // "The ghost ship".
                            if (titleScope.contains(searchQuery.toLowerCase()) || stories.get(i).getLabels().contains(searchQuery.toLowerCase())) {
                                storyList.add(stories.get(i));
                            }
                        }
                        // As in fetchStories, a page that added nothing while a next token exists
                        // fetches the following page at once.
                        if (pageToken != null && storyList.size() == sizeBefore) {
                            fetchSearchResults(searchQuery);
                        } else if (pageToken == null && storyList.size() == 0) {
                            loader.setVisibility(View.GONE);
                            Toast.makeText(Home.this, "No Stories Found :(", Toast.LENGTH_SHORT).show();
                        } else {
                            adapter.notifyDataSetChanged();
                            recyclerView.setVisibility(View.VISIBLE);
                            loader.setVisibility(View.GONE);
                            pageLoader.setVisibility(View.GONE);
                        }
                    }
                } else {
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<StoryList> call, Throwable t) {
                // The snackbar retry reloads through fetchSearchResults, which matches titles and
                // labels.
                new Handler().postDelayed(() -> retryFetch(searchQuery), 5000);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A second back press within 3 seconds exits; the first only sets exitPending and shows a
        // toast.
        if (exitPending) {
            super.onBackPressed();
            return;
        }

        exitPending = true;

        Toast.makeText(Home.this, "Press back again to exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(this::resetExitPending, 3000);
    }

    @Override
    public void onClick(View v) {
        // The token is cleared before matching, so it is cleared even when the view matches no
        // label.
        pageToken = "";
        String category;
        // Each label maps to the lowercase category that post labels are matched against.
        if (scienceText.equals(v)) {
            category = "science";
            selectCategory(scienceText);
        } else if (romanticText.equals(v)) {
            category = "romantic";
            selectCategory(romanticText);
        } else if (horrorText.equals(v)) {
            category = "horror";
            selectCategory(horrorText);
        } else if (biographyText.equals(v)) {
            category = "biography";
            selectCategory(biographyText);
        } else if (funnyText.equals(v)) {
            category = "funny";
            selectCategory(funnyText);
        } else if (suspenseText.equals(v)) {
            category = "suspense";
            selectCategory(suspenseText);
        } else {
            return;
        }
        loadCategory(category);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        setupViews();
        // Matches the science label that setupViews marks as selected.
        query = "science";
        loadCategory(query);
    }

    @Override
    protected void onPause() {
        // The cast relies on the list always using a LinearLayoutManager, as loadCategory and
        // searchStories set.
        scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reattaching the adapter and scrolling to the saved row puts the list back where it was
        // when the user returns.
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(scrollPosition);
        super.onResume();
    }
}
