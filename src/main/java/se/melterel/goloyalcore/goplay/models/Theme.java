/*
 * Holds a theme that Gson fills from JSON (colour strings, font URLs, image URLs and a hash) and
 * turns it into values that views can use. After parsing, isValid reports whether every required
 * colour and font URL is present. loadAssets then parses the colours into ints, asks FontLoader
 * for the three font files, builds Typefaces from the returned paths and starts Glide preloads of
 * the images. createDefault is the other route and fills the same public fields from app resources
 * and system typefaces. Views read colors and font from this object, so one of these two setups
 * must run first.
 */
package se.melterel.goloyalcore.goplay.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.utils.FontLoader;

public class Theme implements FontLoader.DownloadCallback {
    private static final String TAG = "Theme";

    @Expose
    @SerializedName("colors")
    private ColorStrings colorStrings;

    @Expose
    @SerializedName("fonts")
    private FontUrls fontUrls;

    @Expose
    @SerializedName("images")
    public ImageUrls image;

    @Expose
    @SerializedName("hash")
    private String hash;

    /**
     * These are transient, so Gson neither fills nor writes them. After loadAssets or
     * createDefault, both names point at the same Colors instance.
     */
    public transient Colors colors, color_2;
    public FontPaths fontPaths;
    public Fonts font;

    /**
     * colorStrings and fontUrls must be non-null, which is what isValid checks. fontPaths is
     * created first because loadFonts writes into it.
     */
    public void loadAssets(Context context) {
        fontPaths = new FontPaths();
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. That
        // stops loadAssets before any fonts or images are loaded.
        colors = color_2 = new Colors(context, colorStrings);
        loadFonts(context);
        loadImages(context);
    }

    private void loadImages(Context context) {
        // When there is no images block, an empty ImageUrls is set so callers can read its fields
        // without a null check. Both URLs are then null and nothing is preloaded.
        if (image == null) {
            image = new ImageUrls();
            return;
        }
        preloadImage(context, image.background);
        preloadImage(context, image.logo);
    }

    /**
     * Loads the image into Glide's disk cache as source data without a target view, so later loads
     * of the same URL can come from the cache.
     */
    private void preloadImage(Context context, String url) {
        Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .preload();
    }

    private void loadFonts(Context context) {
        FontLoader loader = new FontLoader();
        // Each returned value is stored as a file path. This Theme receives the onSuccess and
        // onError callbacks, which only log.
        fontPaths.regular = loader.download(context, fontUrls.regular, this);
        fontPaths.bold = loader.download(context, fontUrls.bold, this);
        fontPaths.italic = loader.download(context, fontUrls.italic, this);
        // Fonts is built straight from the returned paths. Any path that cannot be read leaves the
        // system typeface in place.
        font = new Fonts(fontPaths);
    }

    /**
     * Checks only that the values are present, not their format, so a malformed colour string
     * passes here but fails later in Color.parseColor. Image URLs and the hash are optional.
     */
    public boolean isValid() {
        return fontUrls != null &&
                colorStrings != null &&
                fontUrls.bold != null &&
                fontUrls.italic != null &&
                fontUrls.regular != null &&
                colorStrings.logo != null &&
                colorStrings.primary != null &&
                colorStrings.secondary != null;
    }

    /**
     * Overwrites this instance's runtime fields and returns this. The logo colour reuses the
     * primary colour resource, the image URLs are null, and font holds the system default
     * typefaces.
     */
    public Theme createDefault(Context context) {
        Colors defaultColors = new Colors();
        defaultColors.logo = ContextCompat.getColor(context, R.color.goPlayPrimary);
        defaultColors.primary = ContextCompat.getColor(context, R.color.goPlayPrimary);
        defaultColors.secondary = ContextCompat.getColor(context, R.color.goPlaySecondary);
        colors = color_2 = defaultColors;
        image = new ImageUrls();
        fontPaths = new FontPaths();
        font = new Fonts();
        return this;
    }


    @Override
    public void onSuccess(String fontPath) {
        Log.d(TAG, "FontLoader: successfully downloaded " + fontPath);
    }

    @Override
    public void onError(String fontUrl, String msg) {
        Log.d(TAG, "FontLoader: failed for " + fontUrl + " with message " + msg);
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    // -----------------------------------------------------------------------
    // Sub classes
    // -----------------------------------------------------------------------

    public class Colors {
        public int primary;
        public int secondary;
        public int logo;

        public Colors(Context context, ColorStrings colorStrings) {
            // For example, "#FF0000" becomes 0xFFFF0000, because the six-digit form gets full
            // alpha.
            logo = Color.parseColor(colorStrings.logo);
            primary = Color.parseColor(colorStrings.primary);
            secondary = Color.parseColor(colorStrings.secondary);
        }

        public Colors() {
        }
    }

    class ColorStrings {
        @Expose
        @SerializedName("primary")
        public String primary;
        @Expose
        @SerializedName("secondary")
        public String secondary;
        @Expose
        @SerializedName("logo")
        public String logo;
    }

    class FontUrls {
        @Expose
        @SerializedName("regular")
        public String regular;
        @Expose
        @SerializedName("bold")
        public String bold;
        @Expose
        @SerializedName("italic")
        public String italic;
    }


    public class FontPaths {
        public String regular;
        public String bold;
        public String italic;
    }

    public class ImageUrls {
        @Expose
        @SerializedName("background")
        public String background;
        @Expose
        @SerializedName("logo")
        public String logo;
    }

    public class Fonts {
        public Typeface regular;
        public Typeface bold;
        public Typeface italic;

        public Fonts() {
            regular = Typeface.defaultFromStyle(Typeface.NORMAL);
            bold = Typeface.defaultFromStyle(Typeface.BOLD);
            italic = Typeface.defaultFromStyle(Typeface.ITALIC);
        }

        public Fonts(FontPaths paths) {
            this();
            // The assignments replace the defaults in order, and if one throws, the rest stay
            // default. For example, if bold cannot be read, regular is the downloaded font while
            // bold and italic stay system fonts.
            try {
                regular = Typeface.createFromFile(paths.regular);
                bold = Typeface.createFromFile(paths.bold);
                italic = Typeface.createFromFile(paths.italic);
            } catch (Exception e) {
                Log.d(TAG, "onCreateView: font not found on disk");
            }
        }
    }
}
