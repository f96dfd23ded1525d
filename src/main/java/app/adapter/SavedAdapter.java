/*
 * Shows the stories kept on the device as cards in a RecyclerView, each with its title, formatted
 * date and stored image. onBindViewHolder fills a card, starts a Glide load of the saved image and
 * colours the date from the palette of the loaded or placeholder bitmap. A tap opens Detail for
 * that story. A long press removes the story from the list and deletes its saved copy, and once
 * the list is empty the Saved screen's empty view is shown.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.calvotro.shortstories.Activities.Detail;
import com.calvotro.shortstories.Activities.Saved;
import com.calvotro.shortstories.R;
import com.calvotro.shortstories.Utils.AppUtils;

import java.util.List;

public class SavedAdapter extends RecyclerView.Adapter<SavedAdapter.SavedHolder> {
    
    /**
     * The adapter removes items from this same list object, so the caller's list loses removed
     * stories too.
     */
    private final List<Story> stories;
    private final Context context;

    
    public SavedAdapter(Context context, List<Story> stories) {
        this.context = context;
        this.stories = stories;
    }

    /**
     * Returns true so the long press counts as handled.
     */
    private boolean removeStory(int position, Story story, View v){
        // drop the item, refresh the following positions and delete the saved copy
        stories.remove(position);
        notifyItemRemoved(position);
        // Rebinding the items from this position onward refreshes the position that each of their
        // long-click listeners captured, since those items now sit one slot earlier.
        notifyItemRangeChanged(position , getItemCount());
        AppUtils.deleteStory(context, story);
        // Checked after the removal, so deleting the last story reveals the empty view.
        if (getItemCount() == 0)
            Saved.noStoriesView.setVisibility(View.VISIBLE);
        
        return true;
    }

    private void openStory(Story story, View v){
        // Detail is started with the story id and from_saved set to true.
        Intent intent = new Intent(context, Detail.class);
        intent.putExtra("story_id", story.getId());
        intent.putExtra("from_saved", true);
        context.startActivity(intent);
    }
    
    @Override
    public void onBindViewHolder(final SavedHolder holder, final int position) {
        Story story = stories.get(position);
        holder.titleView.setText(story.getTitle());
        holder.dateView.setText(AppUtils.formatDate(story.getPublished()));
        // Reset to grey because a recycled holder keeps the previous story's palette colour until
        // the new image's listener runs.
        holder.dateView.setTextColor(Color.parseColor("#777777"));
        // load the saved image
        RequestBuilder<Drawable> imageRequest = Glide.with(context).load(AppUtils.loadSavedImage(context, story.getImagePath(), story.getImageName()));
        imageRequest.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                // Element 0 of the palette colours becomes the date colour, and a failed load
                // takes it from the placeholder drawable instead.
                holder.dateView.setTextColor(AppUtils.getPaletteColors(BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder))[0]);
                // Returning false here and in onResourceReady lets Glide still update the
                // ImageView itself.
                return false;
            }
            @Override
            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                holder.dateView.setTextColor(AppUtils.getPaletteColors(((BitmapDrawable) resource).getBitmap())[0]);
                return false;
            }
        });
        imageRequest.into(holder.imageView);
        // Both listeners capture this bind's position and story.
        holder.cardView.setOnLongClickListener((v) -> removeStory(position, story,v));
        holder.cardView.setOnClickListener((v) -> openStory(story, v));

    }

    @Override
    public SavedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SavedHolder(LayoutInflater.from(context).inflate(R.layout.item, parent, false));
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return stories == null ? 0 : stories.size();
    }

    static class SavedHolder extends RecyclerView.ViewHolder {
        
        CardView cardView;
        TextView dateView, titleView;
        ImageView imageView;
        
        SavedHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.story_card);
            dateView = itemView.findViewById(R.id.story_date);
            titleView = itemView.findViewById(R.id.story_title);
            imageView = itemView.findViewById(R.id.story_image);
        }
    }
}
