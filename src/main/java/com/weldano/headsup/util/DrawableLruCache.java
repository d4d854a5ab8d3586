package com.weldano.headsup.util;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * App icons by package name. The size is counted in bytes: a bitmap icon counts its pixels, any
 * other drawable four bytes per pixel of its intrinsic size.
 */
public class DrawableLruCache extends LruCache<String, Drawable> {

    public DrawableLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Drawable value) {
        if (value instanceof BitmapDrawable && ((BitmapDrawable) value).getBitmap() != null) {
            return ((BitmapDrawable) value).getBitmap().getByteCount();
        }
        // For example, a 48x48 drawable counts 9216 bytes. At least 1 is returned because LruCache
        // rejects negative sizes, which an unknown dimension of -1 would give.
        return Math.max(1, value.getIntrinsicWidth() * value.getIntrinsicHeight() * 4);
    }
}
