/*
 * Local stand-in for the vector-compat library's VectorDrawable (not the vendor's code; that
 * library is not served by Maven Central). Only the member the app calls: it hands the
 * resource on to the support library, which loads vector and bitmap drawables alike.
 */
package com.wnafee.vector.compat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class VectorDrawable {

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
