/*
 * Backs a list of installed apps, each row showing an icon, the app name, the package name and two
 * checkboxes, and lets that list be narrowed by a filter. The adapter passes itself to the filter
 * as the receiver, and onAppRecordsFiltered swaps in the filtered records and redraws. getView
 * reuses rows through a holder kept in the view tag. It takes icons from a shared LRU cache or
 * starts a LoadIconTask for them, and binds checkbox state through protected hooks that subclasses
 * override. The base hooks return neutral defaults. Listeners are detached while checkbox state is
 * restored, so rebinding a recycled row does not fire them.
 */
package com.weldano.headsup.preference;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldano.headsup.R;
import com.weldano.headsup.util.AppRecord;
import com.weldano.headsup.util.AppRecordFilter;
import com.weldano.headsup.util.AppRecordFilterReceiver;
import com.weldano.headsup.util.DrawableLruCache;
import com.weldano.headsup.util.LoadIconTask;

import java.util.ArrayList;
import java.util.List;

public class BaseAppListAdapter extends BaseAdapter implements Filterable, AppRecordFilterReceiver {

    //keep app icons in cache for faster loading
    //maximum cache size is 4MB
    protected DrawableLruCache mIconsCache = new DrawableLruCache(CACHE_SIZE);
    protected List<AppRecord> mAppRecords;
    protected Context mContext;
    protected PackageManager mPackageManager;
    protected AppRecordFilter mAppRecordFilter;

    private static final int KB = 1024;
    private static final int MB = 1024 * KB;
    private static final int CACHE_SIZE_MB = 4;
    /**
     * 4 * 1024 * 1024 = 4,194,304.
     */
    private static final int CACHE_SIZE = CACHE_SIZE_MB * MB;

    public BaseAppListAdapter(Context context, List<AppRecord> objects) {
        mContext = context;
        // Copies the given list, so clear() and later replacements never touch the caller's list.
        mAppRecords = new ArrayList<AppRecord>(objects);
        mPackageManager = context.getPackageManager();
    }

    @Override
    public Filter getFilter() {
        if (mAppRecordFilter == null) {
            // Created on first request and reused afterwards, with this adapter as the receiver of
            // the filtered records.
            mAppRecordFilter = new AppRecordFilter(getContext(), this);
        }
        return mAppRecordFilter;
    }

    public int getCount() {
        return mAppRecords.size();
    }

    public AppRecord getItem(int position) {
        return mAppRecords.get(position);
    }

    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        AppRecord record = getItem(position);
        ViewHolder holder;
        View rowView = convertView;
        // A null record leaves convertView as it was, and it is returned unchanged.
        if (record != null) {
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.shortcuts_list_item, parent, false);
                // configure view holder
                holder = new ViewHolder();
                holder.textView = (TextView) rowView.findViewById(R.id.list_item_text);
                holder.imageView = (ImageView) rowView.findViewById(R.id.list_item_image);
                holder.textView2 = (TextView) rowView.findViewById(R.id.list_item_text_2);
                holder.checkBox1 = (CheckBox) rowView.findViewById(R.id.first_checkbox);
                holder.checkBox2 = (CheckBox) rowView.findViewById(R.id.second_checkbox);

                // Set only when a row is inflated, because the label is the same for every row of
                // this adapter.
                int stringResourceId = getFirstCheckboxStringResourceId();
                holder.checkBox1.setText(stringResourceId);
                // The holder stored as the tag lets recycled rows skip the findViewById lookups.
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            String pkgName = record.packageName;
            Drawable drawable = mIconsCache.get(pkgName);
            if (drawable == null) {
                // Looks up the task already paired with this image view, if any. If it is still
                // loading the same package's icon, nothing new is started.
                LoadIconTask loadIconTask = LoadIconTask.getTask(holder.imageView);
                if (loadIconTask != null) {
                    String iconPkgName = loadIconTask.getPackageName();
                    if (!iconPkgName.equals(pkgName)) {
                        //view was recycled for another package, load the new icon
                        loadIconTask = new LoadIconTask(pkgName, holder.imageView, mPackageManager,
                                mIconsCache);
                        LoadIconTask.assignLoadIconTask(holder.imageView, loadIconTask);
                        loadIconTask.execute();
                    }
                } else {
                    // No task is paired with the view yet, so a new one is paired and run on the
                    // thread pool.
                    loadIconTask = new LoadIconTask(pkgName, holder.imageView, mPackageManager,
                            mIconsCache);
                    LoadIconTask.assignLoadIconTask(holder.imageView, loadIconTask);
                    loadIconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            if (drawable != null) {
                // A task still loading another package's icon for this row must not overwrite it.
                LoadIconTask.assignLoadIconTask(holder.imageView, null);
                holder.imageView.setImageDrawable(drawable);
            }

            holder.textView.setText(record.appName);
            holder.textView2.setText(pkgName);
            // One listener per bind is shared by both checkboxes; it tells them apart by view id.
            CompoundButton.OnCheckedChangeListener listener = createNewCheckboxListener(
                    record.packageName);
            boolean isEnabled = isEnabled(record.packageName);
            // Removing the listener before setChecked stops a recycled row's old listener from
            // writing the new state under the previous row's package.
            holder.checkBox1.setOnCheckedChangeListener(null);
            holder.checkBox1.setChecked(isEnabled);
            holder.checkBox1.setOnCheckedChangeListener(listener);

            // Whether the second box can be clicked depends on the first box's state, through the
            // subclass hook.
            boolean checkboxEnabled = isLockscreenCheckboxEnabled(isEnabled);
            holder.checkBox2.setEnabled(checkboxEnabled);
            holder.checkBox2.setOnCheckedChangeListener(null);
            holder.checkBox2.setChecked(isLockscreenEnabled(record.packageName));
            holder.checkBox2.setOnCheckedChangeListener(listener);
        }

        return rowView;
    }

    public Context getContext() {
        return mContext;
    }

    public void clear() {
        mAppRecords.clear();
    }

    public void addAll(List<AppRecord> appRecords) {
        // Replaces the list with a copy instead of appending to it.
        mAppRecords = new ArrayList<AppRecord>(appRecords);
    }

    /**
     * Hook deciding whether the second checkbox is clickable, given the first checkbox's state;
     * the base version always allows it.
     */
    protected boolean isLockscreenCheckboxEnabled(boolean isEnabled) {
        return true;
    }

    /**
     * Hook for the first checkbox's checked state; the base version reports unchecked.
     */
    protected boolean isEnabled(String packageName) {
        return false;
    }

    protected boolean isLockscreenEnabled(String packageName) {
        return false;
    }

    /**
     * Hook for the label resource of the first checkbox, applied once per inflated row.
     */
    protected int getFirstCheckboxStringResourceId() {
        return 0;
    }

    protected CompoundButton.OnCheckedChangeListener createNewCheckboxListener(String packageName) {
        return new BaseCheckedChangeListener(this, packageName);
    }

    protected static class ViewHolder {
        protected TextView textView;
        protected TextView textView2;
        protected ImageView imageView;
        protected CheckBox checkBox1;
        protected CheckBox checkBox2;
    }

    /**
     * Base listener that only keeps the second checkbox's enabled state in line with the first.
     * Subclasses call it and then persist the change.
     */
    protected static class BaseCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        protected final String mPackage;
        protected final BaseAppListAdapter mAdapter;

        protected BaseCheckedChangeListener(BaseAppListAdapter adapter, String packageName) {
            mAdapter = adapter;
            mPackage = packageName;
        }

        protected BaseAppListAdapter getAdapter() {
            return mAdapter;
        }

        protected String getPackageName() {
            return mPackage;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
            case R.id.first_checkbox:
                // Requires the second checkbox to sit under the first checkbox's parent view,
                // since the search starts there.
                View parentView = (View) buttonView.getParent();
                CheckBox secondCheckBox = (CheckBox) parentView.findViewById(R.id.second_checkbox);
                boolean isEnabled = getAdapter().isLockscreenCheckboxEnabled(isChecked);
                secondCheckBox.setEnabled(isEnabled);
                break;
            }
        }
    }

    @Override
    public void onAppRecordsFiltered(List<AppRecord> records) {
        // Filtered results replace the current records, and notifyDataSetChanged makes the list
        // rebind its rows.
        clear();
        addAll(records);
        notifyDataSetChanged();
    }
}
