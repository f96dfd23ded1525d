/*
 * Static helpers shared by the screens. Saved stories live as one Gson-serialized map from story
 * id to Story under a single default-preferences key: getSavedStories parses it, and saveStory and
 * deleteStory change that copy and write the whole map back. Story images are written by saveImage
 * into a private app directory and read back by loadSavedImage. applyTheme turns AppCompat's
 * default night mode into a style and must run before an activity inflates views, and
 * buildRetrofit reads the base URL that Constants stores through decodeClientValue.
 */
package com.calvotro.shortstories.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import androidx.palette.graphics.Palette;

import app.stories.core.model.Story;

import com.calvotro.shortstories.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

@SuppressLint("SimpleDateFormat")
public class AppUtils {

    // delete a story
    public static void deleteStory(Context context, Story story) {

        // Works on a freshly parsed copy; removing an id that is not present leaves the map
        // unchanged, and the whole map is still written back.
        Map<String, Story> map = getSavedStories(context);

        if (map != null) {
            map.remove(story.getId());
        }
        else
            map = new HashMap<>();
        // save back
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("com.exampledev.shortstories.savedstories", new Gson().toJson(map))
                .apply();


        // File.delete returns false for a missing file instead of throwing, so the vibration marks
        // only an actual removal. saveImage's file name is stored as the image path and its folder
        // as the image name. A null image path throws NullPointerException, which the catch logs.
        try {
            File imgFile = new File(story.getImageName(), story.getImagePath());
            if(imgFile.delete())
                vibrateDevice(context);
        } catch (Exception e) {
            Log.d("Utils", "deleteStory: " + e);
        }
    }

    // create a retrofit client
    public static Retrofit buildRetrofit(Context context) {

        //Set up
        Retrofit.Builder rc = new Retrofit.Builder();
        // clientValue is filled by decodeClientValue from the Constants constructor, so that must
        // have run before a client is built here.
        rc.baseUrl(Constants.clientValue);

        //Setting up OkHttp
        OkHttpClient.Builder okhttpc = new OkHttpClient.Builder();
        // 10 * 1024 * 1024 = 10,485,760 bytes of HTTP response cache in the app's cache directory;
        // each call builds a new client over that same directory.
        okhttpc.cache(new Cache(context.getCacheDir(), 10 * 1024 * 1024));
        rc.client(okhttpc.build());

        //Set Converter factory
        rc.addConverterFactory(GsonConverterFactory.create());
        return rc.build();
    }

    // finds the colors in an bitmap (image)
    public static int[] getPaletteColors(Bitmap bitmap) {
        Palette p;
        int[] colors=new int[2];

        // Palette.generate works synchronously on the calling thread.
        p = Palette.from(bitmap).generate();

        // choices
        Palette.Swatch bright = p.getLightVibrantSwatch();
        Palette.Swatch vibrant = p.getVibrantSwatch();
        Palette.Swatch dark = p.getDarkVibrantSwatch();

        // Swatches are tried in the order vibrant, light vibrant, dark vibrant; the first one
        // present supplies the background color in colors[0] and its matching body text color in
        // colors[1].
        if (vibrant != null) {
                colors[0] = vibrant.getRgb();
                colors[1] = vibrant.getBodyTextColor();
        } else if (bright != null) {
                colors[0] = bright.getRgb();
                colors[1] = bright.getBodyTextColor();
        } else if (dark != null) {
                colors[0] = dark.getRgb();
                colors[1] = dark.getBodyTextColor();
        } else {
                // sets white for background if image is not available..!
                colors[0] = Color.parseColor("#FFFFFF");
                colors[1] = Color.parseColor("#000000");
        }
        return colors;
    }

    // Open a saved story image from local storage
    public static Bitmap loadSavedImage(Context context, String fileName, String dirPath) {

        Bitmap background;

        // try-with-resources closes the stream on every path; a missing file throws into the
        // catch, and data BitmapFactory cannot decode gives null, so both cases show the
        // placeholder drawable.
        try (FileInputStream in = new FileInputStream(new File(dirPath, fileName))) {
            background = BitmapFactory.decodeStream(in);
            if(background == null)
                background = BitmapFactory.decodeResource(context.getResources(),R.drawable.placeholder);
        } catch (Exception e) {
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder);
        }
        return background;
    }

    // Formats the time in pattern
    public static String formatDate(String time) {
        // The input pattern only has to match the start of the string, since
        // SimpleDateFormat.parse(String) ignores trailing text such as fractional seconds or a
        // zone suffix.
        String inputPattern = "yyyy-MM-dd'T'HH:mm:ss";
        String outputPattern = "EEE, d MMM yyyy";

        // New formatters on each call, because SimpleDateFormat keeps mutable state and is not
        // safe to share across threads; both use the default locale for day and month names.
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

        Date date = null;
        String str;
        try {
            date = inputFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // When parsing fails, the first ten characters are returned, which is the yyyy-MM-dd part
        // of a string in the input shape.
        if(date!= null) {
            str = outputFormat.format(date);
        }
        else
            str = time.substring(0, 10);
        return str;
    }

    // get all saved stories from local storage
    public static HashMap<String, Story> getSavedStories(Context context) {
        Gson gson = new Gson();
        String savedMap = PreferenceManager.
        getDefaultSharedPreferences(context).
        getString("com.exampledev.shortstories.savedstories", null);

        // The anonymous TypeToken subclass keeps the generic HashMap<String, Story> type, so Gson
        // builds Story objects for the values.
        Type typeMap = new TypeToken<HashMap<String, Story>>(){}.getType();

        // Gson returns null for a null string, which is the case before anything has been saved,
        // so callers always get a map and never null.
        Map<String, Story> map = gson.fromJson(savedMap, typeMap);
        if (map == null)
            map = new HashMap<>();
        return ((HashMap<String, Story>) map);
    }

    // checks whether android phone is connected to internet or not
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network gives null; a connection that is still being set up counts as
        // available.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    // Loads AdMob Interstitial image
    public static InterstitialAd loadInterstitialAd(Context context) {
        Random r = new Random();

        // nextInt(2) yields 0 or 1, so a load is requested on about half of the calls.
        int adFound = r.nextInt(2);
        if(adFound == 1) {
            // load ad
            InterstitialAd.load(context, context.getString(R.string.interstitial_id),
                    new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    Constants.interstitialAd = ad;
                }
            });
        }
        // Returns whatever the static field holds now; the load started above completes later
        // through the callback, so its ad is seen by a later call or by code that reads
        // Constants.interstitialAd.
        return Constants.interstitialAd;
    }

    // Saves image to local storage and returns filename and it's filepath
    public static String[] saveImage(Context context,Bitmap bitmap) {
        String fileName = new Date().getTime() + ".png";
        // getDir creates the directory if needed and keeps it private to the app; Android prefixes
        // the directory name with app_.
        File directory = context.getDir("com.exampledev.shortstories.imagepath", Context.MODE_PRIVATE);
        File myPath = new File(directory,fileName);

        // to store image into file
        FileOutputStream fos = null;

        try {
            // PNG is lossless, so the quality of 100 passed to compress is ignored.
            fos = new FileOutputStream(myPath);
            //compress the data with the corresponding Bitmap CompressFormat and quality factor
            bitmap.compress(Bitmap.CompressFormat.PNG,100,fos);
        } catch (Exception e) {
            Log.d("Utils", "failed to save the image because " + e);
        } finally {
            try {
                if(fos != null)
                    fos.close();
            } catch (Exception e) {
                Log.d("Utils", "saveImage: failed to close FileOutputStream..!");
            }
        }
        // Index 0 is the file name and index 1 the absolute directory, matching loadSavedImage's
        // fileName and dirPath parameters; both are returned even when the write failed and was
        // only logged.
        return new String[]{fileName, directory.getAbsolutePath()};
    }

    // Saves story to shared preferences (local storage)
    public static void saveStory(Context context, Story story) {

        Map<String, Story> map = getSavedStories(context);

        if (map != null) {
            // A story already saved under the same id is left untouched, and nothing is written.
            if (map.containsKey(story.getId())) {
                Toast.makeText(context, "Already saved this story..!", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // add to saved stories
                map.put(story.getId(), story);
                Toast.makeText(context, "Story saved", Toast.LENGTH_SHORT).show();
            }
        } else
            map = new HashMap<>();

        // save the saved stories to preference
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("com.exampledev.shortstories.savedstories", new Gson().toJson(map))
                .apply();
    }

    // Set theme and navigation bar color
    public static void applyTheme(Context context) {

        // The Activity cast means the context must be an Activity; setTheme only affects views
        // inflated afterwards, which is why the screens run this before super.onCreate.
        if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            // apply dark mode
            ((Activity)context).getWindow().setNavigationBarColor(Color.parseColor("#000000"));
            context.setTheme(R.style.DarkTheme);
        }
        else { // apply defaults
            ((Activity)context).getWindow().setNavigationBarColor(Color.parseColor("#FFFFFF"));
            context.setTheme(R.style.LightTheme);
        }
    }

    // loads about app dialog
    public static void showAboutDialog(Context context) {
        // Same setup as the terms dialog in Settings: animation, background and no title before
        // setContentView, then views are looked up on the shown dialog.
        final Dialog aboutDialog = new Dialog(context);
        aboutDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        aboutDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
        // setting args
        aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        aboutDialog.setContentView(R.layout.about);

        aboutDialog.show();

        ImageView github, twitter, instagram, youtube;
        github = aboutDialog.findViewById(R.id.github);
        twitter = aboutDialog.findViewById(R.id.twitter);
        instagram = aboutDialog.findViewById(R.id.instagram);
        youtube = aboutDialog.findViewById(R.id.youtube);

        // The first button opens a web profile; each of the other three tries an installed app
        // first and falls back to a web page when the app is missing, and every button closes the
        // dialog afterwards.
        github.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://github.com/example-dev");
            context.startActivity(new Intent(Intent.ACTION_VIEW,uri));
            aboutDialog.dismiss();
        });

        twitter.setOnClickListener(v -> {
            Intent tIntent;
            try {
                // getPackageInfo throws NameNotFoundException when that package is not installed,
                // which selects the web link in the catch.
                context.getPackageManager().getPackageInfo("com.twitter.android", 0);
                tIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=1000000000000000000"));
                tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception e) {
                tIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sample_dev_team"));
            }
            context.startActivity(tIntent);
            aboutDialog.dismiss();
        });

        instagram.setOnClickListener(v -> {
            Uri uri = Uri.parse("http://instagram.com/_u/sample.dev.team");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // setPackage restricts the intent to that one app, so when it is absent startActivity
            // throws ActivityNotFoundException and the catch opens the web page.
            intent.setPackage("com.instagram.android");

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://instagram.com/sample.dev.team")));
            }
            aboutDialog.dismiss();
        });

        youtube.setOnClickListener(v -> {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW).setData(
                        Uri.parse("https://www.youtube.com/channel/UC0000000000000000000000"))
                                .setPackage("com.google.android.youtube"));
            }
            catch (Exception e){
                context.startActivity(new Intent(
                        Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UC0000000000000000000000")));
            }
            aboutDialog.dismiss();
        });


        TextView version = aboutDialog.findViewById(R.id.version);

        // setting the version of the app
        PackageManager manager = context.getApplicationContext().getPackageManager();
        String name = context.getApplicationContext().getPackageName();
        // Stays empty if the lookup fails, so the label then reads just v.
        String myVersion = "";

        try {
            PackageInfo info = manager.getPackageInfo(name, 0);
            myVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Error", "showAboutDialog: " + e.getMessage());
        }

        version.setText("v"+myVersion);
    }

    // does base64 decoding
    public static void decodeValue() {
        String pass = "VVZWc05sbFdUalZSYTFaMFkxZDNNMkZyVGs5T2JYaDJXakpHYjFkRlRsWmtSR04wVVd4U1dWSlZPVVJqUlZKUFZHNUZkdz09";
        // Three rounds of Base64 decoding with Base64.DEFAULT, read as UTF-8 after each round.
        for (int i = 0; i< 3; i++)
            pass = new String(Base64.decode(pass, Base64.DEFAULT), StandardCharsets.UTF_8);
        Constants.decodedValue = pass;
    }

    // does base64 decoding
    public static void decodeClientValue() {
        String pass = "WVVoU01HTklUVFpNZVRrelpETmpkVm95T1haYU1uaHNXVmhDY0dONU5XcGlNakIyV1cxNGRsb3laR3hqYVRreVRYazVhV0pIT1c1amVUZzBUWHBqTkU5RVVUTlBSRTE1VDFSQk5VMVVRVFZPZW1jeVRETkNkbU16VW5wTWR6MDk=";
        for (int i = 0; i< 3; i++)
            pass = new String(Base64.decode(pass, Base64.DEFAULT), StandardCharsets.UTF_8);
        Constants.clientValue = pass;
    }

    // Vibrate the device
    public static void vibrateDevice(Context context) {
        // Using the vibrator requires the VIBRATE permission.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 70 milliseconds
         v.vibrate(70);
    }
}
