/*
 * Hosts the app's single screen: a two-page pager whose first page is the main menu and whose
 * second page shows either the settings panel or the app filtering list, chosen by toggling their
 * visibility. Each settings widget takes its starting value from HeadsUpPrefsResolver and writes
 * user changes through HeadsUpPrefsEditor. At startup the in-app billing result decides between
 * pro mode, which unlocks the gated settings and hides the ad views, and loading an ad. The
 * visible screen and the open time picker are saved and restored when the activity is recreated,
 * and the service state is sampled on pause so onResume can show a reboot prompt once the
 * notification service turns on.
 */
package com.weldano.headsup;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.weldano.headsup.fragment.MessageDialogFragment;
import com.weldano.headsup.fragment.NoHeadsUpAppsDialogFragment;
import com.weldano.headsup.fragment.TimePickerDialogFragment;
import com.weldano.headsup.inapp.InAppManager;
import com.weldano.headsup.inapp.InAppResponseHelper;
import com.weldano.headsup.inapp.InAppServiceHelper;
import com.weldano.headsup.preference.BaseAppListAdapter;
import com.weldano.headsup.preference.BlacklistAdapter;
import com.weldano.headsup.preference.HeadsUpPrefsEditor;
import com.weldano.headsup.preference.HeadsUpPrefsResolver;
import com.weldano.headsup.preference.WhitelistAdapter;
import com.weldano.headsup.service.ServiceStatusManager;
import com.weldano.headsup.util.AppOpsHelper;
import com.weldano.headsup.util.AppRecord;
import com.weldano.headsup.util.AppRecordComparator;
import com.weldano.headsup.util.MaterialPagerTransformer;
import com.weldano.headsup.util.SimpleTime;
import com.weldano.headsup.view.NonSwipeableViewPager;
import com.weldano.headsup.view.SimplePagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Acts as the click listener for the four main menu buttons, the buy button and the open-list
 * button, and receives purchase results and billing bind status from InAppManager.
 * initSettingsView must run before any billing callback, because those callbacks read views and
 * fields that it looks up.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener, InAppManager.OnPurchasesReceivedListener, InAppServiceHelper.OnBillingServiceBindStatusListener {
    private static final String TAG = "HeadsUpMainActivity";

    /**
     * Values stored in mCurrentTimePicker, so a recreated activity knows which quiet-hours
     * listener to reattach to a restored picker dialog.
     */
    private static final int TIME_PICKER_START = 0, TIME_PICKER_END = 1;
    private static final int RESPONSE_OK = 0;
    /**
     * Request code passed with the purchase intent sender; onActivityResult acts only on results
     * carrying this code.
     */
    private static final int PURCHASE_REQUEST_CODE = 925;
    private static final int TEST_ID = 576;

    /**
     * Screen ids written to the saved state: page 0 is the menu, while page 1 is settings or
     * filtering depending on which container is visible.
     */
    private static final int SCREEN_MENU = 0;
    private static final int SCREEN_SETTINGS = 1;
    private static final int SCREEN_FILTERING = 2;

    private static final double SCROLL_DURATION_FACTOR = 3.2;

    // list searchView
    private MenuItem mSearchMenuItem;

    // post test notification item
    private MenuItem mPostTest;

    private NonSwipeableViewPager mMainPager;
    private ServiceStatusManager mServiceStatusManager;
    /**
     * Service state sampled in onCreate and onPause; onResume compares it with the current state
     * to spot the service going from stopped to running while the user was away.
     */
    private boolean mWasHeadsUpServiceRunning;

    private Toolbar mToolbar;
    private View mMainScreen;
    private View mSettingsView;
    private View mFilteringView;

    /**
     * Replaced each time initWhitelist or initBlacklist runs; the search box filters whichever
     * adapter this field holds when the query changes.
     */
    private BaseAppListAdapter mFilteringAdapter;

    /**
     * Each of these text, view and builder groups holds a fixed label, its target view and a
     * reusable builder that the matching update method clears and refills on every change.
     */
    private CharSequence mNotificationsCountText;
    private TextView mNotificationsCountTextView;
    private SpannableStringBuilder mNotificationsCountTextBuilder;

    private CharSequence mOffsetText;
    private TextView mOffsetTextView;
    private SpannableStringBuilder mOffsetTextBuilder;
    private CharSequence mDefaultOpacityText;
    private TextView mOpacityTextView;
    private SpannableStringBuilder mDefaultOpacityTextBuilder;
    private String mAtTopText;
    private String mAtBottomText;

    private TextView mStartStopTextView;

    /**
     * Title for the filtering screen, set by updateFilteringMode and reused by onClick and
     * onRestoreInstanceState when they show that screen.
     */
    private CharSequence mFilteringModeText;

    private AdView mAdsView;
    private FrameLayout mAdsContainer;

    private InAppManager mInAppManager;

    /**
     * Kept so onDestroy can detach the finishing listener and close the dialog when the activity
     * goes away for another reason.
     */
    private Dialog mGooglePlayServicesErrorDialog;

    /**
     * -1 until a quiet-hours picker has been opened, so a restore that finds no matching case
     * reattaches nothing.
     */
    private int mCurrentTimePicker = -1;

    /**
     * Returns true when Play services report SUCCESS; otherwise it logs the error string, shows
     * the library's error dialog and returns false. The dialog's dismiss listener finishes the
     * activity, so dismissing the error closes the app screen.
     */
    private boolean checkGooglePlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            Log.e(TAG, GooglePlayServicesUtil.getErrorString(status));
            mGooglePlayServicesErrorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, 1);
            mGooglePlayServicesErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Finishing here keeps the user from working with the screen while the error
                    // stays unresolved.
                    MainActivity.this.finish();
                }
            });
            mGooglePlayServicesErrorDialog.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Order matters here: the layout must be inflated before the pager pages are built,
     * initSettingsView must run before initBlacklist or initWhitelist and before setupAds, and
     * setupAds must run before checkInApp, because the billing callbacks use mAdsView,
     * mAdsContainer and mNotificationsCountTextView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ("market".equals("market")) {
            // Both sides are the same literal, so the Play services check runs on every launch;
            // its false result is not used here, and the error dialog ends the activity on its
            // own.
            checkGooglePlayServices();
        }

        // The manager's onCreate and onDestroy calls are paired with this activity's lifecycle.
        mInAppManager = new InAppManager(this);
        mInAppManager.onCreate();

        mServiceStatusManager = new ServiceStatusManager(this);

        // Only on API 19 exactly does the window background get the main color; every other level
        // keeps the theme's background.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_color)));
        }

        setContentView(R.layout.main_layout);

        // Initial sample, so that a service already running at launch does not trigger the reboot
        // prompt in the first onResume.
        mWasHeadsUpServiceRunning = mServiceStatusManager.isServiceRunning(ServiceStatusManager.ServiceType.NOTIFICATION_SERVICE);

        mMainPager = (NonSwipeableViewPager) findViewById(R.id.main_pager);
        mMainPager.setScrollDurationFactor(SCROLL_DURATION_FACTOR);
        mMainPager.setPageTransformer(false, new MaterialPagerTransformer());

        // Both pages are inflated with the pager as parent for layout params but not attached;
        // SimplePagerAdapter adds them in list order, so the menu is item 0 and the second page is
        // item 1.
        mMainScreen = LayoutInflater.from(this).inflate(R.layout.main_page, mMainPager, false);
        View secondPage = LayoutInflater.from(this).inflate(R.layout.second_page, mMainPager, false);
        mStartStopTextView = (TextView) mMainScreen.findViewById(R.id.button_start_stop);

        List<View> list = new ArrayList<>(2);
        list.add(mMainScreen);
        list.add(secondPage);

        // Settings and filtering share the second page, and only their visibility decides which
        // one is on screen.
        mSettingsView = secondPage.findViewById(R.id.settings_container);
        mFilteringView = secondPage.findViewById(R.id.filtering_container);

        SimplePagerAdapter adapter = new SimplePagerAdapter(list);
        mMainPager.setAdapter(adapter);

        initToolbar();
        initMainMenuButtons();
        initSettingsView();

        // updateFilteringMode, called from initSettingsView, has already built a list for the
        // stored mode; this builds it again with the same rule, blacklist for MODE_BLACKLIST and
        // whitelist for any other mode.
        if (HeadsUpPrefsResolver.getAppFilteringMode() == HeadsUpPrefsResolver.MODE_BLACKLIST) {
            initBlacklist();
        } else {
            initWhitelist();
        }

        // Registered before the purchase check, so bind status changes can enable or disable the
        // buy button.
        mInAppManager.setOnBillingServiceBindStatusListener(this);
        setupAds();
        // The literals are equal, so the purchase check always runs and the branch below is not
        // taken.
        if ("market".equals("market")) {
            checkInApp();
        } else if ("market".equals("xda")) {
            activateProMode();
            mMainScreen.findViewById(R.id.special_release_text).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts only to a purchase flow that returned RESULT_OK with a RESPONSE_CODE extra of 0; it
     * then queries purchases again, and that query drives the pro-mode or ads decision through
     * onPurchasesReceived.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PURCHASE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // -1 is used as the default, so a missing extra never matches RESPONSE_OK.
                int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
                if (responseCode == RESPONSE_OK) {
                    checkInApp();
                }
            }
        }
    }

    /**
     * The listener is set before each query, so the result always arrives in onPurchasesReceived
     * or onPurchasesError.
     */
    private void checkInApp() {
        mInAppManager.setPurchasesReceivedListener(this);
        mInAppManager.checkPurchase("headsup_pro_version");
    }

    /**
     * Undoes the locks that initSettingsView places on the pro-only settings and hides the ad
     * views and the buy prompt. It relies on views looked up by initSettingsView and setupAds, so
     * it must not run before them.
     */
    private void activateProMode() {
        mAdsView.setVisibility(View.GONE);
        mAdsContainer.setVisibility(View.GONE);

        // The notifications count seek bar and its label start disabled in initSettingsView; pro
        // mode is the only place they are enabled.
        mSettingsView.findViewById(R.id.preference_notifications_count).setEnabled(true);
        mNotificationsCountTextView.setEnabled(true);

        // The switch's checked state is set only here, from the stored value. If the state
        // changes, its listener runs, stores the same value again and enables the two time
        // buttons, and the explicit setEnabled calls below bring them in line with the stored
        // value in every case.
        boolean quietHoursEnabled = HeadsUpPrefsResolver.isQuietHoursEnabled();
        Switch enableQuietHours = (Switch) mSettingsView.findViewById(R.id.preference_enable_quiet_hours);
        enableQuietHours.setChecked(quietHoursEnabled);
        mSettingsView.findViewById(R.id.preference_enable_quiet_hours).setEnabled(true);
        mSettingsView.findViewById(R.id.preference_quiet_hour_start).setEnabled(quietHoursEnabled);
        mSettingsView.findViewById(R.id.preference_quiet_hour_end).setEnabled(quietHoursEnabled);

        mSettingsView.findViewById(R.id.unlock_tip_text_view).setVisibility(View.GONE);
        mSettingsView.findViewById(R.id.buy_pro_version_button).setVisibility(View.GONE);

        // The list button follows the stored service flag, while the switch that controls that
        // flag is always enabled in pro mode.
        mSettingsView.findViewById(R.id.preference_disable_heads_up_in_apps_open_list)
                .setEnabled(HeadsUpPrefsResolver.isNoHeadsUpServiceEnabled());
        mSettingsView.findViewById(R.id.preference_disable_heads_up_in_apps)
                .setEnabled(true);

    }

    /**
     * Every id in this array must exist in main_page, or findViewById returns null and
     * setOnClickListener throws.
     */
    private void initMainMenuButtons() {
        int[] ids = new int[]{
                R.id.button_start_stop,
                R.id.button_settings,
                R.id.button_whitelist,
                R.id.button_feedback
        };
        for (int id : ids) {
            View v = mMainScreen.findViewById(id);
            v.setOnClickListener(this);
        }
    }

    private void initToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
    }

    /**
     * Only looks the views up; nothing loads until activateAds is called after the purchase check.
     */
    private void setupAds() {
        mAdsView = (AdView) findViewById(R.id.ads_view);
        mAdsContainer = (FrameLayout) findViewById(R.id.ads_container);
    }

    /**
     * Called when the user is not pro or the purchase query fails; the request carries no extra
     * targeting.
     */
    public void activateAds() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        mAdsView.loadAd(adRequestBuilder.build());
    }

    /**
     * Refreshes the start/stop button label and icon from the live service state each time the
     * screen returns, since the user may have changed the listener setting elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        mAdsView.resume();

        boolean isServiceRegistered = mServiceStatusManager.isServiceRunning(ServiceStatusManager.ServiceType.NOTIFICATION_SERVICE);
        if (mStartStopTextView != null) {
            mStartStopTextView.setText(isServiceRegistered ? R.string.stop_service : R.string.start_service);

            mStartStopTextView.setCompoundDrawablesWithIntrinsicBounds(isServiceRegistered ? R.drawable.ic_stop
                    : R.drawable.ic_start, 0, 0, 0);
        }
        // Prompts only on the transition from not running (at the last pause or creation) to
        // running, so returning again with the service already on shows nothing.
        if (isServiceRegistered && !mWasHeadsUpServiceRunning) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Any message dialog already shown under the shared tag is dismissed first, so at most
            // one stays on screen.
            MessageDialogFragment messageDialogFragment = (MessageDialogFragment) fragmentManager
                    .findFragmentByTag(MessageDialogFragment.TAG);
            if (messageDialogFragment != null) {
                messageDialogFragment.dismiss();
            }
            messageDialogFragment = MessageDialogFragment.getInstance(getString(R.string.reboot_phone));
            // Not cancelable, so the reboot notice has to be acknowledged through the dialog
            // itself.
            messageDialogFragment.setCancelable(false);
            messageDialogFragment.show(getSupportFragmentManager(), MessageDialogFragment.TAG);
        }
    }

    /**
     * Releases the ad view and the billing manager. The Play services dialog loses its dismiss
     * listener before closing so that closing it here does not call finish again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdsView.destroy();
        mInAppManager.onDestroy();
        if (mGooglePlayServicesErrorDialog != null) {
            mGooglePlayServicesErrorDialog.setOnDismissListener(null);
            mGooglePlayServicesErrorDialog.dismiss();
        }
    }

    /**
     * Records the service state as the user leaves, so onResume can tell whether the user turned
     * the service on in the settings screen opened from here.
     */
    @Override
    public void onPause() {
        super.onPause();
        mAdsView.pause();
        mWasHeadsUpServiceRunning = mServiceStatusManager.isServiceRunning(ServiceStatusManager.ServiceType.NOTIFICATION_SERVICE);
    }

    /**
     * The menu is inflated once; visibility of its items is decided each time in
     * onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    /**
     * Runs whenever the menu is redrawn: it rebinds the search listener and shows search only on
     * page 1 with filtering visible, and the test post item only on page 1 with settings visible.
     * It also caches both items for onClick and goToMainMenu, which would throw if they ran before
     * the menu was first prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);

        mSearchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String change) {
                // Reads mFilteringAdapter on every keystroke, so after a mode switch replaces the
                // adapter, queries go to the new list.
                mFilteringAdapter.getFilter().filter(change);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String submitted) {
                // Returning false leaves submission to the SearchView's default handling;
                // filtering already happens on each change.
                return false;
            }
        });

        boolean searchItemVisible = false;

        if (mMainPager.getCurrentItem() == 1 && mFilteringView.getVisibility() == View.VISIBLE) {
            searchItemVisible = true;
        }

        mSearchMenuItem.setVisible(searchItemVisible);

        mPostTest = menu.findItem(R.id.action_post_test);
        boolean postTestVisible = false;

        if (mMainPager.getCurrentItem() == 1 && mSettingsView.getVisibility() == View.VISIBLE) {
            postTestVisible = true;
        }

        mPostTest.setVisible(postTestVisible);

        return true;
    }

    /**
     * Saves which of the three screens is showing, worked out from the pager item and container
     * visibility, plus the last opened time picker. On page 1 with neither container visible it
     * stays SCREEN_MENU.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int currentScreen = SCREEN_MENU;
        if (mMainPager.getCurrentItem() == 0) {
            currentScreen = SCREEN_MENU;
        } else {
            if (mSettingsView.getVisibility() == View.VISIBLE) {
                currentScreen = SCREEN_SETTINGS;
            } else if (mFilteringView.getVisibility() == View.VISIBLE) {
                currentScreen = SCREEN_FILTERING;
            }
        }
        outState.putInt("currentScreen", currentScreen);
        outState.putInt("currentTimePicker", mCurrentTimePicker);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int currentScreen = savedInstanceState.getInt("currentScreen", SCREEN_MENU);

        switch (currentScreen) {
            case SCREEN_MENU:
                mMainPager.setCurrentItem(0, false);
                mToolbar.setTitle(R.string.app_name);
                mToolbar.setNavigationIcon(null);
                mSettingsView.setVisibility(View.INVISIBLE);
                mFilteringView.setVisibility(View.INVISIBLE);
                break;
            case SCREEN_SETTINGS:
                mMainPager.setCurrentItem(1, false);
                mToolbar.setTitle(R.string.settings);
                mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                mSettingsView.setVisibility(View.VISIBLE);
                mFilteringView.setVisibility(View.INVISIBLE);
                break;
            case SCREEN_FILTERING:
                mMainPager.setCurrentItem(1, false);
                // mFilteringModeText was already set by updateFilteringMode during onCreate, so
                // the restored title matches the stored mode.
                mToolbar.setTitle(mFilteringModeText);
                mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                mSettingsView.setVisibility(View.INVISIBLE);
                mFilteringView.setVisibility(View.VISIBLE);
                break;
        }
        // The key is always written by onSaveInstanceState, so the default of 0 is not reached in
        // practice.
        mCurrentTimePicker = savedInstanceState.getInt("currentTimePicker");
        // A picker dialog restored by the fragment manager comes back without a listener bound to
        // this activity instance, so one matching the saved picker kind is attached here; -1
        // matches neither case and leaves it unset.
        TimePickerDialogFragment fragment = (TimePickerDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(TimePickerDialogFragment.TAG);
        if (fragment != null) {
            switch (mCurrentTimePicker) {
                case TIME_PICKER_START:
                    fragment.setOnTimeSetListener(new OnStartQuietHoursTimeSetListener());
                    break;
                case TIME_PICKER_END:
                    fragment.setOnTimeSetListener(new OnEndQuietHoursTimeSetListener());
                    break;
            }
        }
    }

    /**
     * Back on page 1 returns to the menu instead of leaving the activity; only on page 0 does the
     * default behavior run.
     */
    @Override
    public void onBackPressed() {
        if (mMainPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            goToMainMenu();
        }
    }

    /**
     * Clears the back icon, title and the page-specific menu items in one step; mPostTest and
     * mSearchMenuItem must already be cached by onPrepareOptionsMenu.
     */
    private void goToMainMenu() {
        mToolbar.setNavigationIcon(null);
        mToolbar.setTitle(R.string.app_name);
        mMainPager.setCurrentItem(0);

        mPostTest.setVisible(false);
        mSearchMenuItem.setVisible(false);
    }

    /**
     * Handles clicks on the six views registered with this listener, dispatched by id in a fixed
     * order. The final branch is reached only by the settings button and, when filtering is not
     * MODE_IGNORE, the filtering button.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buy_pro_version_button) {
            PendingIntent purchaseIntent = mInAppManager.getPurchaseIntent("headsup_pro_version");
            // A null intent and a failed send both end in the same failure message, using the
            // replace-by-tag pattern.
            if (purchaseIntent != null) {
                try {
                    startIntentSenderForResult(purchaseIntent.getIntentSender(), PURCHASE_REQUEST_CODE,
                            new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    MessageDialogFragment messageDialogFragment = (MessageDialogFragment) fragmentManager
                            .findFragmentByTag(MessageDialogFragment.TAG);
                    if (messageDialogFragment != null) {
                        messageDialogFragment.dismiss();
                    }
                    messageDialogFragment = MessageDialogFragment.getInstance(getString(R.string.failed_to_initiate_purchase));
                    messageDialogFragment.show(getSupportFragmentManager(), MessageDialogFragment.TAG);
                }
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                MessageDialogFragment messageDialogFragment = (MessageDialogFragment) fragmentManager
                        .findFragmentByTag(MessageDialogFragment.TAG);
                if (messageDialogFragment != null) {
                    messageDialogFragment.dismiss();
                }
                messageDialogFragment = MessageDialogFragment.getInstance(getString(R.string.failed_to_initiate_purchase));
                messageDialogFragment.show(getSupportFragmentManager(), MessageDialogFragment.TAG);
            }
        } else if (v.getId() == R.id.preference_disable_heads_up_in_apps_open_list) {
            // Usage access is treated as granted below Lollipop; from Lollipop on, the app-op
            // check decides.
            boolean isUsageStatsPermitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                    AppOpsHelper.isGetUsageStatsActive(this);
            if (isUsageStatsPermitted) {
                NoHeadsUpAppsDialogFragment fragment = (NoHeadsUpAppsDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag(NoHeadsUpAppsDialogFragment.TAG);
                // An existing dialog with this tag is reused, otherwise a new one is created,
                // before being shown.
                if (fragment == null) {
                    fragment = new NoHeadsUpAppsDialogFragment();
                }
                fragment.show(getSupportFragmentManager(), NoHeadsUpAppsDialogFragment.TAG);
            } else {
                try {
                    // Sends the user to the usage access screen with a toast explaining why; a
                    // device without that screen gets the same hint in a message dialog instead.
                    Intent usageStatsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivity(usageStatsIntent);
                    Toast.makeText(this, R.string.give_access_to_usage_stats, Toast.LENGTH_LONG).show();
                } catch (ActivityNotFoundException e) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    MessageDialogFragment messageDialogFragment = (MessageDialogFragment) fragmentManager
                            .findFragmentByTag(MessageDialogFragment.TAG);
                    if (messageDialogFragment != null) {
                        messageDialogFragment.dismiss();
                    }
                    messageDialogFragment =
                            MessageDialogFragment.getInstance(getString(R.string.give_access_to_usage_stats));
                    messageDialogFragment.show(getSupportFragmentManager(), MessageDialogFragment.TAG);
                }
            }
        } else if (v.getId() == R.id.button_whitelist
                && HeadsUpPrefsResolver.getAppFilteringMode() == HeadsUpPrefsResolver.MODE_IGNORE) {
            // do nothing, filtering is disabled and the button is hidden
        }  else if (v.getId() == R.id.button_start_stop) {
            // Always opens the notification listener settings; the service is turned on or off
            // there, not by this app.
            String intentAction = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
            Intent intent = new Intent(intentAction);
            startActivity(intent);
            // Checked right after launching settings, so the toast reflects the state before the
            // user acts there.
            boolean isServiceRegistered = mServiceStatusManager.isServiceRunning(ServiceStatusManager.ServiceType.NOTIFICATION_SERVICE);
            if (!isServiceRegistered) {
                Toast.makeText(getApplicationContext(), R.string.enable_service, Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.button_feedback) {
            try {
                // Version name and build code of this package go into the mail subject so each
                // report identifies the app build.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int versionCode = pInfo.versionCode;
                String versionName = pInfo.versionName;
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "feedback@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Heads Up! v" + versionName + " " + "[build " + versionCode + "]");
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_template));
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.feedback)));
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Something went really wrong - our own package is missing");
                finish();
            }
        } else {
            // Both remaining buttons lead to page 1 with a back icon; the switch only picks which
            // container is visible and which menu item appears.
            mMainPager.setCurrentItem(1);
            mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            switch (v.getId()) {
                case R.id.button_settings:
                    mSettingsView.setVisibility(View.VISIBLE);
                    mFilteringView.setVisibility(View.INVISIBLE);
                    mToolbar.setTitle(R.string.settings);

                    mPostTest.setVisible(true);
                    break;
                case R.id.button_whitelist:
                    mSettingsView.setVisibility(View.INVISIBLE);
                    mFilteringView.setVisibility(View.VISIBLE);
                    mToolbar.setTitle(mFilteringModeText);
                    mSearchMenuItem.setVisible(true);
                    break;
            }
        }
    }

    /**
     * Re-reads both stored quiet-hours times and writes them to the two buttons in the current
     * 12/24-hour format; it runs after either picker saves a new time.
     */
    private void updateTimeButtons() {
        SimpleTime quietHoursStartTime = HeadsUpPrefsResolver.getStartQuietHoursTime();
        SimpleTime quietHoursEndTime = HeadsUpPrefsResolver.getEndQuietHoursTime();
        boolean is24Hours = DateFormat.is24HourFormat(this);

        Button startQuietHours = (Button) mSettingsView.findViewById(R.id.preference_quiet_hour_start);
        Button endQuietHours = (Button) mSettingsView.findViewById(R.id.preference_quiet_hour_end);
        startQuietHours.setText(quietHoursStartTime.asFormattedString(is24Hours));
        endQuietHours.setText(quietHoursEndTime.asFormattedString(is24Hours));
    }

    /**
     * Wires every settings control: each control first shows the stored value, then saves user
     * changes. Pro-only controls (quiet hours, notifications count, app blacklist switch and list
     * button) start disabled until activateProMode runs.
     */
    private void initSettingsView() {
        // auto dismiss time preference
        final Button decreaseAutoDismissTime = (Button) mSettingsView.findViewById(R.id.auto_dismiss_time_decrease);
        final Button increaseAutoDismissTime = (Button) mSettingsView.findViewById(R.id.auto_dismiss_time_increase);
        final TextView autoDismissTime = (TextView) mSettingsView.findViewById(R.id.auto_dismiss_time);
        // One listener serves both buttons and works out which was pressed from the view id.
        View.OnClickListener autoDismissButtonsListener = new View.OnClickListener() {
            // Bounds in milliseconds for auto-dismiss, moved in 1000 ms steps: from 5000 a
            // decrease stays at 5000, and from 29000 an increase gives 30000, shown as 30 seconds.
            private static final long MIN_TIME = 5000;
            private static final long MAX_TIME = 30000;

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Starts from the stored value, not the label, so the label and the stored value
                // cannot drift apart.
                long oldTime = HeadsUpPrefsResolver.getAutoDismissTime();
                switch (id) {
                    case R.id.auto_dismiss_time_decrease:
                        if (oldTime > MIN_TIME) {
                            oldTime -= 1000L;
                        }
                        break;
                    case R.id.auto_dismiss_time_increase:
                        if (oldTime < MAX_TIME) {
                            oldTime += 1000L;
                        }
                        break;
                }
                // Saved even when the bound blocked the change, which rewrites the same value.
                HeadsUpPrefsEditor.saveAutoDismissTime(oldTime);
                // Whole seconds by integer division: 12000 ms shows as 12.
                long autoDismissSeconds = oldTime / DateUtils.SECOND_IN_MILLIS;
                autoDismissTime.setText(String.format(getString(R.string.seconds), autoDismissSeconds));
            }
        };
        decreaseAutoDismissTime.setOnClickListener(autoDismissButtonsListener);
        increaseAutoDismissTime.setOnClickListener(autoDismissButtonsListener);

        long autoDismissSeconds = HeadsUpPrefsResolver.getAutoDismissTime() / DateUtils.SECOND_IN_MILLIS;
        autoDismissTime.setText(String.format(getString(R.string.seconds), autoDismissSeconds));

        // The switch sets the enabled state of both step buttons and the seconds label from its
        // checked state, at startup and on every toggle.
        Switch enableAutoDismiss = (Switch) mSettingsView.findViewById(R.id.preference_auto_dismiss_enabled);
        boolean autoDismissEnabled = HeadsUpPrefsResolver.isAutoDismissEnabled();
        enableAutoDismiss.setChecked(autoDismissEnabled);
        decreaseAutoDismissTime.setEnabled(autoDismissEnabled);
        increaseAutoDismissTime.setEnabled(autoDismissEnabled);
        autoDismissTime.setEnabled(autoDismissEnabled);
        // The listener is attached after setChecked, so the initial state does not write back to
        // preferences.
        enableAutoDismiss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                HeadsUpPrefsEditor.saveEnableAutoDismiss(isChecked);
                decreaseAutoDismissTime.setEnabled(isChecked);
                increaseAutoDismissTime.setEnabled(isChecked);
                autoDismissTime.setEnabled(isChecked);
            }
        });


        // quiet hours
        SimpleTime quietHoursStartTime = HeadsUpPrefsResolver.getStartQuietHoursTime();
        SimpleTime quietHoursEndTime = HeadsUpPrefsResolver.getEndQuietHoursTime();
        boolean is24Hours = DateFormat.is24HourFormat(this);

        final Button startQuietHours = (Button) mSettingsView.findViewById(R.id.preference_quiet_hour_start);
        final Button endQuietHours = (Button) mSettingsView.findViewById(R.id.preference_quiet_hour_end);
        startQuietHours.setText(quietHoursStartTime.asFormattedString(is24Hours));
        endQuietHours.setText(quietHoursEndTime.asFormattedString(is24Hours));
        // Quiet-hours controls start locked; activateProMode enables the switch and enables the
        // time buttons according to the stored quiet-hours setting.
        startQuietHours.setEnabled(false);
        endQuietHours.setEnabled(false);

        Switch enableQuietHours = (Switch) mSettingsView.findViewById(R.id.preference_enable_quiet_hours);
        enableQuietHours.setEnabled(false);
        // Toggling enables or disables both time buttons and stores the new setting.
        enableQuietHours.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                startQuietHours.setEnabled(isChecked);
                endQuietHours.setEnabled(isChecked);
                HeadsUpPrefsEditor.saveQuietHoursEnabled(isChecked);
            }
        });

        // Each button opens the shared picker dialog; the subclass picks which stored time it
        // shows and which listener saves the result.
        startQuietHours.setOnClickListener(new StartTimePickerButtonClickListener());
        endQuietHours.setOnClickListener(new EndTimePickerButtonClickListener());


        // pro version
        Button buyButton = (Button) mSettingsView.findViewById(R.id.buy_pro_version_button);
        // This activity's onClick handles the buy button; its enabled state follows the billing
        // bind status.
        buyButton.setOnClickListener(this);
        TextView unlockTip = (TextView) mSettingsView.findViewById(R.id.unlock_tip_text_view);
        unlockTip.setText(getText(R.string.unlock_tip));


        // dismiss direction
        TextView dismissTip = (TextView) mSettingsView.findViewById(R.id.preference_dismiss_direction_text);
        dismissTip.setText(getText(R.string.preference_dismiss_direction_text));
        RadioButton dismissDirectionLeft = (RadioButton) mSettingsView.findViewById(R.id.preference_dismiss_direction_left);
        RadioButton dismissDirectionRight = (RadioButton) mSettingsView.findViewById(R.id.preference_dismiss_direction_right);
        // Shows the stored dismiss direction; any other value leaves both radio buttons unchecked.
        switch (HeadsUpPrefsResolver.getDismissDirection()) {
            case HeadsUpPrefsResolver.DIRECTION_LEFT:
                dismissDirectionLeft.setChecked(true);
                break;
            case HeadsUpPrefsResolver.DIRECTION_RIGHT:
                dismissDirectionRight.setChecked(true);
                break;
        }
        // Saves on click, not on check change, so setting the initial state above does not write
        // preferences.
        View.OnClickListener dismissDirectionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.preference_dismiss_direction_left:
                        HeadsUpPrefsEditor.saveDismissDirection(HeadsUpPrefsResolver.DIRECTION_LEFT);
                        break;
                    case R.id.preference_dismiss_direction_right:
                        HeadsUpPrefsEditor.saveDismissDirection(HeadsUpPrefsResolver.DIRECTION_RIGHT);
                        break;
                }
            }
        };
        dismissDirectionLeft.setOnClickListener(dismissDirectionListener);
        dismissDirectionRight.setOnClickListener(dismissDirectionListener);

        // no heads up in apps service
        final Button openNoHeadsUpAppsListButton =
                (Button) mSettingsView.findViewById(R.id.preference_disable_heads_up_in_apps_open_list);
        // Starts disabled; the app blacklist switch and activateProMode enable it later.
        openNoHeadsUpAppsListButton.setOnClickListener(this);
        openNoHeadsUpAppsListButton.setEnabled(false);

        // check boxes with CONFIG
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                // One listener for five checkable preferences, dispatched by view id; the lock
                // screen case also refreshes the filtering list adapter, since list rows depend on
                // that setting.
                switch (v.getId()) {
                    // SHOW ON LOCKSCREEN
                    case R.id.preference_show_on_lockscreen:
                        HeadsUpPrefsEditor.saveLockscreenHeadsUpEnabled(checked);
                        // The list may not have an adapter yet during initial wiring, hence the
                        // null check.
                        ListView filteringList = (ListView) mFilteringView.findViewById(R.id.filtering_list);
                        BaseAppListAdapter adapter = (BaseAppListAdapter) filteringList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    // EXPAND
                    case R.id.preference_do_not_expand_automatically:
                        HeadsUpPrefsEditor.saveShouldUseSmallView(checked);
                        break;
                    // DOUBLE TAP
                    case R.id.preference_open_on_double_tap:
                        HeadsUpPrefsEditor.saveShouldOpenOnDoubleTap(checked);
                        break;
                    // ONGOING NOTIFICATION
                    case R.id.preference_ignore_ongoing_notifications:
                        // The checkbox reads as ignore ongoing, so the stored show-ongoing value
                        // is its negation; checked stores false.
                        HeadsUpPrefsEditor.saveShouldShowOngoing(!checked);
                        break;
                    // APP BLACKLIST
                    case R.id.preference_disable_heads_up_in_apps:
                        HeadsUpPrefsEditor.saveNoHeadsUpServiceEnabled(checked);
                        openNoHeadsUpAppsListButton.setEnabled(checked);
                        break;
                }
            }
        };
        // The switch is wired with its stored value but disabled until activateProMode.
        Switch enableAppBlacklistService =
                (Switch) mSettingsView.findViewById(R.id.preference_disable_heads_up_in_apps);
        enableAppBlacklistService.setText(getText(R.string.preference_disable_heads_up_in_apps));
        enableAppBlacklistService.setChecked(HeadsUpPrefsResolver.isNoHeadsUpServiceEnabled());
        enableAppBlacklistService.setOnCheckedChangeListener(checkedChangeListener);
        enableAppBlacklistService.setEnabled(false);

        CheckBox doubleTap = (CheckBox) mSettingsView.findViewById(R.id.preference_open_on_double_tap);
        // On the checkboxes below the listener is attached before setChecked, so a stored value
        // that differs from the layout default is written back once through HeadsUpPrefsEditor.
        doubleTap.setOnCheckedChangeListener(checkedChangeListener);
        doubleTap.setChecked(HeadsUpPrefsResolver.shouldOpenOnDoubleTap());
        doubleTap.setText(getText(R.string.preference_open_on_double_tap));
        CheckBox ongoingNotifications
                = (CheckBox) mSettingsView.findViewById(R.id.preference_ignore_ongoing_notifications);
        ongoingNotifications.setOnCheckedChangeListener(checkedChangeListener);
        // Negated for the same reason as in the listener: checked means ongoing notifications are
        // not shown.
        ongoingNotifications.setChecked(!HeadsUpPrefsResolver.shouldShowOngoing());
        ongoingNotifications.setText(getText(R.string.preference_ignore_ongoing_notifications));
        CheckBox lockscreenMaster = (CheckBox) mSettingsView.findViewById(R.id.preference_show_on_lockscreen);
        lockscreenMaster.setOnCheckedChangeListener(checkedChangeListener);
        lockscreenMaster.setChecked(HeadsUpPrefsResolver.isLockscreenHeadsUpEnabled());
        lockscreenMaster.setText(getText(R.string.preference_show_on_lockscreen));
        CheckBox doNotExpand = (CheckBox) mSettingsView.findViewById(R.id.preference_do_not_expand_automatically);
        doNotExpand.setOnCheckedChangeListener(checkedChangeListener);
        doNotExpand.setChecked(HeadsUpPrefsResolver.shouldUseSmallView());
        doNotExpand.setText(getText(R.string.preference_do_not_expand_automatically));

        // Y OFFSET preference
        SeekBar offset = (SeekBar) mSettingsView.findViewById(R.id.preference_y_offset);
        // Labels for the ends of the offset range are loaded once here and reused by
        // updateOffsetText.
        mOffsetTextView = (TextView) mSettingsView.findViewById(R.id.offset_text_view);
        mOffsetText = getText(R.string.preference_y_offset);
        mOffsetTextBuilder = new SpannableStringBuilder();
        mAtTopText = getString(R.string.top);
        mAtBottomText = getString(R.string.bottom);
        int offsetValue = HeadsUpPrefsResolver.getOffset();
        offset.setProgress(offsetValue);
        updateOffsetText(offsetValue);
        // The label updates live while dragging, but the value is saved only once, when the drag
        // ends.
        offset.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateOffsetText(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                HeadsUpPrefsEditor.saveOffset(seekBar.getProgress());
            }
        });

        // DEFAULT OPACITY preference
        SeekBar opacity = (SeekBar) mSettingsView.findViewById(R.id.preference_default_opacity);
        // Same live-label, save-on-release pattern as the offset bar, with the value shown as a
        // percentage.
        mOpacityTextView = (TextView) mSettingsView.findViewById(R.id.opacity_text_view);
        mDefaultOpacityText = getText(R.string.preference_default_opacity);
        mDefaultOpacityTextBuilder = new SpannableStringBuilder();
        int defaultOpacity = HeadsUpPrefsResolver.getDefaultAlpha();
        opacity.setProgress(defaultOpacity);
        updateOpacityText(defaultOpacity);
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateOpacityText(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                HeadsUpPrefsEditor.saveDefaultAlpha(seekBar.getProgress());
            }
        });

        // NOTIFICATIONS COUNT
        SeekBar notificationsCount = (SeekBar) mSettingsView.findViewById(R.id.preference_notifications_count);
        // The seek bar is zero-based while the count starts at 1, so progress equals count minus
        // one: a stored count of 3 sets progress 2, and progress 0 shows and saves 1.
        mNotificationsCountTextView = (TextView) mSettingsView.findViewById(R.id.notifications_count_text_view);
        mNotificationsCountText = getText(R.string.preference_notifications_count);
        mNotificationsCountTextBuilder = new SpannableStringBuilder();
        int notificationsCountNumber = HeadsUpPrefsResolver.getMaxNotifications();
        notificationsCount.setProgress(notificationsCountNumber - 1);
        updateNotificationsCountText(notificationsCountNumber);
        // Locked by default; activateProMode enables the bar and its label for pro users.
        notificationsCount.setEnabled(false);
        mNotificationsCountTextView.setEnabled(false);
        notificationsCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateNotificationsCountText(progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                HeadsUpPrefsEditor.saveMaxNotifications(seekBar.getProgress() + 1);
            }
        });

        // FILTERING MODE
        TextView filteringModeTextView = (TextView) mSettingsView.findViewById(R.id.preference_filter_mode_text);
        // The filtering mode radio buttons save on click and then refresh everything that depends
        // on the mode.
        filteringModeTextView.setText(getText(R.string.preference_filter_mode));

        RadioButton ignoreRadioButton = (RadioButton) mSettingsView.findViewById(R.id.preference_filter_mode_ignore);
        RadioButton whitelistRadioButton = (RadioButton) mSettingsView.findViewById(R.id.preference_filter_mode_whitelist);
        RadioButton blacklistRadioButton = (RadioButton) mSettingsView.findViewById(R.id.preference_filter_mode_blacklist);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click from an unexpected id falls back to the ignore mode.
                int mode = HeadsUpPrefsResolver.MODE_IGNORE;
                switch (v.getId()) {
                    case R.id.preference_filter_mode_ignore:
                        mode = HeadsUpPrefsResolver.MODE_IGNORE;
                        break;
                    case R.id.preference_filter_mode_whitelist:
                        mode = HeadsUpPrefsResolver.MODE_WHITELIST;
                        break;
                    case R.id.preference_filter_mode_blacklist:
                        mode = HeadsUpPrefsResolver.MODE_BLACKLIST;
                        break;
                }
                HeadsUpPrefsEditor.saveAppFilteringMode(mode);
                updateFilteringMode();
            }
        };

        // Sets the initial radio check, main menu button and list before the click listeners are
        // attached; setChecked does not fire a click, so nothing is saved here.
        updateFilteringMode();

        ignoreRadioButton.setOnClickListener(clickListener);
        whitelistRadioButton.setOnClickListener(clickListener);
        blacklistRadioButton.setOnClickListener(clickListener);
    }

    /**
     * This brings the radio buttons, the main menu filtering button, the toolbar title text and
     * the list adapter in line with the stored mode. Any other mode leaves mFilteringModeText
     * null.
     */
    private void updateFilteringMode() {
        // Reads the mode back from preferences instead of taking it as a parameter, so it always
        // reflects what was just saved.
        CharSequence filteringModeText = null;
        int mode = HeadsUpPrefsResolver.getAppFilteringMode();
        RadioButton ignoreRadioButton = (RadioButton) mSettingsView.findViewById(R.id.preference_filter_mode_ignore);
        RadioButton whitelistRadioButton = (RadioButton) mSettingsView.findViewById(R.id.preference_filter_mode_whitelist);
        RadioButton blacklistRadioButton = (RadioButton) mSettingsView.findViewById(R.id.preference_filter_mode_blacklist);
        // The main menu's filtering button is both shown and hidden by this method: it is hidden
        // in MODE_IGNORE, which also makes its click a no-op in onClick.
        TextView filteringModeTextView = (TextView) mMainScreen.findViewById(R.id.button_whitelist);
        switch (mode) {
            case HeadsUpPrefsResolver.MODE_BLACKLIST:
                if (filteringModeTextView != null) {
                    filteringModeTextView.setVisibility(View.VISIBLE);
                    filteringModeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_black_list, 0, 0, 0);
                }
                filteringModeText = getText(R.string.preference_filter_mode_blacklist);
                blacklistRadioButton.setChecked(true);
                // Rebuilding the list replaces mFilteringAdapter, so search and the lock screen
                // refresh act on the new adapter.
                initBlacklist();
                break;
            case HeadsUpPrefsResolver.MODE_WHITELIST:
                if (filteringModeTextView != null) {
                    filteringModeTextView.setVisibility(View.VISIBLE);
                    filteringModeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_white_list, 0, 0, 0);
                }
                filteringModeText = getText(R.string.preference_filter_mode_whitelist);
                whitelistRadioButton.setChecked(true);
                initWhitelist();
                break;
            case HeadsUpPrefsResolver.MODE_IGNORE:
                if (filteringModeTextView != null) {
                    filteringModeTextView.setVisibility(View.GONE);
                    filteringModeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                filteringModeText = getText(R.string.app_filtering_disabled);
                ignoreRadioButton.setChecked(true);
                // With filtering disabled the list is still built, using the whitelist adapter.
                initWhitelist();
                break;
        }
        // Updating the field here makes later title changes in onClick and onRestoreInstanceState
        // show the new mode.
        mFilteringModeText = filteringModeText;
        if (filteringModeTextView != null) {
            filteringModeTextView.setText(mFilteringModeText);
        }
    }

    /**
     * Clears and refills the shared builder, so repeated calls do not grow the text: 80 shows the
     * label followed by 80%.
     */
    private void updateOpacityText(int opacity) {
        mDefaultOpacityTextBuilder.clear();
        mDefaultOpacityTextBuilder.append(mDefaultOpacityText).append(" ")
                .append(String.valueOf(opacity)).append("%");
        mOpacityTextView.setText(mDefaultOpacityTextBuilder);
    }

    /**
     * Receives the one-based count, not the seek bar progress; callers add 1.
     */
    private void updateNotificationsCountText(int count) {
        mNotificationsCountTextBuilder.clear();
        mNotificationsCountTextBuilder.append(mNotificationsCountText).append(" ")
                .append(String.valueOf(count));
        mNotificationsCountTextView.setText(mNotificationsCountTextBuilder);
    }

    /**
     * Endpoints get words instead of numbers: 0 shows the bottom label, 100 the top label, and 40
     * shows 40%.
     */
    private void updateOffsetText(int offset) {
        mOffsetTextBuilder.clear();
        if (offset == 0) {
            mOffsetTextBuilder.append(mOffsetText).append(" ").append(mAtBottomText);
        } else if (offset == 100) {
            mOffsetTextBuilder.append(mOffsetText).append(" ").append(mAtTopText);
        } else {
            mOffsetTextBuilder.append(mOffsetText).append(" ")
                    .append(String.valueOf(offset)).append("%");
        }
        mOffsetTextView.setText(mOffsetTextBuilder);
    }

    /**
     * Lists every installed package whose application is enabled, labeled with its app name and
     * sorted with AppRecordComparator, then installs a new WhitelistAdapter in the shared list
     * view.
     */
    private void initWhitelist() {
        final ListView whitelistView = (ListView) mFilteringView.findViewById(R.id.filtering_list);
        whitelistView.setFastScrollEnabled(true);

        List<AppRecord> whitelist = new ArrayList<>();

        PackageManager pm = getPackageManager();
        // Flags of 0 request basic package info only.
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo info : packages) {
            try {
                // A package removed between listing and lookup throws NameNotFoundException; it is
                // logged and left out while the loop continues.
                if (pm.getApplicationInfo(info.packageName, 0).enabled) {
                    String title = info.applicationInfo.loadLabel(pm).toString();
                    AppRecord appRecord = new AppRecord(info.packageName, title);
                    whitelist.add(appRecord);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Missing package, let's proceed");
            }
        }
        Collections.sort(whitelist, new AppRecordComparator());
        // Replaces the shared adapter field, so an active search query is not re-applied to the
        // new list.
        mFilteringAdapter = new WhitelistAdapter(this, whitelist);
        whitelistView.setAdapter(mFilteringAdapter);
        mFilteringAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the same enabled-app list as initWhitelist, but binds it with a BlacklistAdapter.
     */
    private void initBlacklist() {
        final ListView blacklistView = (ListView) mFilteringView.findViewById(R.id.filtering_list);
        blacklistView.setFastScrollEnabled(true);

        List<AppRecord> blacklist = new ArrayList<>();

        PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo info : packages) {
            try {
                if (pm.getApplicationInfo(info.packageName, 0).enabled) {
                    String title = info.applicationInfo.loadLabel(pm).toString();
                    AppRecord appRecord = new AppRecord(info.packageName, title);
                    blacklist.add(appRecord);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Missing package, let's proceed");
            }
        }
        Collections.sort(blacklist, new AppRecordComparator());
        mFilteringAdapter = new BlacklistAdapter(this, blacklist);
        blacklistView.setAdapter(mFilteringAdapter);
        mFilteringAdapter.notifyDataSetChanged();
    }

    /**
     * Home acts like back; the test item posts a sample notification; other items go to the
     * default handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // post a test item
        } else if (item.getItemId() == R.id.action_post_test) {
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setSmallIcon(R.drawable.ic_action_bar);
            // nextInt(100) gives 0 to 99, so ids run from 576 to 675; posting again with a
            // repeated id replaces the earlier notification.
            int id = new Random().nextInt(100) + TEST_ID;
            builder.setContentTitle("Heads Up!");
            builder.setContentText("Hello! " + id);
            // The notification is posted through the system service, so it reaches the service as
            // if it came from any other app.
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(id, builder.build());
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Exactly one of pro mode or ads results from each purchase query.
     */
    @Override
    public void onPurchasesReceived(Bundle purchases) {
        InAppResponseHelper responseHelper = new InAppResponseHelper();
        boolean purchased = responseHelper.isProVersionPurchased(purchases);
        if (purchased) {
            activateProMode();
        } else {
            activateAds();
        }
    }

    /**
     * Ads are shown when the purchase state cannot be read.
     */
    @Override
    public void onPurchasesError() {
        activateAds();
    }

    @Override
    public void onBillingServiceBindStatusChanged(int bindStatus) {
        // 2 means the billing service is bound
        boolean isBound = bindStatus == 2;
        // The buy button works only while the billing service is bound, since the purchase intent
        // comes from it.
        Button buyButton = (Button) mSettingsView.findViewById(R.id.buy_pro_version_button);
        buyButton.setEnabled(isBound);
    }

    /**
     * Shared click handling for the two quiet-hours buttons: it reuses a picker dialog found by
     * tag or creates one, loads it with the stored time and current 24-hour setting, attaches the
     * subclass's listener and records which picker is open before showing it.
     */
    protected abstract class AbsTimePickerButtonClickListener implements View.OnClickListener {
        private final FragmentManager mFragmentManager;

        /**
         * Captured on construction, which happens in initSettingsView during onCreate.
         */
        protected AbsTimePickerButtonClickListener() {
            mFragmentManager = getSupportFragmentManager();
        }

        @Override
        public void onClick(View v) {
            TimePickerDialogFragment fragment = (TimePickerDialogFragment) mFragmentManager
                    .findFragmentByTag(TimePickerDialogFragment.TAG);
            SimpleTime time = getSimpleTime();
            int hour = time.getHour();
            int minute = time.getMinute();
            boolean is24Hours = DateFormat.is24HourFormat(getApplicationContext());
            // A reused dialog keeps its old values, so hour, minute, format and listener are set
            // again below in both cases.
            if (fragment == null) {
                fragment = TimePickerDialogFragment.newInstance(hour, minute, is24Hours);
            }
            fragment.setHour(hour);
            fragment.setMinute(minute);
            fragment.setIs24Hours(is24Hours);
            fragment.setOnTimeSetListener(onCreateTimeSetListener());
            // Recorded before showing, so a recreation while the dialog is open can reattach the
            // right listener.
            setCurrentPicker();
            fragment.show(mFragmentManager, TimePickerDialogFragment.TAG);
        }

        /**
         * Subclasses supply the picker kind, the stored time to show, and the listener that saves
         * the chosen time.
         */
        protected abstract void setCurrentPicker();
        protected abstract SimpleTime getSimpleTime();
        protected abstract TimePickerDialog.OnTimeSetListener onCreateTimeSetListener();
    }

    /**
     * Opens the picker for the start of quiet hours.
     */
    protected class StartTimePickerButtonClickListener extends AbsTimePickerButtonClickListener {
        @Override
        protected void setCurrentPicker() {
            mCurrentTimePicker = TIME_PICKER_START;
        }

        @Override
        protected SimpleTime getSimpleTime() {
            return HeadsUpPrefsResolver.getStartQuietHoursTime();
        }

        @Override
        protected TimePickerDialog.OnTimeSetListener onCreateTimeSetListener() {
            return new OnStartQuietHoursTimeSetListener();
        }
    }

    /**
     * Opens the picker for the end of quiet hours.
     */
    protected class EndTimePickerButtonClickListener extends AbsTimePickerButtonClickListener {
        @Override
        protected void setCurrentPicker() {
            mCurrentTimePicker = TIME_PICKER_END;
        }

        @Override
        protected SimpleTime getSimpleTime() {
            return HeadsUpPrefsResolver.getEndQuietHoursTime();
        }

        @Override
        protected TimePickerDialog.OnTimeSetListener onCreateTimeSetListener() {
            return new OnEndQuietHoursTimeSetListener();
        }
    }

    /**
     * Saves the picked start time and refreshes both time buttons.
     */
    protected class OnStartQuietHoursTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            HeadsUpPrefsEditor.saveStartQuietHoursTime(new SimpleTime(hourOfDay, minute));
            updateTimeButtons();
        }
    }

    /**
     * Saves the picked end time and refreshes both time buttons.
     */
    protected class OnEndQuietHoursTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            HeadsUpPrefsEditor.saveEndQuietHoursTime(new SimpleTime(hourOfDay, minute));
            updateTimeButtons();
        }
    }


}
