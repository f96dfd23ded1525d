/*
 * Declares the Retrofit calls to the story server: one fetches a page of stories from a URL given
 * whole, and the other fetches one story by id, with its key sent as the key query parameter.
 */
package app.stories.core.api;

import app.stories.core.model.Story;
import app.stories.core.model.StoryList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface storyAPI {

    // A page of stories; Home builds the whole URL with the key, page size and page token.
    @GET
    Call<StoryList> getStories(@Url String url);

    // One story by id, under the base address.
    @GET("{id}")
    Call<Story> getStory(@Path("id") String id, @Query("key") String key);
}
