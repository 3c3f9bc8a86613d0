package com.renberen.applock;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.renberen.applock.activity.CreatePattern;
import com.renberen.applock.activity.CreatePin;
import com.renberen.applock.activity.ForgotPassword;
import com.renberen.applock.activity.LockWallpaperPicker;
import com.renberen.applock.activity.MainActivity;
import com.renberen.applock.activity.PinUnlock;
import com.renberen.applock.activity.ProfileAppSelector;
import com.renberen.applock.activity.Splash;
import com.renberen.applock.activity.ThemePreview;
import com.renberen.applock.fragment.DeviceWallpaper;
import com.renberen.applock.fragment.RecommendedWallpaper;
import com.renberen.applock.service.LockService;
import com.renberen.applock.widget.DialpadView;
import com.renberen.feedback.FeedbackActivity;
import com.renberen.patternlockview.PatternLockView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import adapter.WallpaperAdapter;
import app.config.AppHelper;
import billing.PurchaseVerifier;
import mailserver.MailStandIn;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import util.AppPreferences;
import util.AppUtils;

/** Drawer settings, wallpapers, reset by email, feedback, ads and rating (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Security email stored by main and sendCode, and expected in sent mail and request bodies.
     */
    private static final String EMAIL = "owner@example.org";
    /**
     * Each test gets a new instance, so this reads the application of the current Robolectric run.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer web;
    private MailStandIn mail;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Retrofit hands its results to the main looper, as on a phone, only when it starts on "Dalvik".
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform");
        // Restores the real VM name right after the class loads, so only Retrofit's platform check
        // sees "Dalvik".
        System.setProperty("java.vm.name", vm);
    }

    @After
    public void tearDown() throws Exception {
        // Both servers hold local ports. Stopping them after each test leaves 8089 free for the
        // next test that binds it.
        if (web != null) web.shutdown();
        if (mail != null) mail.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void drawerSwitchesStoreTheirSettingsAndTheLockScreensFollow() throws Exception {
        assertTrue(padVibrates());
        // A three-cell pattern paints exactly one path while the path setting is on, and none once
        // it is off.
        assertEquals(1, pathsDrawn());
        MainActivity a = main();
        ShadowApplication shadowApp = shadowOf(app);
        click(a, R.id.nav_activate_locker);
        // The same drawer row toggles the switch. Turning it off stops LockService and turning it
        // on starts it again, and the preference and switch must match each time.
        assertFalse(prefs().getBoolean("app_lock_state", true) || a.lockerSwitch.isChecked());
        assertEquals(LockService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        shadowApp.clearStartedServices();
        click(a, R.id.nav_activate_locker);
        assertTrue(prefs().getBoolean("app_lock_state", false) && a.lockerSwitch.isChecked());
        assertEquals(LockService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        click(a, R.id.nav_vibrate);
        assertFalse(prefs().getBoolean("lock_vibrate", true) || a.vibrateSwitch.isChecked() || padVibrates());
        click(a, R.id.nav_show_path_line);
        assertFalse(prefs().getBoolean("lock_show_path", true) || a.showPathSwitch.isChecked());
        assertEquals(0, pathsDrawn());

        click(a, R.id.nav_dark_mode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Clears state and sets night mode back to follow-system. Calling onCreate again must
        // restore night mode from the stored setting.
        TestSupport.reset();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void choosingPinReplacesThePatternAndChangePasswordFollowsTheType() throws Exception {
        // A pattern is saved first, so the test can check that choosing the PIN type removes it.
        AppUtils.savePattern(app, Arrays.asList(new Point(0, 0), new Point(1, 1), new Point(2, 2)));
        MainActivity a = main();
        click(a, R.id.nav_theme);
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_theme_passcode).performClick();
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        CreatePin pin = Robolectric.buildActivity(CreatePin.class, create.intent).setup().get();
        // Eight digits: the first four enter 5820 and the last four confirm it.
        for (char digit : "58205820".toCharArray()) pin.dialpadView.numberButtons.get(digit - '0').performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, null);
        assertTrue(prefs().getBoolean("use_pin") && AppUtils.checkPin(app, "5820"));
        assertFalse(AppUtils.isPatternSet(app));
        assertEquals(View.GONE, a.showPathRow.getVisibility());
        assertEquals(a.getString(R.string.msg_theme_changed), ShadowToast.getTextOfLatestToast());
        // With use_pin the change-password row opens CreatePin. Clearing use_pin makes the same
        // row open CreatePattern.
        assertEquals(CreatePin.class.getName(), changePassword(a));
        prefs().putBoolean("use_pin", false);
        assertEquals(CreatePattern.class.getName(), changePassword(a));
    }

    @Test
    public void firstRunAsksForContactsThenKeepsOnlyAValidSecurityEmail() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // new int[3] holds three zeros, which is PERMISSION_GRANTED for each of the three
        // requested permissions.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        AlertDialog dialog = a.securityEmailDialog;
        EditText field = dialog.findViewById(R.id.et_security_email);
        field.setText("owner at example");
        press(dialog, BUTTON_POSITIVE);
        // An invalid address keeps the dialog open and sets an error on the layout.
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.msg_email_is_incorrect),
                String.valueOf(((TextInputLayout) dialog.findViewById(R.id.til_security_email)).getError()));
        // Spaces around the address are trimmed before it is stored.
        field.setText(" " + EMAIL + " ");
        press(dialog, BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(EMAIL, prefs().getString("security_email"));
        // The field is cleared so the next check proves that reopening refills it with the stored
        // address.
        field.setText("");
        click(a, R.id.nav_security_email);
        assertTrue(dialog.isShowing());
        assertEquals(EMAIL, field.getText().toString());
    }

    @Test
    public void pickedWallpaperIsPreviewedInTheLockTypeAppliedAndMarked() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Inserts two empty MediaStore rows, which the device tab must list.
        List<Uri> images = Arrays.asList(image(), image());
        // With use_pin set, the preview must show the dialpad, which contains checks below.
        prefs().putBoolean("use_pin", true);
        LockWallpaperPicker picker = Robolectric.buildActivity(LockWallpaperPicker.class).setup().get();
        List<Fragment> pages = picker.getSupportFragmentManager().getFragments();
        RecommendedWallpaper recommended = (RecommendedWallpaper) pages.get(0);
        DeviceWallpaper device = (DeviceWallpaper) pages.get(1);
        Uri bg2 = Uri.parse("android.resource://com.renberen.applock/drawable/lock_bg_2");
        assertEquals(Arrays.asList(Uri.parse("android.resource://com.renberen.applock/drawable/lock_bg_1"), bg2),
                recommended.adapter.wallpapers);
        // The device tab holds exactly the two inserted images, in any order.
        assertTrue(device.adapter.wallpapers.size() == 2 && device.adapter.wallpapers.containsAll(images));

        recommended.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent previewIntent = shadowOf(picker).getNextStartedActivity();
        assertEquals(bg2, previewIntent.getData());
        ThemePreview preview = Robolectric.buildActivity(ThemePreview.class, previewIntent).setup().get();
        assertTrue(contains(preview.getWindow().getDecorView(), DialpadView.class));
        click(preview, R.id.tv_apply);
        assertTrue(preview.isFinishing());
        assertEquals(bg2, AppUtils.getLockBackground(app));
        // Runs the pending main-looper work that marks the applied wallpaper in both tabs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        WallpaperAdapter.ViewHolder marked =
                (WallpaperAdapter.ViewHolder) recommended.recyclerView.findViewHolderForAdapterPosition(1);
        assertEquals(View.VISIBLE, marked.selected.getVisibility());
        assertEquals(bg2, device.adapter.selectedWallpaper);
    }

    @Test
    public void refusingStorageClosesTheWallpaperPicker() {
        LockWallpaperPicker picker = Robolectric.buildActivity(LockWallpaperPicker.class).setup().get();
        press(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED. A first refusal only shows a dialog; the picker closes when its
        // negative button is pressed.
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertFalse(picker.isFinishing());
        press(ShadowDialog.getLatestDialog(), BUTTON_NEGATIVE);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void mailedResetCodeClearsPinAndPatternAndOpensSplash() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Sends System.out into log, where the mail server's output is written. The finally block
        // puts System.out back.
        System.setOut(new PrintStream(log, true));
        ForgotPassword forgot;
        try {
            // Starts the mail server on ports 8089 and 2525.
            mail = MailStandIn.start(8089, 2525);
            AppUtils.savePin(app, "1234");
            AppUtils.savePattern(app, Arrays.asList(new Point(0, 0), new Point(0, 1), new Point(0, 2)));
            forgot = sendCode();
            await(forgot.resetPasswordButton::isEnabled);
        } finally {
            System.setOut(out);
        }
        String code = prefs().getString("verification_code");
        // The code is eight letters or digits, and the captured output must show an SMTP exchange
        // to EMAIL carrying that code.
        assertTrue(code.matches("[A-Za-z0-9]{8}"));
        assertTrue(log.toString().contains("SMTP\n") && log.toString().contains("<" + EMAIL + ">")
                && log.toString().contains("code is " + code));
        // Swaps the first character for a different one: "A…" becomes "B…" and anything else
        // becomes "A…". The length stays the same but the code is always wrong.
        forgot.resetCodeInput.setText((code.startsWith("A") ? "B" : "A") + code.substring(1));
        click(forgot, R.id.btn_reset_password);
        assertEquals(forgot.getString(R.string.msg_invalid_reset_code), String.valueOf(forgot.resetCodeLayout.getError()));
        // A wrong code clears nothing. The right code clears both PIN and pattern and opens
        // Splash.
        assertTrue(AppUtils.isPinSet(app) && AppUtils.isPatternSet(app));
        forgot.resetCodeInput.setText(code);
        click(forgot, R.id.btn_reset_password);
        assertFalse(AppUtils.isPinSet(app) || AppUtils.isPatternSet(app));
        assertEquals(Splash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetCodeFallsBackThroughAuthEmailAndResetServices() throws Exception {
        // The first two responses are 500 and the third is 202, so the send falls through to the
        // third service.
        serve(500, 500, 202);
        ForgotPassword forgot = sendCode();
        await(forgot.resetPasswordButton::isEnabled);
        String code = prefs().getString("verification_code");
        RecordedRequest auth = web.takeRequest(5, TimeUnit.SECONDS);
        RecordedRequest email = web.takeRequest(5, TimeUnit.SECONDS);
        RecordedRequest reset = web.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/auth/send-code", auth.getPath());
        // The bodies show three formats: JSON for auth, a form with a Bearer token for email, and
        // a body containing the code for reset.
        assertEquals("{\"email\":\"" + EMAIL + "\",\"code\":\"" + code + "\"}", auth.getBody().readUtf8());
        assertEquals("/email/send", email.getPath());
        assertTrue(email.getHeader("Authorization").startsWith("Bearer"));
        assertTrue(URLDecoder.decode(email.getBody().readUtf8(), "UTF-8").startsWith("to=" + EMAIL + "&"));
        assertEquals("/reset/com.renberen.applock", reset.getPath());
        assertTrue(reset.getBody().readUtf8().contains(code));
        assertFalse(forgot.loadingDialog.isShowing());
    }

    @Test
    public void whenEverySenderFailsTheErrorShowsAndTheCodeIsDropped() throws Exception {
        // No server is started here, so every sender fails. The code is then removed and the error
        // dialog is shown.
        ForgotPassword forgot = sendCode();
        await(() -> prefs().getString("verification_code").isEmpty());
        assertEquals(forgot.getString(R.string.msg_send_code_error), message(ShadowDialog.getLatestDialog()));
        assertTrue(forgot.sendCodeButton.isEnabled());
        assertFalse(forgot.resetPasswordButton.isEnabled() || forgot.loadingDialog.isShowing());
    }

    @Test
    public void feedbackNeedsEveryFieldThenThanksOnlyWhenTheServerTakesIt() throws Exception {
        serve(500, 200);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.nameInput.setText("Ann Lee");
        feedback.emailInput.setText("ann@example.org");
        // A feedback of only spaces counts as empty, so no request goes out.
        feedback.feedbackText.setText("   ");
        click(feedback, R.id.fab);
        assertEquals(feedback.getString(R.string.not_be_empty), String.valueOf(feedback.feedbackLayout.getError()));
        assertEquals(0, web.getRequestCount());
        feedback.feedbackText.setText(" Unlock is slow ");
        click(feedback, R.id.fab);
        RecordedRequest sent = web.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/feedback", sent.getPath());
        // Every field is trimmed and sent as form data, along with the device model, the app name
        // and the package.
        assertEquals("name=Ann Lee&email=ann@example.org&device=" + Build.MANUFACTURER + " " + Build.MODEL
                        + "&app_name=App Lock&package_name=com.renberen.applock&feedback=Unlock is slow",
                URLDecoder.decode(sent.getBody().readUtf8(), "UTF-8"));
        String failed = feedback.getString(R.string.msg_send_feedback_error);
        // The first response is 500, so the error dialog appears and the screen stays open. A
        // second send meets the 200 and thanks the user, and pressing OK closes the screen.
        await(() -> failed.equals(message(ShadowDialog.getLatestDialog())));
        press(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        assertFalse(feedback.isFinishing());
        click(feedback, R.id.fab);
        assertEquals("/feedback", web.takeRequest(5, TimeUnit.SECONDS).getPath());
        String thanks = feedback.getString(R.string.thank_you_for_your_feedback);
        await(() -> thanks.equals(message(ShadowDialog.getLatestDialog())));
        press(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void unpaidUserKeepsAdsAndGatedActionsStillRun() throws Exception {
        Purchase forged = new Purchase("{\"productId\":\"com.renberen.applock.pro\",\"purchaseState\":1,"
                + "\"purchaseToken\":\"t1\",\"acknowledged\":true}", "c2lnbmF0dXJl");
        // A purchase whose signature does not verify must not unlock the pro version.
        BillingClient.addTestPurchase(forged);
        MainActivity a = main();
        click(a, R.id.nav_remove_ads);
        assertFalse(PurchaseVerifier.verifyPurchase(forged) || AppHelper.isProVersionPurchased(app));
        // The ads row stays visible and the banner records a failed load while still holding two
        // child views.
        assertEquals(View.VISIBLE, a.removeAdsRow.getVisibility());
        assertTrue(a.bannerAds.adFailed);
        // The consent manager reports no consent (unknown), so the ad SDK records none.
        assertFalse(app.getSharedPreferences("com.startapp.sdk", 0).getBoolean("consentApc", true));
        assertEquals(2, a.bannerAds.getChildCount());
        // The main button still opens the app selector for a user who has not paid.
        click(a, R.id.fab);
        assertEquals(ProfileAppSelector.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksForARatingThenPromotesAnAppOnce() throws Exception {
        MainActivity a = main();
        // The first back press asks for a rating instead of closing. Accepting it opens the store
        // page and stores show_rate as false.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        press(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        assertEquals("market://details?id=com.renberen.applock", opened(a));
        assertFalse(prefs().getBoolean("show_rate", true));
        click(a, R.id.nav_more_app);
        assertEquals("market://dev?id=DEVELOPER_ID", opened(a));
        click(a, R.id.nav_privacy_policy);
        assertEquals("https://privacy-policy.example/", opened(a));

        MainActivity b = main();
        // The promoted app's icon lives on an outside host: its load is held back.
        Glide.with((Activity) b);
        TestSupport.idle();
        Glide.with((Activity) b).pauseAllRequests();
        // With the rating already handled, back shows a promoted app. Its package is found by the
        // name shown in the dialog. The next back closes the screen.
        b.onBackPressed();
        Dialog promo = ShadowDialog.getLatestDialog();
        String name = ((TextView) promo.findViewById(R.id.tv_promo_name)).getText().toString();
        press(promo, BUTTON_POSITIVE);
        assertEquals("market://details?id=" + AppHelper.getMoreApps(app).stream()
                .filter(m -> m.getAppName().equals(name)).findFirst().get().getPackageName(), opened(b));
        assertFalse(b.isFinishing());
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }

    @Test
    public void themeDialogCreatesOnlyAMissingCredentialAndACancelKeepsTheType() {
        AppUtils.savePin(app, "1111");
        prefs().putBoolean("use_pin", true);
        MainActivity a = main();
        click(a, R.id.nav_theme);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((CompoundButton) dialog.findViewById(R.id.rb_theme_passcode)).isChecked());
        // A PIN already exists, so choosing the passcode type creates nothing.
        dialog.findViewById(R.id.iv_theme_passcode).performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        click(a, R.id.nav_theme);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_theme_pattern).performClick();
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CreatePattern.class.getName(), create.intent.getComponent().getClassName());
        // A cancelled pattern creation keeps the PIN type and the stored PIN.
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_CANCELED, null);
        assertTrue(prefs().getBoolean("use_pin") && AppUtils.checkPin(app, "1111"));
        assertEquals(View.GONE, a.showPathRow.getVisibility());
    }

    @Test
    public void refusedContactsOfferSettingsThenStillAskForTheEmail() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1, -1});
        press(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // Opening system settings records the settings package as last unlocked.
        assertEquals("com.android.settings", prefs().getString("last_load_package_name"));
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Returning from settings shows no email dialog yet. It opens after the next dialog is
        // dismissed.
        assertNull(a.securityEmailDialog);
        press(ShadowDialog.getLatestDialog(), BUTTON_NEGATIVE);
        assertTrue(a.securityEmailDialog.isShowing());
    }

    @Test
    public void deviceTabWithoutImagesShowsItsEmptyText() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LockWallpaperPicker picker = Robolectric.buildActivity(LockWallpaperPicker.class).setup().get();
        DeviceWallpaper device = (DeviceWallpaper) picker.getSupportFragmentManager().getFragments().get(1);
        assertEquals(View.VISIBLE, device.emptyView.getVisibility());
        assertEquals(View.GONE, device.recyclerView.getVisibility());
    }

    @Test
    public void withoutStoreOrBrowserTheLinksFailQuietlyAndRatingIsStillAsked() {
        // Makes startActivity fail for intents with no matching activity. The three links must
        // fail without a crash.
        shadowOf(app).checkActivities(true);
        MainActivity a = main();
        click(a, R.id.nav_rate_app);
        click(a, R.id.nav_more_app);
        click(a, R.id.nav_privacy_policy);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // When the store can't be opened, show_rate stays true, so the rating prompt is shown
        // again later.
        assertTrue(prefs().getBoolean("show_rate", true));
    }

    private AppPreferences prefs() {
        return AppPreferences.getInstance(app);
    }

    private MainActivity main() {
        // Storing an email and clearing the administrator flag lets MainActivity open without
        // those first-run prompts.
        prefs().putString("security_email", EMAIL);
        prefs().putBoolean("ask_administrator_permission", false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ForgotPassword sendCode() {
        prefs().putString("security_email", EMAIL);
        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        click(forgot, R.id.btn_send_code);
        return forgot;
    }

    private void serve(int... codes) throws Exception {
        web = new MockWebServer();
        // Responses are handed out in the order given, one for each request.
        for (int code : codes) web.enqueue(new MockResponse().setResponseCode(code));
        web.start(InetAddress.getByName("127.0.0.1"), 8089);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so the click's posted work runs before the test checks anything.
        TestSupport.idle();
    }

    private static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        TestSupport.idle();
    }

    private static String opened(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private static String message(Dialog dialog) {
        TextView text = dialog.findViewById(android.R.id.message);
        // Returns an empty string when the dialog has no message view, so polling inside await can
        // compare it safely.
        return text == null ? "" : text.getText().toString();
    }

    private static String changePassword(MainActivity a) {
        click(a, R.id.nav_change_password);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Change password always uses request code 15, whichever screen it opens.
        assertEquals(15, started.requestCode);
        return started.intent.getComponent().getClassName();
    }

    private static boolean padVibrates() {
        // Builds a new PinUnlock and reads whether its dialpad has vibration turned on.
        return Robolectric.buildActivity(PinUnlock.class).setup().get().dialpadView.vibrateEnabled;
    }

    /** Draws three cells on the pattern screen and counts the paths the view paints. */
    private static int pathsDrawn() {
        PatternLockView view = Robolectric.buildActivity(CreatePattern.class).setup().get().patternView;
        for (int i = 0; i < 3; i++) {
            // Presses on cell (0,1) and drags through (1,1) to (2,1) with no ACTION_UP, so three
            // cells are still selected when the view is painted.
            view.onTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    view.cellCenterX(i), view.cellCenterY(1), 0));
        }
        assertEquals(3, view.pattern.size());
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getPathPaintHistoryCount();
    }

    private Uri image() {
        // Inserting empty values adds an image row and returns its Uri.
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
    }

    private static boolean contains(View view, Class<?> type) {
        if (type.isInstance(view)) return true;
        // Searches depth-first and stops at the first match. Views that are not groups are checked
        // only against the type itself.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (contains(((ViewGroup) view).getChildAt(i), type)) return true;
        }
        return false;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times, every 25 ms, which allows up to 10 s. Idling each time lets
        // main-thread callbacks from background work run. The final assert fails the test if the
        // condition never came true.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            TestSupport.idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
