/*
 * Hosts the main screen: a navigation drawer of lock settings, plus a two-page pager with the app
 * list at index 0 and the profile list at index 1, tabs and a floating action button. onCreate
 * wires the drawer rows to private click handlers, restores switch states from AppPreferences and
 * builds the pager and billing listener. It then either asks for a security email, explaining and
 * requesting account and contact permissions first when they are missing, or offers device-admin
 * activation once. Handlers that open another screen first call clearAppListSelection and often
 * record a package through AppUtils.saveLastLoadPackage. Results return through onActivityResult,
 * keyed by request codes 15 to 19, and a configuration change reloads the app list and restarts
 * the activity through appListLoadedReceiver.
 */
package com.renberen.applock.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.renberen.applock.R;
import com.renberen.applock.fragment.AppList;
import com.renberen.applock.fragment.ProfileList;
import com.renberen.applock.receiver.AppLockDeviceAdminReceiver;
import com.renberen.applock.service.LoadAppListService;
import com.renberen.applock.service.LockService;
import com.renberen.applock.widget.MyViewPager;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import adapter.MainPagerAdapter;

import billing.PurchaseVerifier;

import app.config.AppHelper;

import util.AppPreferences;
import util.AppUtils;
import helper.DarkModeHelper;

import permission.PermissionCallback;
import permission.PermissionHelper;

import promo.AdLoader;

import rate.RateChecker;

import model.MoreApp;

public class MainActivity extends FingerprintActivity {

    public DevicePolicyManager devicePolicyManager;
    public ComponentName adminComponent;
    /**
     * Non-null only after checkRatePrompt gets past its early return; isRatePromptVisible and
     * onDestroy rely on that null check.
     */
    public AdLoader adLoader;
    /**
     * Created in onCreate and released in onDestroy; its listener switches the ad and remove-ads
     * rows on or off.
     */
    public PurchaseVerifier billingManager;
    public MainPagerAdapter pagerAdapter;
    /**
     * Built lazily on the first showSecurityEmailDialog call and reused afterwards; each call
     * rebinds its dismiss listener and positive button.
     */
    public AlertDialog securityEmailDialog;
    public AlertDialog loadingDialog;
    /**
     * Created only in onCreate, when no security email is stored and the account/contact
     * permissions are missing, so the result callbacks must tolerate null.
     */
    public PermissionHelper permissionHelper;
    public DrawerLayout drawerLayout;
    public SwitchCompat lockerSwitch;
    public SwitchCompat vibrateSwitch;
    public SwitchCompat showPathSwitch;
    public SwitchCompat fingerprintSwitch;
    public SwitchCompat adminSwitch;
    public SmartTabLayout tabLayout;
    public MyViewPager viewPager;
    public View showPathDivider;
    public View showPathRow;
    public View removeAdsRow;
    public View removeAdsDivider;
    public ExtendedFloatingActionButton fab;

    // Restarts the activity without animation once the app list has been reloaded
    public final BroadcastReceiver appListLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver unregisters itself, so a later completion broadcast cannot restart the
            // activity again; onConfigurationChanged registers it anew for each reload.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            MainActivity.this.dismissLoadingDialog();
            Intent restartIntent = new Intent(MainActivity.this, MainActivity.class);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            MainActivity.this.startActivity(restartIntent);
            // Calling overridePendingTransition(0, 0) both after startActivity and after finish
            // suppresses the open and the close animation, so the restart is not visible.
            MainActivity.this.overridePendingTransition(0, 0);
            MainActivity.this.finish();
            MainActivity.this.overridePendingTransition(0, 0);
        }
    };

    private void onWallpaperClick(View view) {
        clearAppListSelection();
        startActivity(new Intent(this, LockWallpaperPicker.class));
    }

    /**
     * Whether an ad was shown first is ignored here. Request code 15 only produces a toast on
     * RESULT_OK, and which screen opens follows the current "use_pin" flag.
     */
    private void openChangePassword(boolean adShown) {
        clearAppListSelection();
        startActivityForResult(new Intent(this,
                AppPreferences.getInstance(this).getBoolean("use_pin") ? CreatePin.class : CreatePattern.class), 15);
    }

    /**
     * The change-password screen opens only through the callback handed to addLockCallback, which
     * receives a boolean flag.
     */
    private void onChangePasswordClick(View view) {
        addLockCallback(this::openChangePassword);
    }

    private void onRateAppClick(View view) {
        drawerLayout.closeDrawer(GravityCompat.START);
        rateApp();
    }

    private void onMoreAppsUnlocked(boolean adShown) {
        // Only a false flag opens the developer store listing; a true flag does nothing here.
        if (!adShown) {
            openStoreListing();
        }
    }

    private void onMoreAppsClick(View view) {
        drawerLayout.closeDrawer(GravityCompat.START);
        addLockCallback(this::onMoreAppsUnlocked);
    }

    private void openProfileAppSelector(boolean adShown) {
        clearAppListSelection();
        startActivity(new Intent(this, ProfileAppSelector.class));
    }

    private void onPrivacyPolicyClick(View view) {
        drawerLayout.closeDrawer(GravityCompat.START);
        // Exceptions from AppUtils.openUrl are printed and swallowed, so a failed link cannot end
        // the activity.
        try {
            AppUtils.openUrl(this, "https://privacy-policy.example/");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passed to PermissionHelper.setOnOpenSettings; it only records the system settings package
     * through saveLastLoadPackage.
     */
    private void openSettingsPackage() {
        AppUtils.saveLastLoadPackage(this, "com.android.settings");
    }

    private void onContactPermissionConfirm(DialogInterface dialog, int which) {
        // The granted and denied outcomes both open the security email dialog as non-cancellable;
        // the isFinishing checks skip it when the activity is already closing.
        permissionHelper.request(new PermissionCallback() {
            @Override
            public void onGranted() {
                if (MainActivity.this.isFinishing()) {
                    return;
                }
                MainActivity.this.showSecurityEmailDialog(false);
            }

            @Override
            public void onDenied() {
                if (MainActivity.this.isFinishing()) {
                    return;
                }
                MainActivity.this.showSecurityEmailDialog(false);
            }
        }, "android.permission.GET_ACCOUNTS", "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
    }

    private void onFabClick(View view) {
        addLockCallback(this::openProfileAppSelector);
    }

    private void onAdminClick(View view) {
        // The switch state follows the outcome. When admin is inactive, showAdminDialog leads to
        // request 19, which onActivityResult checks. When admin is active, the confirm button
        // removes it and unchecks the switch directly.
        if (!isAdminActive()) {
            showAdminDialog();
        } else {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.admin_receiver_status_disabled)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        devicePolicyManager.removeActiveAdmin(adminComponent);
                        adminSwitch.setChecked(false);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    private void onFingerprintClick(View view) {
        // lock_fingerprint defaults to true when unset. Turning it on requires isFingerprintReady;
        // otherwise the security settings open with request 18, and onActivityResult enables the
        // flag if fingerprint became ready meanwhile.
        boolean enabled = AppPreferences.getInstance(this).getBoolean("lock_fingerprint", true);
        if (enabled) {
            AppPreferences.getInstance(this).putBoolean("lock_fingerprint", false);
            fingerprintSwitch.setChecked(false);
        } else {
            if (isFingerprintReady()) {
                AppPreferences.getInstance(this).putBoolean("lock_fingerprint", true);
                fingerprintSwitch.setChecked(true);
            } else {
                AppUtils.saveLastLoadPackage(this, "com.android.settings");
                clearAppListSelection();
                startActivityForResult(new Intent("android.settings.SECURITY_SETTINGS"), 18);
            }
        }
    }

    private void onAppLockToggleClick(View view) {
        // app_lock_state defaults to true, so with nothing stored, old is true, new is false, and
        // LockService is stopped. The new state is saved before the service changes, then the
        // switch and the AppList page at pager index 0 are updated.
        boolean oldState = AppPreferences.getInstance(this).getBoolean("app_lock_state", true);
        boolean newState = !oldState;
        AppPreferences.getInstance(this).putBoolean("app_lock_state", newState);
        if (newState) {
            LockService.start(this);
        } else {
            LockService.stop(this);
        }
        lockerSwitch.setChecked(newState);
        ((AppList) pagerAdapter.getItem(0)).refreshAdapter();
    }

    private void onDarkModeClick(View view) {
        DarkModeHelper.toggle(this);
    }

    private void onShowPathClick(View view) {
        // Same toggle pattern as vibrate: an unset lock_show_path counts as true, so the first tap
        // stores false and unchecks the switch.
        boolean oldState = AppPreferences.getInstance(this).getBoolean("lock_show_path", true);
        boolean newState = !oldState;
        AppPreferences.getInstance(this).putBoolean("lock_show_path", newState);
        showPathSwitch.setChecked(newState);
    }

    private void onVibrateClick(View view) {
        boolean oldState = AppPreferences.getInstance(this).getBoolean("lock_vibrate", true);
        boolean newState = !oldState;
        AppPreferences.getInstance(this).putBoolean("lock_vibrate", newState);
        vibrateSwitch.setChecked(newState);
    }

    private void onSecurityEmailClick(View view) {
        showSecurityEmailDialog(true);
    }

    private void onSaveEmailClick(TextInputLayout emailLayout, EditText emailEdit, View view) {
        // Saves and dismisses only when validateEmailInput returns an address; invalid input keeps
        // the dialog open while a short error shows.
        String email = validateEmailInput(emailLayout, emailEdit);
        if (!TextUtils.isEmpty(email)) {
            AppPreferences.getInstance(this).putString("security_email", email);
            securityEmailDialog.dismiss();
        }
    }

    private void onAddAdminConfirm(DialogInterface dialog, int which) {
        // Asks the system to activate adminComponent, showing the explanation string; the outcome
        // arrives in onActivityResult as request 19.
        AppUtils.saveLastLoadPackage(this, "com.android.settings");
        clearAppListSelection();
        Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
        intent.putExtra("android.app.extra.DEVICE_ADMIN", adminComponent);
        intent.putExtra("android.app.extra.ADD_EXPLANATION", getString(R.string.admin_extra_app_text));
        startActivityForResult(intent, 19);
    }

    private void openPromoLink(MoreApp moreApp) {
        AppUtils.openAppInStore(this, moreApp.getPackageName());
    }

    private void onRemoveAdsClick(View view) {
        AppUtils.saveLastLoadPackage(this, "com.android.vending");
        billingManager.launchPurchase();
    }

    private void onPatternThemeClick(AlertDialog dialog, View view) {
        // With a pattern already set, the dialog just closes and no theme change happens here.
        // Otherwise CreatePattern opens with request 17, and a RESULT_OK then calls
        // applyThemeChange(false).
        if (!AppUtils.isPatternSet(this)) {
            clearAppListSelection();
            startActivityForResult(new Intent(this, CreatePattern.class), 17);
        }
        dialog.dismiss();
    }

    private void onPasscodeThemeClick(AlertDialog dialog, View view) {
        // With a PIN already set, the dialog only closes. Otherwise CreatePin opens with request
        // 16, and a RESULT_OK then calls applyThemeChange(true).
        if (!AppUtils.isPinSet(this)) {
            clearAppListSelection();
            startActivityForResult(new Intent(this, CreatePin.class), 16);
        }
        dialog.dismiss();
    }

    private void onThemeClick(View view) {
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.theme)
                .setView(R.layout.dialog_theme_chooser)
                .show();
        // The views are looked up after show() because the dialog's custom layout is inflated only
        // when it is shown.
        RadioButton patternButton = dialog.findViewById(R.id.rb_theme_pattern);
        RadioButton passcodeButton = dialog.findViewById(R.id.rb_theme_passcode);
        // The radio buttons mirror use_pin, which defaults to false, so a fresh install shows the
        // pattern option checked.
        if (AppPreferences.getInstance(this).getBoolean("use_pin")) {
            patternButton.setChecked(false);
            passcodeButton.setChecked(true);
        } else {
            patternButton.setChecked(true);
            passcodeButton.setChecked(false);
        }
        // Each theme shares one listener between its radio button and its image, so tapping either
        // behaves the same.
        View.OnClickListener patternListener = clicked -> onPatternThemeClick(dialog, clicked);
        patternButton.setOnClickListener(patternListener);
        dialog.findViewById(R.id.iv_theme_pattern).setOnClickListener(patternListener);
        View.OnClickListener passcodeListener = clicked -> onPasscodeThemeClick(dialog, clicked);
        passcodeButton.setOnClickListener(passcodeListener);
        dialog.findViewById(R.id.iv_theme_passcode).setOnClickListener(passcodeListener);
    }

    public final void rateApp() {
        // show_rate is cleared only when AppUtils.openAppInStore reports success, so a failed
        // store launch keeps rate prompts eligible.
        if (AppUtils.openAppInStore(this, "com.renberen.applock")) {
            AppPreferences.getInstance(this).putBoolean("show_rate", false);
        }
    }

    public final void checkRatePrompt() {
        // Returns early while show_rate is true, its default. The AdLoader is created at most
        // once, and openPromoLink handles a selected promoted app.
        if (AppPreferences.getInstance(this).getBoolean("show_rate", true))
            return;

        if (adLoader == null) {
            adLoader = new AdLoader(this);
            adLoader.load(this::openPromoLink);
        }
    }

    public void unlockNavigation() {
        // unlockNavigation and lockNavigation are counterparts: the drawer, the tabs and pager
        // swiping are enabled or disabled together.
        setDrawerLocked(false);
        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setSwipeEnable(true);
    }

    public void lockNavigation() {
        setDrawerLocked(true);
        tabLayout.setVisibility(View.GONE);
        viewPager.setSwipeEnable(false);
    }

    public final void setDrawerLocked(boolean locked) {
        drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Shows the fab only on the profiles page when visible is true, hides it otherwise
     */
    public void updateFabVisibility(boolean visible) {
        // Index 1 is the ProfileList page, the second fragment added to the pager in onCreate.
        if (viewPager.getCurrentItem() == 1 && visible) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    public final void openStoreListing() {
        // Tries the market: URI first. If starting it throws, for example with no store app able
        // to handle it, the web URL is opened instead, and a failure there is only printed.
        try {
            AppUtils.saveLastLoadPackage(this, "com.android.vending");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=DEVELOPER_ID")));
        } catch (Exception e) {
            try {
                AppUtils.openUrl(this, "https://play.google.com/store/apps/dev?id=DEVELOPER_ID");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public final boolean isRatePromptVisible() {
        // True only once an AdLoader exists and reports isReady; onBackPressed stays on the screen
        // in that case.
        return adLoader != null && adLoader.isReady();
    }

    public final void setShowPathVisible(boolean visible) {
        if (visible) {
            showPathRow.setVisibility(View.VISIBLE);
            showPathDivider.setVisibility(View.VISIBLE);
        } else {
            showPathRow.setVisibility(View.GONE);
            showPathDivider.setVisibility(View.GONE);
        }
    }

    public final void setRemoveAdsVisible(boolean visible) {
        // Both conditions must hold. For example, visible=true while the ad config has ads
        // disabled still hides the row and its divider.
        boolean showRemoveAds = visible && AppHelper.loadAdConfig(this).isAdsEnabled();
        if (showRemoveAds) {
            removeAdsRow.setVisibility(View.VISIBLE);
            removeAdsDivider.setVisibility(View.VISIBLE);
        } else {
            removeAdsRow.setVisibility(View.GONE);
            removeAdsDivider.setVisibility(View.GONE);
        }
    }

    //region loadingDialog dialog

    public final void showLoadingDialog() {
        // Built once and reused. It is not cancelable, so the user cannot dismiss it before the
        // app list reload finishes and the receiver restarts the activity.
        if (loadingDialog == null) {
            loadingDialog = new MaterialAlertDialogBuilder(this)
                    .setView(R.layout.dialog_loading)
                    .setCancelable(false)
                    .create();
        }
        if (!loadingDialog.isShowing())
            loadingDialog.show();
    }

    public final void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    //endregion

    public final boolean showRateDialog() {
        // onBackPressed treats a true result as consuming the back press; rateApp is the listener
        // for the rate action.
        return new RateChecker(this).setOnRateListener(this::rateApp).showIfNeeded();
    }

    public final void showSecurityEmailDialog(boolean cancellable) {
        // The first call creates and shows the dialog through the builder, which fixes cancelable
        // at that time; later calls update the flag on the existing dialog before showing it
        // again.
        if (securityEmailDialog == null) {
            securityEmailDialog = new MaterialAlertDialogBuilder(this)
                    .setCancelable(cancellable)
                    .setTitle(R.string.security_email)
                    .setView(R.layout.dialog_security_email)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {
            securityEmailDialog.setCancelable(cancellable);
            securityEmailDialog.show();
        }

        TextInputLayout emailLayout = securityEmailDialog.findViewById(R.id.til_security_email);
        EditText emailEdit = securityEmailDialog.findViewById(R.id.et_security_email);
        // Prefill order: the stored security email wins; otherwise the first account address found
        // by findAccountEmail is used.
        String prefEmail = AppPreferences.getInstance(this).getString("security_email");
        String email = findAccountEmail();
        if (!TextUtils.isEmpty(prefEmail)) {
            emailEdit.setText(prefEmail);
        } else if (!TextUtils.isEmpty(email)) {
            emailEdit.setText(email);
        }

        // The listener captures prefEmail from this call. If none was stored, any dismissal saves
        // a valid typed address, or failing that the account email, so the first dialog leaves an
        // email behind whenever one is available.
        securityEmailDialog.setOnDismissListener(dialog -> {
            if (TextUtils.isEmpty(prefEmail)) {
                String inputEmail = validateEmailInput(emailLayout, emailEdit);
                if (!TextUtils.isEmpty(inputEmail)) {
                    AppPreferences.getInstance(this).putString("security_email", inputEmail);
                } else if (!TextUtils.isEmpty(email)) {
                    AppPreferences.getInstance(this).putString("security_email", email);
                }
            }
        });

        // Setting the listener on the button after show() replaces the dialog's automatic dismiss,
        // so only onSaveEmailClick decides whether the dialog closes.
        securityEmailDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> onSaveEmailClick(emailLayout, emailEdit, view));
    }

    public final void showAdminDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.admin_receiver_desc)
                .setPositiveButton(R.string.ok, this::onAddAdminConfirm)
                .show();
    }

    public final void applyThemeChange(boolean usePin) {
        // use_pin is persisted before AppUtils switches the lock mode. The show-path row is shown
        // only in pattern mode. After the toast, addLockCallbackWithFlag(true, null) is called.
        AppPreferences.getInstance(this).putBoolean("use_pin", usePin);

        if (usePin) {
            AppUtils.switchToPin(this);
        } else {
            AppUtils.switchToPattern(this);
        }
        setShowPathVisible(!usePin);
        Toast.makeText(this, R.string.msg_theme_changed, Toast.LENGTH_SHORT).show();
        addLockCallbackWithFlag(true, null);
    }

    /**
     * Calls skipNextReload on the AppList fragment at pager index 0 before another screen opens;
     * the cast depends on the order of fragments set up in onCreate.
     */
    public void clearAppListSelection() {
        ((AppList) pagerAdapter.getItem(0)).skipNextReload();
    }

    public final String findAccountEmail() {
        // Returns the first account name, in AccountManager order, that matches
        // Patterns.EMAIL_ADDRESS, or null when there are no accounts or none match.
        String email = null;
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccounts();
        if (accounts.length > 0) {
            for (Account account : accounts) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    email = account.name;
                    break;
                }
            }
        }
        return email;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PermissionHelper gets the first claim on each result; if it reports the request code as
        // handled, nothing else runs.
        if (permissionHelper != null && permissionHelper.handleActivityResult(requestCode)) {
            return;
        }
        switch (requestCode) {
            // Request 15 comes from openChangePassword; only RESULT_OK shows the confirmation
            // toast.
            case 15:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, R.string.msg_password_changed, Toast.LENGTH_SHORT).show();
                }
                break;
            case 16:
            // Request 16 comes from CreatePin and 17 from CreatePattern, so requestCode == 16 maps
            // to usePin true.
            case 17:
                if (resultCode == RESULT_OK) {
                    applyThemeChange(requestCode == 16);
                }
                break;
            case 18:
                // The result code is not checked for 18 and 19; the fingerprint and admin states
                // are read again instead.
                if (isFingerprintReady()) {
                    AppPreferences.getInstance(this).putBoolean("lock_fingerprint", true);
                    fingerprintSwitch.setChecked(true);
                }
                break;
            case 19:
                if (isAdminActive()) {
                    adminSwitch.setChecked(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back order: close the open drawer, otherwise return to the app list page, otherwise
        // leave only if no rate dialog was shown and the promo is not ready.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
        } else if (!showRateDialog() && !isRatePromptVisible()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The loading dialog and the receiver are in place before LoadAppListService starts, so
        // the completion broadcast triggers appListLoadedReceiver, which dismisses the dialog and
        // restarts the activity.
        showLoadingDialog();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(appListLoadedReceiver, new IntentFilter("com.renberen.applock.LOAD_APP_LIST_COMPLETED"));
        LoadAppListService.start(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        checkRatePrompt();
        drawerLayout = findViewById(R.id.drawer_layout);
        lockerSwitch = findViewById(R.id.nav_activate_locker_widget);
        vibrateSwitch = findViewById(R.id.nav_vibrate_widget);
        showPathSwitch = findViewById(R.id.nav_show_path_line_widget);
        fingerprintSwitch = findViewById(R.id.nav_fingerprint_widget);
        adminSwitch = findViewById(R.id.nav_administrator_widget);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        Toolbar toolbar = findViewById(R.id.toolbar);
        View fingerprintDivider = findViewById(R.id.divider_fingerprint);
        showPathDivider = findViewById(R.id.divider_show_path_line);
        LinearLayout fingerprintRow = findViewById(R.id.nav_fingerprint);
        showPathRow = findViewById(R.id.nav_show_path_line);
        removeAdsRow = findViewById(R.id.nav_remove_ads);
        removeAdsDivider = findViewById(R.id.divider_remove_ads);
        fab = findViewById(R.id.fab);
        findViewById(R.id.nav_security_email).setOnClickListener(this::onSecurityEmailClick);
        removeAdsRow.setOnClickListener(this::onRemoveAdsClick);
        fab.setOnClickListener(this::onFabClick);
        findViewById(R.id.nav_administrator).setOnClickListener(this::onAdminClick);
        fingerprintRow.setOnClickListener(this::onFingerprintClick);
        findViewById(R.id.nav_activate_locker).setOnClickListener(this::onAppLockToggleClick);
        findViewById(R.id.nav_dark_mode).setOnClickListener(this::onDarkModeClick);
        showPathRow.setOnClickListener(this::onShowPathClick);
        findViewById(R.id.nav_vibrate).setOnClickListener(this::onVibrateClick);
        findViewById(R.id.nav_theme).setOnClickListener(this::onThemeClick);
        findViewById(R.id.nav_wallpaper).setOnClickListener(this::onWallpaperClick);
        findViewById(R.id.nav_change_password).setOnClickListener(this::onChangePasswordClick);
        findViewById(R.id.nav_rate_app).setOnClickListener(this::onRateAppClick);
        findViewById(R.id.nav_more_app).setOnClickListener(this::onMoreAppsClick);
        findViewById(R.id.nav_privacy_policy).setOnClickListener(this::onPrivacyPolicyClick);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // The remove-ads row starts visible only when the pro version is not purchased and, inside
        // setRemoveAdsVisible, the ad config has ads enabled.
        setRemoveAdsVisible(!AppHelper.isProVersionPurchased(this));
        lockerSwitch.setChecked(AppPreferences.getInstance(this).getBoolean("app_lock_state", true));
        vibrateSwitch.setChecked(AppPreferences.getInstance(this).getBoolean("lock_vibrate", true));
        showPathSwitch.setChecked(AppPreferences.getInstance(this).getBoolean("lock_show_path", true));
        // The show-path row is hidden in PIN mode; use_pin defaults to false, so the row starts
        // visible.
        setShowPathVisible(!AppPreferences.getInstance(this).getBoolean("use_pin"));
        // When fingerprint is supported but not ready, lock_fingerprint is forced off, so enabling
        // it later goes through onFingerprintClick and its readiness check.
        if (isFingerprintSupported()) {
            fingerprintRow.setVisibility(View.VISIBLE);
            fingerprintDivider.setVisibility(View.VISIBLE);
            if (!isFingerprintReady()) {
                AppPreferences.getInstance(this).putBoolean("lock_fingerprint", false);
            }
        }
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, AppLockDeviceAdminReceiver.class);
        // AppList is added first (index 0) and ProfileList second (index 1); the getItem casts in
        // this class depend on this order.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new AppList(), getString(R.string.applications));
        pagerAdapter.addFragment(new ProfileList(), getString(R.string.profiles));
        viewPager.setAdapter(pagerAdapter);
        // The fab belongs to the profiles page only, so it starts hidden unless the pager already
        // sits at index 1.
        if (viewPager.getCurrentItem() != 1) {
            fab.hide();
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // While the profile list is still loading, the fab stays hidden.
                ProfileList profileList = (ProfileList) MainActivity.this.pagerAdapter.getItem(1);
                MainActivity.this.updateFabVisibility(!profileList.isLoading());
            }
        });
        tabLayout.setViewPager(viewPager);
        // When ads are enabled, the ad and remove-ads rows are shown and ensureLocked is called;
        // when ads are disabled, only the rows are hidden.
        billingManager = new PurchaseVerifier(this, new PurchaseVerifier.Listener() {
            @Override
            public void onAdsEnabled() {
                MainActivity.this.setAdsVisible(true);
                MainActivity.this.setRemoveAdsVisible(true);
                MainActivity.this.ensureLocked();
            }

            @Override
            public void onAdsDisabled() {
                MainActivity.this.setAdsVisible(false);
                MainActivity.this.setRemoveAdsVisible(false);
            }
        });
        // First-run branch. With no stored email, the permissions are explained in a
        // non-cancelable dialog and requested on OK, or, if already granted, the email dialog
        // opens directly. The admin prompt is considered only once an email exists.
        if (TextUtils.isEmpty(AppPreferences.getInstance(this).getString("security_email"))) {
            if (!PermissionHelper.hasPermissions(this, "android.permission.GET_ACCOUNTS",
                    "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS")) {
                if (permissionHelper == null) {
                    permissionHelper = new PermissionHelper(this);
                    permissionHelper.setRequired(true);
                    permissionHelper.setTitle(R.string.warning);
                    permissionHelper.setMessage(R.string.contact_permission_desc);
                    permissionHelper.setOnOpenSettings(this::openSettingsPackage);
                }
                new MaterialAlertDialogBuilder(this)
                        .setCancelable(false)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.contact_permission_desc)
                        .setPositiveButton(R.string.ok, this::onContactPermissionConfirm)
                        .show();
            } else {
                showSecurityEmailDialog(false);
            }
        } else if (!isAdminActive()
                && AppPreferences.getInstance(this).getBoolean("ask_administrator_permission", true)) {
            // The flag is cleared before the dialog shows, so the admin prompt appears at most
            // once whatever the answer.
            AppPreferences.getInstance(this).putBoolean("ask_administrator_permission", false);
            showAdminDialog();
        }
    }

    @Override
    public void onDestroy() {
        if (securityEmailDialog != null && securityEmailDialog.isShowing()) {
            securityEmailDialog.dismiss();
        }
        if (adLoader != null) {
            adLoader.destroy();
        }
        // billingManager is assigned in onCreate, so it is non-null by the time the activity is
        // destroyed.
        billingManager.release();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.handlePermissionsResult(requestCode);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The switches are synced with live state on each start, since admin or fingerprint setup
        // may have changed outside the app.
        adminSwitch.setChecked(isAdminActive());
        fingerprintSwitch.setChecked(isFingerprintReady()
                && AppPreferences.getInstance(this).getBoolean("lock_fingerprint", true));
    }

    public final String validateEmailInput(TextInputLayout emailLayout, EditText emailEdit) {
        String email = emailEdit.getText().toString().trim();
        emailEdit.setText(email);

        if (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailLayout.setError(null);
        } else {
            email = null;
            emailLayout.setError(getString(R.string.msg_email_is_incorrect));
            emailLayout.postDelayed(() -> emailLayout.setError(null), 1000);
        }

        return email;
    }

    public ExtendedFloatingActionButton getFab() {
        return fab;
    }

    public final boolean isAdminActive() {
        // Asks DevicePolicyManager directly each time, so the result reflects changes made outside
        // this activity.
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    @Override
    public boolean shouldUseFingerprint() {
        return false;
    }
}
