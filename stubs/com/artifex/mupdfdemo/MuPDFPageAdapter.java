/*
 * Local stand-in for MuPDF's MuPDFPageAdapter (not the vendor's code): one view per page of a
 * MuPDFCore, the drawn page where the platform renderer is there, else a plain numbered page.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MuPDFPageAdapter extends BaseAdapter {

    private final Context context;
    private final MuPDFCore core;

    public MuPDFPageAdapter(Context context, MuPDFCore core) {
        this.context = context;
        this.core = core;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This stub ignores convertView, and builds a new view and draws the page again on every
        // call, unlike MuPDF, which reuses a view that is passed in.
        int width = parent != null && parent.getWidth() > 0 ? parent.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        Bitmap bitmap = core.drawPage(position, width);
        if (bitmap != null) {
            ImageView image = new ImageView(context);
            image.setBackgroundColor(Color.WHITE);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(bitmap);
            return image;
        }
        TextView page = new TextView(context);
        page.setBackgroundColor(Color.WHITE);
        page.setTextColor(Color.DKGRAY);
        page.setGravity(Gravity.CENTER);
        page.setText((position + 1) + " / " + getCount());
        return page;
    }
}
