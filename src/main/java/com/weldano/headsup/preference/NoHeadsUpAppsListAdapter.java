/*
 * App list rows that mark apps during whose use heads-up is blocked. super.getView returns the
 * row; this subclass hides its second checkbox, supplies the first checkbox's label and checked
 * state from HeadsUpPrefsResolver, and gives each package a listener that writes changes through
 * HeadsUpPrefsEditor.
 */
package com.weldano.headsup.preference;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.weldano.headsup.R;
import com.weldano.headsup.util.AppRecord;

import java.util.List;

/**
 * The first checkbox means "no heads-up while this app is in front". The row's second checkbox
 * has no meaning here and is hidden.
 */
public class NoHeadsUpAppsListAdapter extends BaseAppListAdapter {

    public NoHeadsUpAppsListAdapter(Context context, List<AppRecord> objects) {
        super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);
        // Hidden on every call because rows are recycled. The row layout must contain
        // second_checkbox, or findViewById returns null.
        rowView.findViewById(R.id.second_checkbox).setVisibility(View.GONE);
        return rowView;
    }

    @Override
    protected int getFirstCheckboxStringResourceId() {
        return R.string.disallow_heads_up;
    }

    @Override
    protected boolean isEnabled(String packageName) {
        // Read for each row as it is shown, so the state comes from the stored preference list.
        return HeadsUpPrefsResolver.isInNoHeadsUpInAppList(packageName);
    }

    @Override
    protected CompoundButton.OnCheckedChangeListener createNewCheckboxListener(String packageName) {
        // One listener per package, bound to this adapter.
        return new NoHeadsUpAppsCheckedChangeListener(this, packageName);
    }

    private static class NoHeadsUpAppsCheckedChangeListener extends BaseCheckedChangeListener {

        NoHeadsUpAppsCheckedChangeListener(NoHeadsUpAppsListAdapter adapter, String pkgName) {
            super(adapter, pkgName);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the first checkbox is handled, and any other id is ignored. Unlike
            // WhitelistAdapter, this does not call super.onCheckedChanged.
            if (buttonView.getId() == R.id.first_checkbox) {
                if (isChecked) {
                    // For example, checking the box for a package adds it to the list, and
                    // unchecking it removes it again.
                    HeadsUpPrefsEditor.addToNoHeadsUpAppsList(getPackageName());
                } else {
                    HeadsUpPrefsEditor.removeFromNoHeadsUpAppsList(getPackageName());
                }
            }
        }
    }
}
