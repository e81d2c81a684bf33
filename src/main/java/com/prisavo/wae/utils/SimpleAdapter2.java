/*
 * Binds map rows to row views for list and grid widgets. getView reuses or inflates a row, then
 * copies each mapped value, text into TextViews and image sources into ImageViews. Images load on
 * a three-thread pool shared by all adapters and are set back on the main thread. Each ImageView's
 * tag guards against rows recycled in the meantime.
 */
package com.prisavo.wae.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The adapter of the native lists and grids: each row is a map whose values (from[i]) go to the
 * views to[i] of the row layout: text to TextViews, and to ImageViews an image URL or file path,
 * loaded off the UI thread. A flag value ("", "0", "false") hides its ImageView.
 */
public class SimpleAdapter2 extends BaseAdapter {

    /**
     * Shared by every adapter, so at most three images load at once across all lists.
     */
    private static final ExecutorService loader = Executors.newFixedThreadPool(3);
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final List<? extends Map<String, ?>> data;
    private final int resource;
    private final String[] from;
    private final int[] to;
    private final LayoutInflater inflater;
    private int perferWidth = 0;

    public SimpleAdapter2(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        this.data = data;
        this.resource = resource;
        this.from = from;
        this.to = to;
        this.inflater = LayoutInflater.from(context);
    }

    /** True while the grid measures itself (a cell made then is thrown away); grids override it. */
    public boolean isOnMeasure() {
        return false;
    }

    /** The width that cells are made at, in px (0 keeps the layout's). */
    public void setPerferWidth(int width) {
        perferWidth = width;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled rather than inflated again.
        View row = convertView != null ? convertView : inflater.inflate(resource, parent, false);
        // The width goes into the row's layout params, and only rows that already have params get
        // it.
        if (perferWidth > 0 && row.getLayoutParams() != null) {
            row.getLayoutParams().width = perferWidth;
        }
        Map<String, ?> item = data.get(position);
        // Pairs stop at the shorter of from and to; a missing value binds as empty text, which
        // hides an image.
        for (int i = 0; i < from.length && i < to.length; i++) {
            View target = row.findViewById(to[i]);
            Object value = item.get(from[i]);
            String text = value == null ? "" : value.toString();
            if (target instanceof TextView) {
                ((TextView) target).setText(text);
            } else if (target instanceof ImageView) {
                bindImage((ImageView) target, text);
            }
        }
        return row;
    }

    private void bindImage(final ImageView image, final String source) {
        // The tag records the latest source for this view and is checked when a load finishes.
        image.setTag(source);
        if (source.isEmpty() || source.equals("0") || source.equalsIgnoreCase("false")) {
            image.setImageDrawable(null);
            image.setVisibility(View.GONE);
            return;
        }
        image.setVisibility(View.VISIBLE);
        boolean remote = source.startsWith("http://") || source.startsWith("https://");
        if (isOnMeasure() || !(remote || source.startsWith("file://") || source.startsWith("/"))) {
            return;
        }
        loader.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = remote ? new URL(source).openStream()
                    : new java.io.FileInputStream(source.replaceFirst("^file://", ""))) {
                // decodeStream gives null for data it can't decode, and posting null clears the
                // image.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // the row keeps no picture
            }
            final Bitmap loaded = bitmap;
            uiHandler.post(() -> {
                // Example: a row recycled from "a.png" to "b.png" while a.png still loads has the
                // tag "b.png", so the late a.png bitmap is dropped.
                if (source.equals(image.getTag())) {
                    image.setImageBitmap(loaded);
                }
            });
        });
    }
}
