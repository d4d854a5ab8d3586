/*
 * Binds the app list to the heads-up blacklist. The first checkbox means the app is blacklisted,
 * and the second means it may still show on the lockscreen, which is the inverse of membership in
 * the lockscreen blacklist. Each checkbox change is written through HeadsUpPrefsEditor.
 */
package com.weldano.headsup.preference;

import android.content.Context;
import android.widget.CompoundButton;

import com.weldano.headsup.R;
import com.weldano.headsup.util.AppRecord;

import java.util.List;

public class BlacklistAdapter extends BaseAppListAdapter {

    public BlacklistAdapter(Context context, List<AppRecord> objects) {
        super(context, objects);
    }

    @Override
    protected int getFirstCheckboxStringResourceId() {
        return R.string.disallow_heads_up;
    }

    @Override
    protected boolean isLockscreenCheckboxEnabled(boolean isEnabled) {
        // The lockscreen box is usable only for apps that are not blacklisted, and only while
        // lockscreen heads-up is on. For example, a blacklisted app gets a disabled box.
        return !isEnabled && HeadsUpPrefsResolver.isLockscreenHeadsUpEnabled();
    }

    @Override
    protected boolean isEnabled(String packageName) {
        return HeadsUpPrefsResolver.isInBlacklist(packageName);
    }

    @Override
    protected boolean isLockscreenEnabled(String packageName) {
        // Inverted, so a checked box means the app is absent from the lockscreen blacklist.
        return !HeadsUpPrefsResolver.isInLockscreenBlacklist(packageName);
    }

    @Override
    protected CompoundButton.OnCheckedChangeListener createNewCheckboxListener(String packageName) {
        return new BlacklistCheckedChangeListener(this, packageName);
    }

    private static class BlacklistCheckedChangeListener extends BaseCheckedChangeListener {

        BlacklistCheckedChangeListener(BlacklistAdapter adapter, String pkgName) {
            super(adapter, pkgName);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The base call runs first, so the second box's enabled state updates before the
            // preferences are written.
            super.onCheckedChanged(buttonView, isChecked);
            switch (buttonView.getId()) {
            case R.id.first_checkbox:
                if (isChecked) {
                    HeadsUpPrefsEditor.addToBlacklist(getPackageName());
                } else {
                    HeadsUpPrefsEditor.removeFromBlacklist(getPackageName());
                }
                break;
            case R.id.second_checkbox:
                // Checking allows the lockscreen, so the package leaves the lockscreen blacklist;
                // unchecking adds it.
                if (isChecked) {
                    HeadsUpPrefsEditor.removeFromLockscreenBlacklist(getPackageName());
                } else {
                    HeadsUpPrefsEditor.addToLockscreenBlacklist(getPackageName());
                }
                break;
            }
        }
    }
}
