/*
 * Drives the lock flows under Robolectric through the real screens: first-run setup on Splash,
 * creating a pattern or PIN, unlocking this app and other apps, the forgot-password prompt, the
 * background LockService and fingerprint unlock. The draw and press helpers turn (column, row)
 * pairs and digit strings into real touches and clicks, and later moves the main looper clock on,
 * which lets the tests hit the delayed tip resets and timeouts. setUp first clears shared state
 * through TestSupport and installs a Mail package. The service tests feed usage events through
 * foreground and then poll with awaitStarted.
 */
package com.renberen.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renberen.applock.activity.CreatePattern;
import com.renberen.applock.activity.CreatePin;
import com.renberen.applock.activity.ForgotPassword;
import com.renberen.applock.activity.MainActivity;
import com.renberen.applock.activity.PatternSelfUnlock;
import com.renberen.applock.activity.PatternUnlock;
import com.renberen.applock.activity.PermissionDialog;
import com.renberen.applock.activity.PinSelfUnlock;
import com.renberen.applock.activity.PinUnlock;
import com.renberen.applock.activity.Splash;
import com.renberen.applock.model.LockInfo;
import com.renberen.applock.service.LockService;
import com.renberen.applock.widget.DialpadView;
import com.renberen.patternlockview.PatternLockView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import util.AppDatabase;
import util.AppPreferences;
import util.AppUtils;

/** The locking jobs of issue 3, each through the real screens, preferences and database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LockingJobsTest {
    /**
     * Package of the installed test app that most tests lock or unlock; setUp installs it with the
     * label "Mail", which the unlock screens show as their tip.
     */
    private static final String MAIL = "com.example.mail";
    /**
     * Four (column, row) cells: (0,0), (0,1), (0,2), (1,2). That is down the left column and then
     * one step right. The tests use it as the pattern the user saves.
     */
    private static final int[] L = {0, 0, 0, 1, 0, 2, 1, 2};
    private Application app;
    /**
     * Count of usage events added so far; foreground uses it to space their timestamps. JUnit
     * makes a new instance for each test, so the count starts at zero in every test.
     */
    private long events;

    @Before
    public void setUp() throws Exception {
        // Runs before getApplication and installApp, so each test starts from cleared preferences
        // and database and gets no screens or services left over from an earlier test.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.installApp(MAIL, "Mail", false);
    }

    private AppPreferences prefs() {
        return AppPreferences.getInstance(app);
    }

    private void grantAccess() {
        // Usage access and drawing over other apps are the two grants that Splash and LockService
        // check. Granting both lets a test reach the finished-setup paths.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static List<Point> points(int... cells) {
        List<Point> list = new ArrayList<>();
        // Reads the flat array two values at a time as (column, row). An odd-length array would
        // read one past its end.
        for (int i = 0; i < cells.length; i += 2) list.add(new Point(cells[i], cells[i + 1]));
        return list;
    }

    /** Drags a finger over the dots of the (column, row) cells. */
    private static void draw(PatternLockView view, int... cells) {
        for (int i = 0; i < cells.length; i += 2) {
            // Finds the centre of a column in the 3×3 grid: column 0 gives width/6, column 1 gives
            // width/2 and column 2 gives 5·width/6. Row works the same way with the height.
            float x = view.getWidth() * (2 * cells[i] + 1) / 6f;
            float y = view.getHeight() * (2 * cells[i + 1] + 1) / 6f;
            // The first cell presses the finger down and each later cell drags to it. The last
            // cell also lifts the finger, which ends the pattern, so a single call draws one whole
            // attempt.
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == cells.length - 2) touch(view, MotionEvent.ACTION_UP, x, y);
        }
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // A MotionEvent from obtain goes back to the pool once it has been dispatched.
        event.recycle();
    }

    private static void press(DialpadView pad, String digits) {
        // Subtracting '0' turns a digit character into its index, so '7' clicks
        // numberButtons.get(7). The string must hold only digits.
        for (char c : digits.toCharArray()) pad.numberButtons.get(c - '0').performClick();
    }

    private static void later(long ms) {
        // Runs the main-looper tasks that fall due within the given time, such as the tip that
        // resets 500 ms after a wrong entry.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private Intent next() {
        // Takes and removes the next started activity, so each call returns a different intent, or
        // null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertStarted(Class<?> screen) {
        assertEquals(screen.getName(), next().getComponent().getClassName());
    }

    private void lock(String pkg, boolean locked) {
        LockInfo info = new LockInfo(pkg);
        info.setLocked(locked);
        AppDatabase.getInstance(app).saveLockInfo(info);
    }

    private void foreground(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Places each event 100 ms after the one before, starting 9 s in the past. The latest call
        // is therefore always the newest foreground event: the first call is at now−9000, the next
        // at now−8900.
        shadowOf(usm).addEvent(pkg, System.currentTimeMillis() - 9000 + events++ * 100, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** Waits (bounded) for the service's thread to start a screen. */
    private Intent awaitStarted(long ms) throws InterruptedException {
        // ms·1000000 turns milliseconds into nanoseconds for nanoTime. The loop checks every 20 ms
        // and returns null when time runs out, which the tests use to check that no screen opened.
        for (long end = System.nanoTime() + ms * 1000000; System.nanoTime() < end; Thread.sleep(20)) {
            Intent intent = next();
            if (intent != null) return intent;
        }
        return null;
    }

    private <T extends Activity> T unlockScreen(Class<T> screen, String pkg) {
        // The unlock screens read the locked app's package from this extra. They use it both for
        // the tip text and for the package they record once unlocked.
        Intent intent = new Intent(app, screen).putExtra("lock_package_name", pkg);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void firstRunSetupCreatesPatternAndStartsLocking() {
        ShadowSettings.setCanDrawOverlays(true);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Step 3 stays disabled until the earlier steps are done.
        assertFalse(splash.step3Button.isEnabled());
        splash.step1Button.performClick();
        ShadowActivity.IntentForResult create = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(CreatePattern.class.getName(), create.intent.getComponent().getClassName());
        // CreatePattern is started for a result with request code 13. The result sent back below
        // must use this same intent.
        assertEquals(13, create.requestCode);

        // The pattern is saved and access granted before the result arrives, so Splash finds every
        // step done when it handles RESULT_OK.
        AppUtils.savePattern(app, points(L));
        grantAccess();
        // Clears services started earlier, so getNextStartedService below reports only the
        // LockService that the result started.
        shadowOf(app).clearStartedServices();
        shadowOf(splash).receiveResult(create.intent, Activity.RESULT_OK, null);
        assertFalse(splash.step1Button.isEnabled());
        assertTrue(prefs().getBoolean("app_lock_state"));
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, splash.startButton.getVisibility());

        // Clears any queued activities, so assertStarted sees only the one started by the start
        // button.
        shadowOf(app).clearNextStartedActivities();
        splash.startButton.performClick();
        assertStarted(MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void usageAccessStepOpensSettingsThenPermissionDialogThatClosesOnOkOrAfterThreeSeconds() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        splash.step2Button.performClick();
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.intent.getAction());
        assertEquals(14, settings.requestCode);
        shadowOf(app).clearNextStartedActivities();
        // After opening settings, Splash starts PermissionDialog only once a second of main-looper
        // time has passed.
        later(1000);
        assertStarted(PermissionDialog.class);
        grantAccess();
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertFalse(splash.step2Button.isEnabled());
        assertEquals(View.GONE, splash.startButton.getVisibility());

        PermissionDialog dialog = Robolectric.buildActivity(PermissionDialog.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        TestSupport.idle();
        assertTrue(dialog.isFinishing());
        dialog = Robolectric.buildActivity(PermissionDialog.class).setup().get();
        // The dialog finishes by itself after 3000 ms: at 2900 ms it is still open, and 100 ms
        // later it has closed.
        later(2900);
        assertFalse(dialog.isFinishing());
        later(100);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void finishedSetupAsksForOwnPatternOrPinAndTheRightPatternOpensMain() {
        grantAccess();
        AppUtils.savePattern(app, points(L));
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // With setup already done, Splash finishes at once and sends the user to unlock this app.
        // The extra holds the app's own package.
        assertTrue(splash.isFinishing());
        Intent unlock = next();
        assertEquals(PatternSelfUnlock.class.getName(), unlock.getComponent().getClassName());
        assertEquals("com.renberen.applock", unlock.getStringExtra("lock_package_name"));

        prefs().putBoolean("use_pin", true);
        // With use_pin set, the same start opens the PIN screen instead of the pattern screen.
        Robolectric.buildActivity(Splash.class).setup();
        assertStarted(PinSelfUnlock.class);

        PatternSelfUnlock self = Robolectric.buildActivity(PatternSelfUnlock.class, unlock).setup().get();
        draw(self.patternView, L);
        assertStarted(MainActivity.class);
        assertTrue(self.isFinishing());
    }

    @Test
    public void createPatternRejectsShortAndDifferentPatternsThenSavesTheConfirmedOne() {
        CreatePattern screen = Robolectric.buildActivity(CreatePattern.class).setup().get();
        // Two cells are rejected as too short, while the three-cell patterns below are accepted.
        // The tip changes back 500 ms later.
        draw(screen.patternView, 0, 0, 1, 0);
        assertEquals(app.getString(R.string.lock_recording_incorrect_too_short), text(screen.tipText));
        later(500);
        draw(screen.patternView, L);
        assertEquals(app.getString(R.string.lock_need_to_confirm), text(screen.tipText));
        assertEquals(View.VISIBLE, screen.resetButton.getVisibility());
        // The three-cell diagonal differs from the first pattern, so this confirmation fails and
        // nothing is saved yet.
        draw(screen.patternView, 0, 0, 1, 1, 2, 2);
        assertEquals(app.getString(R.string.lock_need_to_unlock_wrong), text(screen.tipText));
        assertFalse(AppUtils.isPatternSet(app));
        later(500);
        assertEquals(app.getString(R.string.lock_need_to_confirm), text(screen.tipText));

        draw(screen.patternView, L);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertTrue(AppUtils.checkPattern(app, points(L)));
        // The same four cells in reverse order fail, so checkPattern compares the order as well as
        // the cells.
        assertFalse(AppUtils.checkPattern(app, points(1, 2, 0, 2, 0, 1, 0, 0)));
    }

    @Test
    public void createPatternCountsShortConfirmationAsWrongAndResetStartsOver() {
        CreatePattern screen = Robolectric.buildActivity(CreatePattern.class).setup().get();
        draw(screen.patternView, L);
        // A one-cell confirmation shows the "wrong" tip, not "too short", so the first pattern
        // stays and waits to be confirmed.
        draw(screen.patternView, 2, 2);
        assertEquals(app.getString(R.string.lock_need_to_unlock_wrong), text(screen.tipText));
        screen.resetButton.performClick();
        assertEquals(app.getString(R.string.lock_recording_intro_header), text(screen.tipText));
        draw(screen.patternView, 2, 0, 1, 1, 0, 2);
        draw(screen.patternView, 2, 0, 1, 1, 0, 2);
        assertTrue(screen.isFinishing());
        assertTrue(AppUtils.checkPattern(app, points(2, 0, 1, 1, 0, 2)));
    }

    @Test
    public void createPinKeepsFirstEntryOnMismatchAndResetStartsOver() {
        CreatePin screen = Robolectric.buildActivity(CreatePin.class).setup().get();
        assertEquals(app.getString(R.string.lock_recording_intro_header), text(screen.tipText));
        // Four digits finish an entry, and the screen then asks for confirmation.
        press(screen.dialpadView, "1234");
        assertEquals(app.getString(R.string.passcode_need_to_confirm), text(screen.tipText));
        screen.dialpadView.resetButton.performClick();
        assertEquals(app.getString(R.string.lock_recording_intro_header), text(screen.tipText));
        press(screen.dialpadView, "5678");
        press(screen.dialpadView, "4321");
        assertEquals(app.getString(R.string.lock_need_to_unlock_wrong), text(screen.tipText));
        // A wrong confirmation marks all four dots, and they clear 500 ms later. The first entry,
        // 5678, stays kept, so confirming with 5678 afterwards saves it.
        assertTrue(screen.passcodeView.passcodeViews.get(3).isSelected());
        later(500);
        assertFalse(screen.passcodeView.passcodeViews.get(0).isSelected());
        assertEquals(app.getString(R.string.passcode_need_to_confirm), text(screen.tipText));
        assertFalse(AppUtils.isPinSet(app));

        press(screen.dialpadView, "5678");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertTrue(AppUtils.checkPin(app, "5678"));
        assertFalse(AppUtils.checkPin(app, "1234"));
    }

    @Test
    public void ownPinUnlockOffersForgotPasswordOnFifthMissAndOpensMain() {
        AppUtils.savePin(app, "2468");
        PinSelfUnlock screen = Robolectric.buildActivity(PinSelfUnlock.class).setup().get();
        // The dialog must be missing before each attempt, so only the fifth wrong PIN brings it
        // up.
        for (int i = 1; i <= 5; i++) {
            assertNull(ShadowDialog.getLatestDialog());
            press(screen.dialpadView, "1357");
            assertEquals(app.getString(R.string.lock_need_to_unlock_wrong), text(screen.tipText));
            later(500);
            assertEquals(app.getString(R.string.lockscreen_access_pin_start), text(screen.tipText));
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertStarted(ForgotPassword.class);
        TestSupport.idle();
        // A correct PIN still opens the main screen after the user has gone to ForgotPassword.
        press(screen.dialpadView, "2468");
        assertStarted(MainActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dismissingForgotPasswordDialogCountsFiveMoreMisses() {
        AppUtils.savePattern(app, points(L));
        PatternSelfUnlock screen = Robolectric.buildActivity(PatternSelfUnlock.class).setup().get();
        // Draws the right column top to bottom, which differs from L, five times to bring up the
        // forgot-password dialog.
        for (int i = 0; i < 5; i++) draw(screen.patternView, 2, 0, 2, 1, 2, 2);
        Dialog first = ShadowDialog.getLatestDialog();
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        // The negative button starts no screen.
        assertNull(next());
        for (int i = 0; i < 4; i++) draw(screen.patternView, 2, 0, 2, 1, 2, 2);
        // The next four misses leave the dismissed dialog as the latest, so the count has started
        // over. The fifth miss shows a new dialog.
        assertTrue(ShadowDialog.getLatestDialog() == first);
        draw(screen.patternView, 2, 0, 2, 1, 2, 2);
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lockServiceShowsUnlockScreenForLockedForegroundApp() throws Exception {
        grantAccess();
        lock(MAIL, true);
        foreground(MAIL);
        ServiceController<LockService> service = Robolectric.buildService(LockService.class).create().startCommand(0, 0);
        try {
            // The service runs in the foreground with notification id 13.
            assertEquals(13, shadowOf(service.get()).getLastForegroundNotificationId());
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
            Intent unlock = awaitStarted(3000);
            assertEquals(PatternUnlock.class.getName(), unlock.getComponent().getClassName());
            assertEquals(MAIL, unlock.getStringExtra("lock_package_name"));

            // Brings this app to the front and waits, so the service's thread sees this app in
            // front before Mail comes back. Mail's return is then a new switch that opens the PIN
            // screen.
            foreground(app.getPackageName());
            Thread.sleep(300);
            shadowOf(app).clearNextStartedActivities();
            prefs().putBoolean("use_pin", true);
            foreground(MAIL);
            unlock = awaitStarted(3000);
            assertEquals(PinUnlock.class.getName(), unlock.getComponent().getClassName());
            assertEquals(MAIL, unlock.getStringExtra("lock_package_name"));

            foreground(app.getPackageName());
            AppUtils.saveLastLoadPackage(app, MAIL);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            TestSupport.idle();
            // The screen-off broadcast clears the last unlocked package. The loop then gives
            // monitoring up to 150 × 20 ms = 3 s to stop.
            assertEquals("", prefs().getString("last_load_package_name"));
            for (int i = 0; i < 150 && service.get().monitoring; i++) Thread.sleep(20);
            assertFalse(service.get().monitoring);

            foreground(MAIL);
            shadowOf(app).clearStartedServices();
            shadowOf(app).clearNextStartedActivities();
            // Screen on starts LockService again. Running startCommand on the same controller
            // resumes monitoring, and Mail, still in front, is locked again.
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            TestSupport.idle();
            assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            service.startCommand(0, 0);
            assertEquals(MAIL, awaitStarted(3000).getStringExtra("lock_package_name"));
        } finally {
            // Stops the service's loop before destroy, so its thread does not keep starting
            // screens after the test.
            service.get().running = false;
            service.destroy();
        }
    }

    @Test
    public void lockServiceLetsUnlockedOwnLauncherAndReleasedAppsBeAndObeysSwitch() throws Exception {
        grantAccess();
        TestSupport.installApp("com.example.home", "Home", true);
        // Registers com.example.home as a MAIN/HOME/DEFAULT activity, which makes it the launcher.
        // It is locked, yet no unlock screen should appear.
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        lock("com.example.home", true);
        lock("com.example.notes", false);
        lock(MAIL, true);
        // Mail was just unlocked, so bringing it forward first must not lock it again.
        AppUtils.saveLastLoadPackage(app, MAIL);
        ServiceController<LockService> service = Robolectric.buildService(LockService.class).create().startCommand(0, 0);
        try {
            for (String pkg : new String[]{MAIL, "com.android.packageinstaller", "com.example.notes", app.getPackageName(), "com.example.home"}) {
                foreground(pkg);
                assertNull(pkg, awaitStarted(600));
                // While the package installer is in front, the last unlocked package stays Mail.
                if (pkg.endsWith("installer")) assertEquals(MAIL, prefs().getString("last_load_package_name"));
            }
            // By the end of the loop, switching away to the other apps has cleared the last
            // unlocked package.
            assertEquals("", prefs().getString("last_load_package_name"));
            prefs().putBoolean("app_lock_state", false);
            foreground(MAIL);
            // With the switch off, Mail in front opens nothing. Turning the switch back on locks
            // Mail without any new usage event.
            assertNull(awaitStarted(600));
            prefs().putBoolean("app_lock_state", true);
            assertEquals(MAIL, awaitStarted(3000).getStringExtra("lock_package_name"));
        } finally {
            service.get().running = false;
            service.destroy();
        }
    }

    @Test
    public void patternUnlockReleasesTheLockedAppOnlyForTheRightPattern() {
        AppUtils.savePattern(app, points(L));
        PatternUnlock screen = unlockScreen(PatternUnlock.class, MAIL);
        // The tip shows the locked app's label, and it comes back 500 ms after a wrong pattern.
        assertEquals("Mail", text(screen.tipText));
        draw(screen.patternView, 0, 0, 1, 0, 2, 0);
        assertEquals(app.getString(R.string.lock_need_to_unlock_wrong), text(screen.tipText));
        later(500);
        assertEquals("Mail", text(screen.tipText));
        // A wrong pattern records no unlocked package.
        assertEquals("", prefs().getString("last_load_package_name"));

        // Back leaves the screen running and sends the user to the launcher. The right pattern
        // drawn afterwards still unlocks Mail.
        screen.findViewById(R.id.btn_back).performClick();
        Intent home = next();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        draw(screen.patternView, L);
        assertEquals(MAIL, prefs().getString("last_load_package_name"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unlockScreenOfUnknownPackageNamesThisApp() {
        AppUtils.savePin(app, "0000");
        PinUnlock screen = unlockScreen(PinUnlock.class, "com.example.gone");
        // A package that is not installed has no label, so the screen shows this app's name. The
        // PIN still records that package as unlocked.
        assertEquals(app.getString(R.string.app_name), text(screen.tipText));
        press(screen.dialpadView, "0000");
        assertEquals("com.example.gone", prefs().getString("last_load_package_name"));
    }

    @Test
    public void fingerprintUnlocksWhenEnrolledAndIsHiddenWithoutHardware() {
        AppUtils.savePin(app, "7391");
        // One enrolled fingerprint with hardware present makes the screen show the icon and
        // listen.
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        PinUnlock screen = unlockScreen(PinUnlock.class, MAIL);
        assertEquals(View.VISIBLE, screen.fingerprintIcon.getVisibility());
        // A failed scan keeps the screen open and records nothing. A successful scan records Mail
        // and finishes the screen.
        fm.authenticationFails();
        TestSupport.idle();
        assertFalse(screen.isFinishing());
        assertEquals("", prefs().getString("last_load_package_name"));
        fm.authenticationSucceeds();
        TestSupport.idle();
        assertEquals(MAIL, prefs().getString("last_load_package_name"));
        assertTrue(screen.isFinishing());

        // The same screen built without hardware hides the icon.
        fm.setIsHardwareDetected(false);
        assertEquals(View.GONE, unlockScreen(PinUnlock.class, MAIL).fingerprintIcon.getVisibility());
    }

    @Test
    public void fingerprintSwitchedOffNeitherShowsNorListens() {
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        // With the lock_fingerprint setting off, the screen neither shows the icon nor starts
        // listening, even though a finger is enrolled.
        prefs().putBoolean("lock_fingerprint", false);
        PinSelfUnlock screen = Robolectric.buildActivity(PinSelfUnlock.class).setup().get();
        assertEquals(View.GONE, screen.fingerprintIcon.getVisibility());
        assertFalse(screen.isFingerprintAuthenticating());
    }
}
