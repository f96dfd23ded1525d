/*
 * Shows one story in full, either fetched from the network by the "story_id" extra or read from
 * the saved-stories map when the "from_saved" extra is true. onCreate binds the views, wires the
 * buttons and picks the source; both loaders then fill the same views with the title, the
 * formatted date, text flattened from the story HTML, and a header image loaded with Glide. When
 * the image arrives, its first palette color is kept in dominantColor and tints the time, the
 * three buttons and the close button. Saving copies the header bitmap to storage on a worker
 * thread and then persists the story on the UI thread. Closing or going back shows an interstitial
 * ad when one was loaded.
 */
package com.calvotro.shortstories.Activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calvotro.shortstories.R;
import com.calvotro.shortstories.Utils.AppUtils;
import com.calvotro.shortstories.Utils.Constants;

import app.stories.core.api.storyAPI;
import app.stories.core.model.Story;

import org.jsoup.Jsoup;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import java.util.HashMap;

/**
 * Views are bound once by findViews in onCreate; story, storyUrl and dominantColor stay null or 0
 * until a loader fills them.
 */
@SuppressLint("WrongConstant")
public class Detail extends AppCompatActivity {

    ScrollView scrollView;
    TextView titleView;
    TextView timeView;
    TextView contentView;
    ImageView imageView;
    ImageView saveButton;
    ImageView shareButton;
    ImageView websiteButton;
    ProgressBar progressBar;
    AdView adView;
    FloatingActionButton closeButton;
    InterstitialAd interstitialAd;
    Story story;
    String storyUrl;
    String storyId;
    /**
     * First palette color of the header image; it stays 0 until an image load succeeds, and
     * onSaveClicked tints the heart with whatever value it holds at that moment.
     */
    int dominantColor;

    private void findViews() {
        adView = findViewById(R.id.ad_view);
        closeButton = findViewById(R.id.close);
        scrollView = findViewById(R.id.scrollView);
        saveButton = findViewById(R.id.details_story_save);
        shareButton = findViewById(R.id.detail_story_share);
        websiteButton = findViewById(R.id.detail_story_website);
        progressBar = findViewById(R.id.progress_bar_detail);
        timeView = findViewById(R.id.detail_story_time);
        imageView = findViewById(R.id.detail_story_image);
        titleView = findViewById(R.id.detail_story_title);
        contentView = findViewById(R.id.detail_story_content);
    }

    /**
     * Runs on the UI thread after cacheStoryImageInfo, so story already carries any image path and
     * name that were set there.
     */
    private void persistStory() {
        AppUtils.saveStory(this, story);
    }

    /**
     * Saves the shown bitmap through AppUtils.saveImage, whose result holds the path at index 0
     * and the file name at index 1; both go into story so loadSavedStory can load the image from
     * storage later.
     */
    private void cacheStoryImageInfo() {
        // Runs on the worker thread started by onSaveClicked. Before the header image has loaded,
        // or when it failed to, the image view holds no BitmapDrawable and there is no bitmap.
        Drawable shown = imageView.getDrawable();
        final Bitmap bmp = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
        if (bmp != null) {
            String[] imgData = AppUtils.saveImage(this, bmp);
            story.setImagePath(imgData[0]);
            story.setImageName(imgData[1]);
        }
        // Persisting is posted back to the UI thread only after the image fields are set, so the
        // stored story includes them; with no bitmap the story is stored without image fields.
        imageView.post(this::persistStory);
    }

    /**
     * Asks for the ad before finish, so it is shown as this screen closes.
     */
    private void closeDetail(View view) {
        showInterstitialAd();
        finish();
    }

    /**
     * Hands storyUrl to whatever app handles ACTION_VIEW; storyUrl is set only once a story has
     * been shown.
     */
    private void openWebsite(View view) {
        Uri uri = Uri.parse(storyUrl);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Shares only the story URL as plain text, through a chooser so the user picks the target app.
     */
    private void shareStory(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, storyUrl);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "Share using"));
    }

    /**
     * The heart turns active at once, without waiting for the worker thread to finish saving.
     */
    private void onSaveClicked(View view) {
        new Thread(this::cacheStoryImageInfo).start();
        saveButton.setImageResource(R.drawable.ic_heart_active);
        saveButton.setColorFilter(dominantColor, PorterDuff.Mode.SRC_IN);
        saveButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.in_anim));
    }

    /**
     * Requests the story by the intent id with the key from Constants; Retrofit delivers the
     * callbacks on the main thread on Android, so they update views directly.
     */
    private void loadStoryFromNetwork() {
        storyId = getIntent().getStringExtra("story_id");
        storyAPI request = AppUtils.buildRetrofit(this).create(storyAPI.class);
        Call<Story> call = request.getStory(storyId, Constants.decodedValue);
        call.enqueue(new Callback<Story>() {
            @Override
            public void onResponse(Call<Story> call, final Response<Story> response) {
                if (response.isSuccessful()) {
                    story = response.body();
                    // A successful reply with no body leaves the progress bar showing and shows no
                    // message.
                    if (story == null) {
                        return;
                    }
                    // The heart starts active when the saved map already holds this story id.
                    HashMap<String, Story> savedStories = AppUtils.getSavedStories(Detail.this);
                    if (savedStories != null && savedStories.containsKey(story.getId())) {
                        saveButton.setImageResource(R.drawable.ic_heart_active);
                    }

                    // Jsoup text() collapses whitespace and newlines, so each br tag, in any case
                    // and with any attributes such as <BR class=x>, becomes a plain-text marker
                    // first; the marker survives flattening and later becomes a blank line.
                    String replace = story.getContent().replaceAll("(?i)<br[^>]*>", "line_breaks");
                    String content = Jsoup.parse(replace).text();
                    // The header image is the src of the first img element in the story HTML; the
                    // content must hold at least one, since get(0) throws on an empty selection.
                    final RequestBuilder<Drawable> load = Glide.with(Detail.this).load(Jsoup.parse(story.getContent())
                            .select("img").get(0).attr("src"));

                    // Returning false from both callbacks leaves Glide's default handling in
                    // place, so on success the drawable is still set into imageView after the
                    // tinting.
                    load.listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The cast expects Glide to deliver a BitmapDrawable; the first
                            // palette color becomes the accent for the time text and all buttons.
                            Bitmap bmp = ((BitmapDrawable) (resource)).getBitmap();
                            int dominantColor = AppUtils.getPaletteColors(bmp)[0];
                            Detail.this.dominantColor = dominantColor;
                            timeView.setTextColor(dominantColor);
                            saveButton.setColorFilter(dominantColor, PorterDuff.Mode.SRC_IN);
                            shareButton.setColorFilter(dominantColor, PorterDuff.Mode.SRC_IN);
                            websiteButton.setColorFilter(dominantColor, PorterDuff.Mode.SRC_IN);
                            closeButton.setBackgroundTintList(ColorStateList.valueOf(dominantColor));
                            return false;
                        }
                    });
                    load.into(imageView);
                    storyUrl = story.getUrl();
                    titleView.setText(story.getTitle());
                    timeView.setText(AppUtils.formatDate(story.getPublished()));
                    // Markers become blank lines, then substring(1) drops the first character of
                    // the text, so the flattened content needs at least one character.
                    contentView.setText(content.replaceAll("line_breaks", "\n\n").substring(1));
                    progressBar.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    // The banner ad is requested only once the story is on screen.
                    adView.loadAd(new AdRequest.Builder().build());
                } else {
                    // Error statuses take the same path as network failures: the loader stops and
                    // a toast appears.
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<Story> call, Throwable t) {
                // With no story to show, the loader stops and the user is told.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(Detail.this, "Error while fetching the story!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Offline path: reads the story from the saved map by the intent id and loads the header image
     * from the file written when it was saved.
     */
    private void loadSavedStory() {
        storyId = getIntent().getStringExtra("story_id");
        HashMap<String, Story> savedStories = AppUtils.getSavedStories(Detail.this);
        if (savedStories != null && savedStories.containsKey(storyId)) {
            saveButton.setImageResource(R.drawable.ic_heart_active);
        }

        story = AppUtils.getSavedStories(this).get(storyId);
        if (story != null) {
            String replace = story.getContent().replaceAll("(?i)<br[^>]*>", "line_breaks");
            final String content = Jsoup.parse(replace).text();
            // The image comes from the path and name stored by cacheStoryImageInfo, not from the
            // HTML as on the network path.
            final RequestBuilder<Drawable> load = Glide.with(Detail.this)
                    .load(AppUtils.loadSavedImage(this, story.getImagePath(), story.getImageName()));
            load.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    Bitmap bmp = ((BitmapDrawable) (resource)).getBitmap();
                    int dominantColor = AppUtils.getPaletteColors(bmp)[0];
                    Detail.this.dominantColor = dominantColor;
                    timeView.setTextColor(dominantColor);
                    saveButton.setColorFilter(dominantColor, PorterDuff.Mode.SRC_IN);
                    shareButton.setColorFilter(dominantColor, PorterDuff.Mode.SRC_IN);
                    websiteButton.setColorFilter(dominantColor, PorterDuff.Mode.SRC_IN);
                    closeButton.setBackgroundTintList(ColorStateList.valueOf(dominantColor));
                    return false;
                }
            });
            load.into(imageView);
            storyUrl = story.getUrl();
            titleView.setText(story.getTitle());
            timeView.setText(AppUtils.formatDate(story.getPublished()));
            contentView.setText(content.replaceAll("line_breaks", "\n\n").substring(1));
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            Toast.makeText(this, "Error while fetching the story!", Toast.LENGTH_SHORT).show();
        }
        // Runs in both branches, so a missing story leaves the empty page visible alongside the
        // error toast.
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * interstitialAd is null when AppUtils.loadInterstitialAd gave none; then nothing is shown.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the ad is asked to show.
        super.onBackPressed();
        showInterstitialAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so any theme it sets applies to the
        // inflated layout.
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail);
        interstitialAd = AppUtils.loadInterstitialAd(this);

        // On API 23 and up the layout extends under a transparent status bar, so content draws
        // behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        findViews();

        // Inter-word justification exists only from API 26, so older devices keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            contentView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }

        closeButton.setOnClickListener(this::closeDetail);

        websiteButton.setOnClickListener(this::openWebsite);

        shareButton.setOnClickListener(this::shareStory);

        saveButton.setOnClickListener(this::onSaveClicked);

        // The "from_saved" extra chooses the source; when it is absent the story is fetched from
        // the network.
        boolean isOffileStory = getIntent().getBooleanExtra("from_saved", false);
        if (isOffileStory) {
            loadSavedStory();
        } else {
            loadStoryFromNetwork();
        }
    }
}
