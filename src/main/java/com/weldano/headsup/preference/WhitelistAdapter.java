/*
 * App list rows for two per-app lists: whether heads-up may show for an app, and whether it may
 * show on the lockscreen. Each box's checked state comes from HeadsUpPrefsResolver. A per-package
 * listener writes every toggle through HeadsUpPrefsEditor.
 */
package com.weldano.headsup.preference;

import android.content.Context;
import android.widget.CompoundButton;

import com.weldano.headsup.R;
import com.weldano.headsup.util.AppRecord;

import java.util.List;

/**
 * The first checkbox means "heads-up allowed", and the second means "allowed on the lockscreen";
 * both are kept as whitelists.
 */
public class WhitelistAdapter extends BaseAppListAdapter {

    public WhitelistAdapter(Context context, List<AppRecord> objects) {
        super(context, objects);
    }

    @Override
    protected int getFirstCheckboxStringResourceId() {
        return R.string.allow_heads_up;
    }

    @Override
    protected boolean isLockscreenCheckboxEnabled(boolean isEnabled) {
        // Lockscreen choice is only editable for whitelisted apps and while lockscreen heads-up is
        // on overall.
        return isEnabled && HeadsUpPrefsResolver.isLockscreenHeadsUpEnabled();
    }

    @Override
    protected boolean isEnabled(String packageName) {
        // The two lists are read separately, one for each checkbox.
        return HeadsUpPrefsResolver.isInWhitelist(packageName);
    }

    @Override
    protected boolean isLockscreenEnabled(String packageName) {
        return HeadsUpPrefsResolver.isInLockscreenWhitelist(packageName);
    }

    @Override
    protected CompoundButton.OnCheckedChangeListener createNewCheckboxListener(String packageName) {
        return new WhitelistCheckedChangeListener(this, packageName);
    }

    private static class WhitelistCheckedChangeListener extends BaseCheckedChangeListener {

        WhitelistCheckedChangeListener(WhitelistAdapter adapter, String pkgName) {
            super(adapter, pkgName);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The base listener's handling runs before the preference is written.
            super.onCheckedChanged(buttonView, isChecked);
            // The view id picks the list, since one listener serves both checkboxes of a row.
            switch (buttonView.getId()) {
            case R.id.first_checkbox:
                if (isChecked) {
                    HeadsUpPrefsEditor.addToWhitelist(getPackageName());
                } else {
                    HeadsUpPrefsEditor.removeFromWhitelist(getPackageName());
                }
                break;
            case R.id.second_checkbox:
                // The lockscreen list is changed independently of the main whitelist.
                if (isChecked) {
                    HeadsUpPrefsEditor.addToLockscreenWhitelist(getPackageName());
                } else {
                    HeadsUpPrefsEditor.removeFromLockscreenWhitelist(getPackageName());
                }
                break;
            }
        }
    }
}
