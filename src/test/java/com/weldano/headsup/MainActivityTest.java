/*
 * Drives MainActivity on a host with two installed apps and a bound BillingServiceStandIn,
 * clicking its controls and reading back preferences through HeadsUpPrefsResolver, started
 * activities, toasts, dialogs and fragments. The activity is built through start(), so a test can
 * change preferences or billing before creation to alter what it shows. Each click idles the main
 * looper, so work the listeners posted has run before the next assertion. Free and pro states come
 * from whether the billing service lists headsup_pro_version when the activity asks, at start or
 * after a purchase result.
 */
package com.weldano.headsup;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.weldano.headsup.fragment.MessageDialogFragment;
import com.weldano.headsup.fragment.NoHeadsUpAppsDialogFragment;
import com.weldano.headsup.fragment.TimePickerDialogFragment;
import com.weldano.headsup.preference.BaseAppListAdapter;
import com.weldano.headsup.preference.HeadsUpPrefsEditor;
import com.weldano.headsup.preference.HeadsUpPrefsResolver;
import com.weldano.headsup.service.ServiceStatusManager;
import com.weldano.headsup.view.NonSwipeableViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends HeadsUpTestCase {
    /**
     * Set in phone() and reused to mark purchases; one test replaces it with null.
     */
    private BillingServiceStandIn mBilling;
    /**
     * Kept so a test can pause, resume or recreate the same activity.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    /**
     * Apps and billing are in place before any test builds the activity, so its lists and purchase
     * check see them.
     */
    @Before
    public void phone() {
        installApp("com.example.mail", "Mail");
        installApp("com.example.game", "Space Game");
        mBilling = bindBillingStandIn();
    }

    /**
     * setup() runs create, start and resume and makes the activity visible in one step.
     */
    private MainActivity start() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        return mActivity;
    }

    /**
     * Unchecked cast: a wrong type shows up as ClassCastException where the result is used.
     */
    private <T extends View> T view(int id) {
        return (T) mActivity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Runs what the click posted to the main looper, so the next read sees its effect.
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    private NonSwipeableViewPager pager() {
        return view(R.id.main_pager);
    }

    private Fragment fragment(String tag) {
        return mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void firstStartWritesLockscreenBlacklistAndVersionOnce() {
        // The first creation has already written the version number and an empty lockscreen
        // blacklist.
        assertEquals(72, prefs().getInt("headsup_version", 0));
        assertEquals(Collections.emptySet(), prefs().getStringSet("headsup_blacklist_lockscreen", null));
        // Running onCreate again must keep this entry, so the defaults are not written a second
        // time.
        HeadsUpPrefsEditor.addToLockscreenBlacklist("com.example.mail");
        mApp.onCreate();
        assertTrue(HeadsUpPrefsResolver.isInLockscreenBlacklist("com.example.mail"));
    }

    @Test
    public void startStopOpensListenerSettingsAndFollowsServiceState() {
        start();
        // The button reads Start until the notification service is recorded as running.
        assertEquals("Start", text(R.id.button_start_stop));
        click(R.id.button_start_stop);
        // Without access, the click sends the user to the listener settings and explains with a
        // toast.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(mActivity).getNextStartedActivity().getAction());
        assertEquals(mActivity.getString(R.string.enable_service), ShadowToast.getTextOfLatestToast());

        // the user gives notification access while the app is away
        mController.pause();
        // The status is written while paused so that onResume is what picks it up.
        new ServiceStatusManager(mActivity).setServiceRunning(ServiceStatusManager.ServiceType.NOTIFICATION_SERVICE, true);
        mController.resume();
        idle();
        // Resume reads the running status: the button flips and a reboot request appears in a
        // dialog the user can't cancel.
        assertEquals("Stop", text(R.id.button_start_stop));
        MessageDialogFragment reboot = (MessageDialogFragment) fragment(MessageDialogFragment.TAG);
        assertEquals(mActivity.getString(R.string.reboot_phone), reboot.getArguments().getString("message"));
        assertFalse(reboot.isCancelable());
    }

    @Test
    public void filteringButtonFollowsModeAndFeedbackOpensMailChooser() {
        start();
        // The default mode is blacklist, shown on the button; whitelist mode renames it and ignore
        // mode, stored as 0, hides it.
        assertEquals(View.VISIBLE, view(R.id.button_whitelist).getVisibility());
        assertEquals("Blacklist", text(R.id.button_whitelist));
        click(R.id.preference_filter_mode_whitelist);
        assertEquals("Whitelist", text(R.id.button_whitelist));
        click(R.id.preference_filter_mode_ignore);
        assertEquals(0, HeadsUpPrefsResolver.getAppFilteringMode());
        assertEquals(View.GONE, view(R.id.button_whitelist).getVisibility());

        click(R.id.button_feedback);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a mailto SENDTO intent as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void settingsControlsWriteTheirPreferences() {
        start();
        click(R.id.button_settings);
        // Settings is page 1 of the pager.
        assertEquals(1, pager().getCurrentItem());
        assertEquals(View.VISIBLE, view(R.id.settings_container).getVisibility());

        // Auto-dismiss starts off; one click turns it on.
        click(R.id.preference_auto_dismiss_enabled);
        assertTrue(HeadsUpPrefsResolver.isAutoDismissEnabled());
        // One decrease from the default shows 9 s; with 5000 ms saved a decrease stays at 5000,
        // and with 30000 saved an increase still shows 30 s, so the range is 5 to 30 seconds.
        click(R.id.auto_dismiss_time_decrease);
        assertEquals("9 s", text(R.id.auto_dismiss_time));
        HeadsUpPrefsEditor.saveAutoDismissTime(5000);
        click(R.id.auto_dismiss_time_decrease);
        assertEquals(5000, HeadsUpPrefsResolver.getAutoDismissTime());
        HeadsUpPrefsEditor.saveAutoDismissTime(30000);
        click(R.id.auto_dismiss_time_increase);
        assertEquals("30 s", text(R.id.auto_dismiss_time));

        // Each click flips a box from its default, so the lockscreen setting reads false
        // afterwards and the others true.
        click(R.id.preference_open_on_double_tap);
        click(R.id.preference_ignore_ongoing_notifications);
        click(R.id.preference_show_on_lockscreen);
        click(R.id.preference_do_not_expand_automatically);
        click(R.id.preference_dismiss_direction_right);
        assertTrue(HeadsUpPrefsResolver.shouldOpenOnDoubleTap());
        assertTrue(HeadsUpPrefsResolver.shouldShowOngoing());
        assertFalse(HeadsUpPrefsResolver.isLockscreenHeadsUpEnabled());
        assertTrue(HeadsUpPrefsResolver.shouldUseSmallView());
        assertEquals(HeadsUpPrefsResolver.DIRECTION_RIGHT, HeadsUpPrefsResolver.getDismissDirection());

        SeekBar offset = view(R.id.preference_y_offset);
        offset.setProgress(100);
        // The listener writes on release of the thumb, so the test calls onStopTrackingTouch
        // itself after setProgress.
        shadowOf(offset).getOnSeekBarChangeListener().onStopTrackingTouch(offset);
        assertEquals(100, HeadsUpPrefsResolver.getOffset());
        // Progress 100 is shown as the top position; opacity progress 40 is stored as 40 and shown
        // as 40%.
        assertEquals("Vertical position: top", text(R.id.offset_text_view));
        SeekBar opacity = view(R.id.preference_default_opacity);
        opacity.setProgress(40);
        shadowOf(opacity).getOnSeekBarChangeListener().onStopTrackingTouch(opacity);
        assertEquals(40, HeadsUpPrefsResolver.getDefaultAlpha());
        assertEquals("Opacity: 40%", text(R.id.opacity_text_view));

        // The post-test menu item posts a real notification titled Heads Up! through
        // NotificationManager.
        assertTrue(shadowOf(mActivity).clickMenuItem(R.id.action_post_test));
        NotificationManager manager = (NotificationManager) mActivity.getSystemService(Activity.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Heads Up!", posted.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void freeVersionShowsAdsLocksProControlsAndBuyFlowRechecksUnpaid() {
        start();
        // Free state: buy enabled, one ad view added, pro controls disabled with an unlock tip
        // shown.
        assertTrue(view(R.id.buy_pro_version_button).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.ads_container).getVisibility());
        assertEquals(1, ((ViewGroup) view(R.id.ads_view)).getChildCount());
        assertFalse(view(R.id.preference_enable_quiet_hours).isEnabled());
        assertFalse(view(R.id.preference_quiet_hour_start).isEnabled());
        assertFalse(view(R.id.preference_notifications_count).isEnabled());
        assertFalse(view(R.id.preference_disable_heads_up_in_apps).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.unlock_tip_text_view).getVisibility());

        click(R.id.buy_pro_version_button);
        // Buying starts the purchase through an IntentSender.
        assertNotNull(shadowOf(mActivity).getLastIntentSenderRequest());
        // A result with response 0 makes the activity check purchases again; the billing service
        // lists none, so the controls stay locked and the ads stay.
        mActivity.onActivityResult(925, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        assertFalse(view(R.id.preference_enable_quiet_hours).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.ads_container).getVisibility());
    }

    @Test
    public void purchaseReadOnRecheckUnlocksProMode() {
        start();
        // Marked after the activity's first check, so only the recheck on the result can unlock
        // pro mode.
        mBilling.markPurchased("headsup_pro_version");
        mActivity.onActivityResult(925, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        assertEquals(View.GONE, view(R.id.ads_container).getVisibility());
        assertEquals(View.GONE, view(R.id.buy_pro_version_button).getVisibility());
        assertTrue(view(R.id.preference_enable_quiet_hours).isEnabled());
        assertTrue(view(R.id.preference_notifications_count).isEnabled());
        assertTrue(view(R.id.preference_disable_heads_up_in_apps).isEnabled());
    }

    @Test
    public void unboundBillingLeavesFreeVersionAndBuyFails() {
        // Cleared because no billing binder is registered; the bind intent is declared unbindable
        // instead.
        mBilling = null;
        shadowOf(mApp).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        start();
        // With no billing connection the buy button stays disabled while the ad is still added.
        assertFalse(view(R.id.buy_pro_version_button).isEnabled());
        assertEquals(1, ((ViewGroup) view(R.id.ads_view)).getChildCount());
        // performClick reaches the click handler even on the disabled button, so the failure
        // dialog path runs.
        view(R.id.buy_pro_version_button).performClick();
        idle();
        assertEquals(mActivity.getString(R.string.failed_to_initiate_purchase),
                fragment(MessageDialogFragment.TAG).getArguments().getString("message"));
    }

    @Test
    public void playServicesDialogShowsAndClosesTheAppWhenDismissed() {
        // A dialog is already showing after start, and dismissing it finishes the activity.
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        idle();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void proSettingsQuietHoursNoHeadsUpListAndCount() {
        // Purchased before start, so the activity comes up in pro mode.
        mBilling.markPurchased("headsup_pro_version");
        start();
        click(R.id.button_settings);
        click(R.id.preference_enable_quiet_hours);
        assertTrue(HeadsUpPrefsResolver.isQuietHoursEnabled());
        click(R.id.preference_quiet_hour_start);
        TimePickerDialogFragment picker = (TimePickerDialogFragment) fragment(TimePickerDialogFragment.TAG);
        // The picker's listener is called directly with 23:15, as if the user had set it.
        picker.mTimeSetListener.onTimeSet(null, 23, 15);
        assertEquals(23, HeadsUpPrefsResolver.getStartQuietHoursTime().getHour());
        // Accepts either 24-hour or 12-hour display, since the format follows the host's time
        // setting.
        assertTrue(text(R.id.preference_quiet_hour_start).contains("23:15")
                || text(R.id.preference_quiet_hour_start).contains("11:15 PM"));

        SeekBar count = view(R.id.preference_notifications_count);
        count.setProgress(2);
        shadowOf(count).getOnSeekBarChangeListener().onStopTrackingTouch(count);
        // Progress 2 stores 3: the count is the seek bar progress plus one.
        assertEquals(3, HeadsUpPrefsResolver.getMaxNotifications());
        assertEquals("Notifications at once: 3", text(R.id.notifications_count_text_view));

        click(R.id.preference_disable_heads_up_in_apps);
        assertTrue(HeadsUpPrefsResolver.isNoHeadsUpServiceEnabled());
        // Enabling the feature enables the button that opens the app list.
        assertTrue(view(R.id.preference_disable_heads_up_in_apps_open_list).isEnabled());
        click(R.id.preference_disable_heads_up_in_apps_open_list);
        NoHeadsUpAppsDialogFragment list = (NoHeadsUpAppsDialogFragment) fragment(NoHeadsUpAppsDialogFragment.TAG);
        ListView apps = (ListView) list.getDialog().findViewById(R.id.filtering_list);
        View row = rowOf(apps, "com.example.game");
        // Rows in this list have one checkbox; the lockscreen box is gone.
        assertEquals(View.GONE, row.findViewById(R.id.second_checkbox).getVisibility());
        row.findViewById(R.id.first_checkbox).performClick();
        assertTrue(HeadsUpPrefsResolver.isInNoHeadsUpInAppList("com.example.game"));
    }

    /**
     * Builds a fresh row view through the adapter for the first item with this package, not the
     * one on screen; an unlisted package fails the test.
     */
    private static View rowOf(ListView list, String packageName) {
        BaseAppListAdapter adapter = (BaseAppListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).packageName.equals(packageName)) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError(packageName + " is not listed");
    }

    @Test
    public void filteringScreenListsAppsWritesListsAndSearches() throws Exception {
        start();
        click(R.id.button_whitelist);
        // The filtering page opens in blacklist mode, the default.
        assertEquals(View.VISIBLE, view(R.id.filtering_container).getVisibility());
        final ListView list = view(R.id.filtering_list);

        View mail = rowOf(list, "com.example.mail");
        assertEquals("Mail", ((TextView) mail.findViewById(R.id.list_item_text)).getText().toString());
        CheckBox blocked = mail.findViewById(R.id.first_checkbox);
        CheckBox onLockscreen = mail.findViewById(R.id.second_checkbox);
        // Blocking an app disables its lockscreen box, and unblocking enables it again before it
        // is clicked.
        assertTrue(onLockscreen.isEnabled());
        blocked.performClick();
        assertTrue(HeadsUpPrefsResolver.isInBlacklist("com.example.mail"));
        assertFalse(onLockscreen.isEnabled());
        blocked.performClick();
        onLockscreen.performClick();
        assertTrue(HeadsUpPrefsResolver.isInLockscreenBlacklist("com.example.mail"));

        SearchView search = (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search));
        // An upper-case query still finds the game app, so matching ignores case.
        search.setQuery("GAME", false);
        // Filtering runs off the main thread, so the test polls with idleUntil instead of one
        // idle.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("com.example.game", ((BaseAppListAdapter) list.getAdapter()).getItem(0).packageName);
        search.setQuery("", false);
        // An empty query brings back the full list, more than the two apps installed here.
        idleUntil(() -> list.getAdapter().getCount() > 2);
    }

    @Test
    public void whitelistRowsWriteWhitelists() {
        // Mode 1 is whitelist; it is saved before start so the filtering list opens with whitelist
        // rows.
        HeadsUpPrefsEditor.saveAppFilteringMode(1);
        start();
        View mail = rowOf((ListView) view(R.id.filtering_list), "com.example.mail");
        CheckBox allowed = mail.findViewById(R.id.first_checkbox);
        CheckBox onLockscreen = mail.findViewById(R.id.second_checkbox);
        // A lockscreen box stays disabled until the app is allowed.
        assertFalse(onLockscreen.isEnabled());
        allowed.performClick();
        assertTrue(HeadsUpPrefsResolver.isInWhitelist("com.example.mail"));
        assertTrue(onLockscreen.isEnabled());
        onLockscreen.performClick();
        assertTrue(HeadsUpPrefsResolver.isInLockscreenWhitelist("com.example.mail"));
        // Unchecking removes the app from the whitelist again.
        allowed.performClick();
        assertFalse(HeadsUpPrefsResolver.isInWhitelist("com.example.mail"));
    }

    @Test
    public void toolbarBackAndBackReturnToMainMenu() {
        start();
        Toolbar toolbar = view(R.id.toolbar);
        click(R.id.button_settings);
        assertEquals("Settings", toolbar.getTitle().toString());
        // The toolbar's navigation button is its ImageButton child; clicking it acts as up.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
        assertEquals(0, pager().getCurrentItem());
        assertEquals("Heads Up!", toolbar.getTitle().toString());

        click(R.id.button_whitelist);
        // Back on the filtering page also returns to page 0 and removes the navigation icon.
        mActivity.onBackPressed();
        assertEquals(0, pager().getCurrentItem());
        assertNull(toolbar.getNavigationIcon());
    }

    @Test
    public void screenAndTimePickerSurviveRecreation() {
        mBilling.markPurchased("headsup_pro_version");
        start();
        click(R.id.button_settings);
        click(R.id.preference_enable_quiet_hours);
        click(R.id.preference_quiet_hour_end);
        // Recreation keeps the settings page, toolbar title and the open picker fragment.
        mController.recreate();
        mActivity = mController.get();
        idle();
        assertEquals(1, pager().getCurrentItem());
        assertEquals(View.VISIBLE, view(R.id.settings_container).getVisibility());
        assertEquals("Settings", ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        TimePickerDialogFragment picker = (TimePickerDialogFragment) fragment(TimePickerDialogFragment.TAG);
        // The restored picker still writes the end time.
        picker.mTimeSetListener.onTimeSet(null, 6, 30);
        assertEquals(6, HeadsUpPrefsResolver.getEndQuietHoursTime().getHour());
        assertEquals(30, HeadsUpPrefsResolver.getEndQuietHoursTime().getMinute());
    }
}
