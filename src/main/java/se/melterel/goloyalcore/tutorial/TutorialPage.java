/*
 * Holds the text, optional button title and optional image of one tutorial page. It is
 * Serializable so that a list of pages can travel in TutorialActivity's intent extras.
 */
package se.melterel.goloyalcore.tutorial;

import java.io.Serializable;

public class TutorialPage implements Serializable {

    private String okButtonTitle;
    private String title;
    private String info;
    private int drawableId;
    /**
     * Image size in dp. A 0 for either value leaves the image view at its layout size.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Chains to the full constructor with no button title and drawable id 0, so the adapter shows
     * neither an OK button nor an image.
     */
    public TutorialPage(String title, String info) {
        this(title, info, null);
    }

    public TutorialPage(String title, String info, String buttonTitle) {
        this(title, info, buttonTitle, 0);
    }

    public TutorialPage(String title, String info, String buttonTitle, int drawableId) {
        this.title = title;
        this.info = info;
        this.drawableId = drawableId;
        this.okButtonTitle = buttonTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    public String getButtonTitle() {
        return okButtonTitle;
    }

    public void setButtonTitle(String buttonTitle) {
        this.okButtonTitle = buttonTitle;
    }

    /**
     * Takes width first, then height. The adapter scales both by screen density.
     */
    public void setDrawableSize(int width, int height) {
        this.imageHeight = height;
        this.imageWidth = width;
    }

    public int getDrawableWidth() {
        return imageWidth;
    }

    public int getDrawableHeight() {
        return imageHeight;
    }
}
