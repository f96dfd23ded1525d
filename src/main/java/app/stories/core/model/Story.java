/*
 * Holds one story as Gson builds it, either from the server's JSON or from the saved store. Fields
 * missing from the JSON stay null, and only the two image fields can change after parsing.
 */
package app.stories.core.model;

import java.util.List;

/**
 * One story as the server sends it. Saved stories are stored with Gson in the same form, with
 * imagePath and imageName set to the saved image's file name and folder.
 */
public class Story {

    private String id;
    private String title;
    // HTML; its first img is the story's picture
    private String content;
    private String url;
    private String published;
    private List<String> labels;
    /**
     * Tests rebuild the saved image as new File(imageName, imagePath), so imageName holds the
     * folder and imagePath the file name.
     */
    private String imagePath;
    private String imageName;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getPublished() {
        return published;
    }

    public List<String> getLabels() {
        return labels;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
