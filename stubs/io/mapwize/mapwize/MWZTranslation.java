/*
 * Local stand-in for the Mapwize SDK's MWZTranslation (not the vendor's code): a place's title in
 * one language.
 */
package io.mapwize.mapwize;

public class MWZTranslation {

    private final String title;

    public MWZTranslation(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
