/*
 * Holds one page of stories as Gson reads it from the server's reply to storyAPI.getStories.
 */
package app.stories.core.model;

import java.util.List;

/**
 * One page of stories. nextPageToken is null on the last page.
 */
public class StoryList {

    private List<Story> items;
    private String nextPageToken;

    public List<Story> getItems() {
        return items;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}
