/*
 * Loads an image from a URL into an ImageView with Glide, after turning the URL into a GlideUrl
 * through ApiUtils.getGlideUrlWithSessionId. Two overload pairs differ only in whether a listener
 * hears about success and failure, and each pair's short form passes animate as false. Every
 * request decodes to a bitmap, prefers ARGB_8888 decoding, encodes bitmaps as PNG and keeps the
 * downloaded source in the disk cache; the animate flag adds only a fade-in.
 */
package se.melterel.goloyalcore.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.security.InvalidParameterException;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.rest.ApiUtils;

public class GlideImageLoader {

    /**
     * onImageLoaded is called when the bitmap is ready, onException when loading fails or the
     * inputs are rejected.
     */
    public interface OnImageLoadedListener {
        void onImageLoaded();
        void onException(Exception e);
    }

    //Loads with a OnImageLoadedListener callback
    public static void loadWithCallback(Context context, String url, ImageView imageView, OnImageLoadedListener listener) {
        loadWithCallback(context, url, imageView, false, listener);
    }

    public static void loadWithCallback(Context context, String url, ImageView imageView, boolean animate, final OnImageLoadedListener listener) {
        // The URL conversion happens first, so a null result from it is reported the same way as a
        // null view or context.
        GlideUrl glideUrl = ApiUtils.getGlideUrlWithSessionId(url);
        if (glideUrl == null || imageView == null || context == null) {
            // The listener is called directly here, so it must not be null even when the inputs
            // are invalid; no request is started.
            listener.onException(new InvalidParameterException());
            return;
        }
        if (animate) {
            // Same chain as the else branch plus the abc_fade_in animation.
            Glide.with(context)
                    .load(glideUrl)
                    .asBitmap()
                    .animate(R.anim.abc_fade_in)
                    .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100))
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .listener(new RequestListener<GlideUrl, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, GlideUrl model, Target<Bitmap> target, boolean isFirstResource) {
                            listener.onException(e);
                            // Returning false lets Glide carry on with its own handling, putting
                            // the bitmap into the view or applying its error behaviour, after the
                            // listener has been told.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, GlideUrl model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            listener.onImageLoaded();
                            return false;
                        }
                    })
                    .into(imageView);
        } else {
            // Identical to the animated chain except for the fade-in.
            Glide.with(context)
                    .load(glideUrl)
                    .asBitmap()
                    .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100))
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .listener(new RequestListener<GlideUrl, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, GlideUrl model, Target<Bitmap> target, boolean isFirstResource) {
                            listener.onException(e);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, GlideUrl model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            listener.onImageLoaded();
                            return false;
                        }
                    })
                    .into(imageView);
        }
    }

    public static void load(Context context, String url, ImageView imageView) {
        load(context, url, imageView, false);
    }

    public static void load(Context context, String url, ImageView imageView, boolean animate) {
        GlideUrl glideUrl = ApiUtils.getGlideUrlWithSessionId(url);
        // Invalid input is dropped silently here, since this overload has no listener to report
        // to.
        if (glideUrl == null || imageView == null || context == null) {
            return;
        }
        if (animate) {
            Glide.with(context)
                    .load(glideUrl)
                    .asBitmap()
                    .animate(R.anim.abc_fade_in)
                    .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100))
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView);
        } else {
            Glide.with(context)
                    .load(glideUrl)
                    .asBitmap()
                    .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100))
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView);
        }
    }
}
