package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.stories.core.model.Story;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.calvotro.shortstories.Activities.Detail;
import com.calvotro.shortstories.R;
import com.calvotro.shortstories.Utils.AppUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the story feed. A tap opens the detail screen, and a long press saves the story
 * together with the image currently shown on its card.
 */
public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.StoryHolder> {
    
    private final List<Story> stories;
    private final Context context;
    /**
     * Holds the bitmap from the latest image load. It is shared by all items, so it always holds
     * whichever item set it last.
     */
    private Bitmap lastBitmap;


    public StoryAdapter(Context context, List<Story> stories) {
        this.context = context;
        this.stories = stories;
    }


    /**
     * Runs on the background thread started by onImageLongPress. If a bitmap is given, it is
     * written through AppUtils.saveImage, and element 0 of the result becomes the image path and
     * element 1 the image name.
     */
    private void saveImageAndStory(Story story, final StoryHolder storyHolder, Bitmap bitmap){
        if (bitmap != null){
                String[] imgData = AppUtils.saveImage(context, bitmap);
                story.setImagePath(imgData[0]);
                story.setImageName(imgData[1]);

        }
        // Posting to the card hands the save to the main thread. It runs after the path and name
        // are set, so the stored story carries them.
        storyHolder.cardView.post(() -> saveStory(story));

    }

    private void openStory(Story story, View v){
        Intent intent = new Intent(context, Detail.class);
        intent.putExtra("story_id", story.getId());
        intent.putExtra("from_saved", false);
        context.startActivity(intent);
    }

    /**
     * Returns true so the long press is consumed and no click is delivered for the same touch.
     */
    private boolean onImageLongPress(StoryHolder holder, Story story, View v){
        AppUtils.vibrateDevice(context);
        // keep the shown bitmap, it is saved off the main thread; a card whose image has not
        // loaded, or failed to, shows none and saves the placeholder
        Drawable shown = holder.imageView.getDrawable();
        Bitmap bitmap = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap()
                : BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder);
        new Thread(() -> saveImageAndStory(story, holder, bitmap)).start();
        return true;
    }

    private void saveStory(Story story){
        AppUtils.saveStory(context, story);
    }



    @Override
    public void onBindViewHolder(final StoryHolder holder, int position) {
        Story story = stories.get(position);
        holder.dateView.setText(AppUtils.formatDate(story.getPublished()));
        // Reset to grey on every bind, because a recycled holder keeps the palette colour of its
        // previous item until the new image arrives.
        holder.dateView.setTextColor(Color.parseColor("#777777"));
        holder.titleView.setText(story.getTitle());
        // load the first image of the story content
        ArrayList<Element> image = Jsoup.parse(story.getContent()).select("img");
        RequestBuilder<Drawable> imageRequest = Glide.with(context).load(image.get(0).attr("src"));
        // Both callbacks return false so Glide still puts the image or error on the view itself.
        // The date then takes the first palette colour of the bitmap.
        imageRequest.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model,com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                // On failure the placeholder stands in, so the date colour still has a bitmap.
                lastBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder);
                holder.dateView.setTextColor(AppUtils.getPaletteColors(lastBitmap)[0]);
                return false;
            }
            @Override
            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                lastBitmap = ((BitmapDrawable) resource).getBitmap();
                holder.dateView.setTextColor(AppUtils.getPaletteColors(lastBitmap)[0]);
                return false;
            }
        });
        imageRequest.into(holder.imageView);
        holder.cardView.setOnClickListener((v) -> openStory(story, v));
        holder.cardView.setOnLongClickListener((v) -> onImageLongPress(holder, story, v));

    }

    @Override
    public StoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StoryHolder(LayoutInflater.from(context).inflate(R.layout.item, parent, false));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return stories == null ? 0 : stories.size();
    }

    static class StoryHolder extends RecyclerView.ViewHolder {
        
        CardView cardView;
        TextView dateView, titleView;
        ImageView imageView;
        

        StoryHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.story_card);
            dateView = itemView.findViewById(R.id.story_date);
            titleView = itemView.findViewById(R.id.story_title);
            imageView = itemView.findViewById(R.id.story_image);


        }
    }
}
