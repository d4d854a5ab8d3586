package com.weldano.headsup.util;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads one app icon off the main thread and keeps it in the cache. A recycled row gets a new
 * task, so the icon is set only while the view's assigned task is still this one.
 */
public class LoadIconTask extends AsyncTask<Void, Void, Drawable> {

    private final String mPackageName;
    /**
     * The reference is weak, so a pending task does not keep a dropped row's view alive.
     */
    private final WeakReference<ImageView> mImageViewReference;
    private final PackageManager mPackageManager;
    private final DrawableLruCache mIconsCache;

    public LoadIconTask(String packageName, ImageView imageView, PackageManager packageManager,
                        DrawableLruCache iconsCache) {
        mPackageName = packageName;
        mImageViewReference = new WeakReference<>(imageView);
        mPackageManager = packageManager;
        mIconsCache = iconsCache;
    }

    public static LoadIconTask getTask(ImageView imageView) {
        // The view's tag must hold a LoadIconTask or null; any other tag throws
        // ClassCastException.
        return (LoadIconTask) imageView.getTag();
    }

    public static void assignLoadIconTask(ImageView imageView, LoadIconTask task) {
        imageView.setTag(task);
    }

    public String getPackageName() {
        return mPackageName;
    }

    @Override
    protected Drawable doInBackground(Void... params) {
        Drawable icon;
        try {
            icon = mPackageManager.getApplicationIcon(mPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            // The default icon is cached under the package just like a real one.
            icon = mPackageManager.getDefaultActivityIcon();
        }
        // The cache is filled even if the view was handed to another task in the meantime.
        mIconsCache.put(mPackageName, icon);
        return icon;
    }

    @Override
    protected void onPostExecute(Drawable icon) {
        ImageView imageView = mImageViewReference.get();
        if (imageView != null && getTask(imageView) == this) {
            imageView.setImageDrawable(icon);
        }
    }
}
