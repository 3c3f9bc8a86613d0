/*
 * Robolectric tests that drive the real service, activities and fragments, then check results
 * through stored(), which reads the database rows, and texts(), which reads the rows a
 * RecyclerView has laid out. setUp resets shared state and installs the apps before each test.
 * sync() runs the app-list load synchronously, and main() or open() then builds MainActivity with
 * its first-run prompts preset. The helpers find rows by their text, press dialog buttons and pull
 * the popup menu list out of the window manager's root views; each one idles afterwards so that
 * posted main-thread work and background tasks settle before an assertion.
 */
package com.renberen.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.JobIntentService;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.textfield.TextInputLayout;
import com.renberen.applock.activity.MainActivity;
import com.renberen.applock.activity.NewAppInstallLocker;
import com.renberen.applock.activity.ProfileAppSelector;
import com.renberen.applock.fragment.AppList;
import com.renberen.applock.fragment.ProfileList;
import com.renberen.applock.model.LockInfo;
import com.renberen.applock.model.Profile;
import com.renberen.applock.receiver.AppLockDeviceAdminReceiver;
import com.renberen.applock.service.LoadAppListService;
import com.renberen.applock.service.LockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import util.AppDatabase;
import util.AppPreferences;

/**
 * Issue 4: the app list, profiles and package events, one test a job, then the rules they rest on.
 * Five apps of our own are installed: two sensitive, two regular, one regular system app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class AppListJobsTest {
    /**
     * Shared by several tests because its label changes in one, its popup is opened in another,
     * and it is uninstalled in a third.
     */
    private static final String MAPS = "com.example.maps";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppDatabase db;
    private AppPreferences prefs;
    /**
     * Kept so a test can replay lifecycle steps, such as stop and restart, on the activity it
     * opened.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.installApp("com.whatsapp", "WhatsApp", false);
        TestSupport.installApp("com.instagram.android", "Instagram", false);
        TestSupport.installApp(MAPS, "Maps", false);
        TestSupport.installApp("com.example.notes", "Notes", false);
        // The last argument marks the app as a system app; only Calculator gets true, and the
        // popup test shows it gets a shorter menu.
        TestSupport.installApp("com.example.calc", "Calculator", true);
        db = AppDatabase.getInstance(app);
        prefs = AppPreferences.getInstance(app);
    }

    private static void sync() {
        // onHandleWork is called directly, so the load runs on the test thread instead of being
        // enqueued through JobIntentService; idling afterwards lets posted results, such as the
        // completion broadcast, arrive.
        Robolectric.buildService(LoadAppListService.class).create().get().onHandleWork(new Intent());
        TestSupport.idle();
    }

    /** Syncs the apps and opens the main screen, its first-run questions answered before. */
    private MainActivity main() {
        sync();
        return open();
    }

    /** Opens the main screen, its first-run questions answered before. */
    private MainActivity open() {
        // Presetting the security email and turning off the administrator question keeps
        // MainActivity from raising these prompts, so the latest dialog is the one a test opens
        // itself.
        prefs.putString("security_email", "me@example.com");
        prefs.putBoolean("ask_administrator_permission", false);
        // setup() takes the activity through create, start, resume and visible before the test
        // reads its views.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        return controller.get();
    }

    private static AppList appList(MainActivity activity) {
        // Page 0 of the pager is the app list and page 1 is the profile list; tests cast them to
        // those fragment types.
        return (AppList) activity.pagerAdapter.getItem(0);
    }

    /** Stored apps by name, a locked one marked with "*". */
    private String stored() {
        List<String> names = new ArrayList<>();
        // Appending "*" to locked apps lets one string check both names and lock state; sorting
        // removes any dependence on database order, giving for example [Calculator, Maps*].
        for (LockInfo info : db.queryAll()) names.add(info.getAppName() + (info.isLocked() ? "*" : ""));
        Collections.sort(names);
        return names.toString();
    }

    /** The texts of the rows a list shows. */
    private static List<String> texts(RecyclerView list) {
        TestSupport.idle();
        List<String> texts = new ArrayList<>();
        // Only laid-out children are read, so a row scrolled out of view would be missing; the
        // tall screen in @Config lets all seven rows of the app list lay out.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_name);
            // Profile rows carry their name in tv_profile_name, while app and category rows use
            // tv_name.
            if (name == null) name = list.getChildAt(i).findViewById(R.id.tv_profile_name);
            texts.add(name.getText().toString());
        }
        return texts;
    }

    private static String lockedRows(AppList list) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's own locked entries, so the result shows what the list holds,
        // separately from the database.
        for (LockInfo info : list.adapter.getSelectedPackages()) names.add(info.getAppName());
        return names.toString();
    }

    private static View row(RecyclerView list, String text) {
        TestSupport.idle();
        // A missing text gives index -1, and getChildAt(-1) returns null, so the caller then fails
        // with a NullPointerException.
        return list.getChildAt(texts(list).indexOf(text));
    }

    private static void click(RecyclerView list, String... texts) {
        for (String text : texts) {
            row(list, text).performClick();
            TestSupport.idle();
        }
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.idle();
    }

    /** The list of the popup menu on screen. */
    private static ListView popup() throws Exception {
        // A popup menu lives in its own window outside the activity's view tree, so its list is
        // looked for among WindowManagerGlobal's root views, reached by reflection.
        Object global = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
        List<View> roots = ReflectionHelpers.getField(global, "mViews");
        // The last root is the most recently added window, which is the popup just opened.
        return find(roots.get(roots.size() - 1));
    }

    private static ListView find(View view) {
        // Depth-first search that returns the first ListView it meets; a leaf that is not a
        // ViewGroup skips the loop and gives null.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void uninstall(String packageName) {
        // Removing the launcher activity as well as the package makes the app disappear from both
        // launcher queries and package lookups.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(packageName, packageName + ".Main"));
        shadowOf(app.getPackageManager()).removePackage(packageName);
    }

    private void tellPackage(String action, String packageName) {
        // The package: URI carries the package name as its scheme-specific part, in the same form
        // as the system's package broadcasts.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        TestSupport.idle();
    }

    @Test
    public void syncStoresLauncherAppsAndLaterAppliesChanges() {
        List<Intent> done = new ArrayList<>();
        // Counts completion broadcasts sent through LocalBroadcastManager; each sync should add
        // exactly one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(intent);
            }
        }, new IntentFilter("com.renberen.applock.LOAD_APP_LIST_COMPLETED"));
        sync();
        assertTrue(prefs.getBoolean("lock_is_init_db"));
        assertEquals("[Calculator, Instagram, Maps, Notes, WhatsApp]", stored());
        assertEquals(1, done.size());

        LockInfo whatsapp = db.getLockInfo("com.whatsapp");
        whatsapp.setLocked(true);
        db.saveLockInfo(whatsapp);
        uninstall("com.example.notes");
        // Installing Maps again under a new label checks that a resync updates stored names.
        TestSupport.installApp(MAPS, "City Maps", false);
        TestSupport.installApp("com.example.chat", "Chat", false);
        sync();
        // After the second sync WhatsApp keeps its lock, Notes is gone, Maps has its new label and
        // Chat is added, so the sync merges into the stored rows instead of rebuilding them.
        assertEquals("[Calculator, Chat, City Maps, Instagram, WhatsApp*]", stored());
        assertEquals(2, done.size());
    }

    @Test
    public void tapsLockAnAppAndTheCategories() {
        MainActivity activity = main();
        RecyclerView list = appList(activity).recyclerView;
        String sensitive = activity.getString(R.string.category_sensitive_apps);
        String general = activity.getString(R.string.category_general_apps);
        // Apps come first in alphabetical order, followed by the two category rows, sensitive
        // before general.
        assertEquals(Arrays.asList("Calculator", "Instagram", "Maps", "Notes", "WhatsApp", sensitive, general),
                texts(list));
        click(list, "Maps");
        assertEquals("[Calculator, Instagram, Maps*, Notes, WhatsApp]", stored());
        // Tapping the sensitive category locks Instagram and WhatsApp and leaves the existing Maps
        // lock in place.
        click(list, sensitive);
        assertEquals("[Calculator, Instagram*, Maps*, Notes, WhatsApp*]", stored());
        // A second tap on sensitive unlocks its group; tapping general then locks Calculator and
        // Notes while Maps stays locked, which shows the system app Calculator belongs to the
        // general group.
        click(list, sensitive, general);
        assertEquals("[Calculator*, Instagram, Maps*, Notes*, WhatsApp]", stored());
    }

    @Test
    public void withNoAppStoredTheListShowsItsEmptyTextWithoutSearch() {
        // open() without a sync leaves the database empty; main() then syncs and builds a second
        // activity, replacing the controller.
        AppList empty = appList(open());
        assertEquals(View.VISIBLE, empty.emptyView.getVisibility());
        assertEquals(View.GONE, empty.recyclerView.getVisibility());
        assertFalse(empty.searchItem.isVisible());
        AppList stored = appList(main());
        assertEquals(View.GONE, stored.emptyView.getVisibility());
        assertEquals(View.VISIBLE, stored.recyclerView.getVisibility());
        assertTrue(stored.searchItem.isVisible());
    }

    @Test
    public void searchShowsMatchingAppsAndHoldsTheNavigation() {
        MainActivity activity = main();
        AppList list = appList(activity);
        list.searchItem.expandActionView();
        ((SearchView) list.searchItem.getActionView()).setQuery("AT", false);
        assertEquals(Arrays.asList("Calculator", "WhatsApp"), texts(list.recyclerView));
        // While search is open the tabs are hidden, page swiping is off and the drawer is locked
        // closed.
        assertEquals(View.GONE, activity.tabLayout.getVisibility());
        assertFalse(activity.viewPager.swipeEnabled);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
        list.searchItem.collapseActionView();
        // Collapsing the search brings back all seven rows and restores the tabs, swiping and
        // drawer.
        assertEquals(7, texts(list.recyclerView).size());
        assertEquals(View.VISIBLE, activity.tabLayout.getVisibility());
        assertTrue(activity.viewPager.swipeEnabled);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void appPopupStartsTheScreenOfTheChosenEntry() throws Exception {
        MainActivity activity = main();
        RecyclerView list = appList(activity).recyclerView;
        // The popup entries in order are app details, open, uninstall and store page; allowed is
        // the package each entry records in last_load_package_name before starting its screen, so
        // the open entry records Maps itself.
        String[] actions = {Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Intent.ACTION_MAIN,
                Intent.ACTION_UNINSTALL_PACKAGE, Intent.ACTION_VIEW};
        String[] allowed = {"com.android.settings", MAPS, "com.android.settings", "com.android.vending"};
        for (int i = 0; i < actions.length; i++) {
            row(list, "Maps").performLongClick();
            TestSupport.idle();
            ListView menu = popup();
            assertEquals(4, menu.getAdapter().getCount());
            menu.performItemClick(null, i, 0);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(actions[i], started.getAction());
            // The intent's URI form is also the failure message, so a failure shows where the
            // package name was expected.
            assertTrue(started.toUri(0), started.toUri(0).contains(MAPS));
            assertEquals(allowed[i], prefs.getString("last_load_package_name"));
        }
        controller.pause().stop().restart().start().resume();
        // Stopping and restarting the activity resets last_load_package_name to an empty string.
        assertEquals("", prefs.getString("last_load_package_name"));
        row(list, "Calculator").performLongClick();
        TestSupport.idle();
        // Calculator, the system app, gets two popup entries, while Maps gets four.
        assertEquals(2, popup().getAdapter().getCount());
    }

    @Test
    public void selectorSavesANewProfileAndUpdatesAnEditedOne() {
        sync();
        // Without extra_profile the selector starts a new profile.
        ProfileAppSelector selector = Robolectric.buildActivity(ProfileAppSelector.class).setup().get();
        TestSupport.idle();
        selector.fab.performClick();
        // With nothing selected the fab only shows a toast and opens no dialog.
        assertEquals(selector.getString(R.string.msg_please_choose_at_least_one), ShadowToast.getTextOfLatestToast());
        click(selector.recyclerView, "WhatsApp", "Maps");
        selector.fab.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting with an empty name sets the error on the input layout and leaves the dialog
        // open.
        assertEquals(selector.getString(R.string.not_be_empty),
                String.valueOf(((TextInputLayout) dialog.findViewById(R.id.til_profile_name)).getError()));
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_profile_name)).setText("Work");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(selector.isFinishing());
        Profile profile = db.queryProfiles().get(0);
        assertEquals("Work", profile.getProfileName());
        // The locked packages are stored as a single space-separated text.
        assertEquals("com.whatsapp " + MAPS, profile.getLockedPackagesText());

        ProfileAppSelector editor = Robolectric.buildActivity(ProfileAppSelector.class,
                new Intent(app, ProfileAppSelector.class).putExtra("extra_profile", profile)).setup().get();
        TestSupport.idle();
        assertEquals(2, editor.adapter.getSelectedPackages().size());
        // Taps toggle the selection: Maps is turned off and Notes is turned on.
        click(editor.recyclerView, "Maps", "Notes");
        editor.fab.performClick();
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.et_profile_name);
        // The name dialog opens filled with the profile's current name.
        assertEquals("Work", name.getText().toString());
        name.setText("Home");
        press(DialogInterface.BUTTON_POSITIVE);
        // Saving an edited profile overwrites its row rather than adding a second one.
        assertEquals(1, db.queryProfiles().size());
        assertEquals("Home", db.queryProfiles().get(0).getProfileName());
        assertEquals("com.whatsapp com.example.notes", db.queryProfiles().get(0).getLockedPackagesText());
    }

    @Test
    public void profileListActivatesAndDeletesAProfile() throws Exception {
        sync();
        Profile profile = new Profile();
        profile.setProfileName("Chats");
        // The profile holds WhatsApp and Notes, while Maps is locked separately, so activating the
        // profile shows whether apps outside it get unlocked.
        profile.setLockedApps(new ArrayList<>(Arrays.asList(db.getLockInfo("com.whatsapp"),
                db.getLockInfo("com.example.notes"))));
        db.insertProfile(profile);
        LockInfo maps = db.getLockInfo(MAPS);
        maps.setLocked(true);
        db.saveLockInfo(maps);
        MainActivity activity = main();
        activity.viewPager.setCurrentItem(1);
        TestSupport.idle();
        activity.fab.performClick();
        // On the profile page the fab starts the selector for a new profile.
        assertEquals(ProfileAppSelector.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ProfileList profiles = (ProfileList) activity.pagerAdapter.getItem(1);
        RecyclerView list = profiles.recyclerView;
        // Stored profiles are listed before the two built-in group rows, with general before
        // sensitive on this page.
        assertEquals(Arrays.asList("Chats", activity.getString(R.string.category_general_apps),
                activity.getString(R.string.category_sensitive_apps)), texts(list));
        click(list, "Chats");
        press(DialogInterface.BUTTON_POSITIVE);
        // After confirmation, exactly the profile's apps are locked and Maps is unlocked.
        assertEquals("[Calculator, Instagram, Maps, Notes*, WhatsApp*]", stored());
        // The app list's adapter shows the change without the activity being reopened.
        assertEquals("[Notes, WhatsApp]", lockedRows(appList(activity)));

        for (int item = 0; item < 2; item++) {
            // Each pass opens a fresh row menu: item 0 starts the editor with the profile, and
            // item 1 asks whether to delete it.
            row(list, "Chats").findViewById(R.id.btn_menu).performClick();
            TestSupport.idle();
            popup().performItemClick(null, item, 0);
            TestSupport.idle();
        }
        Profile edited = shadowOf(activity).getNextStartedActivity().getParcelableExtra("extra_profile");
        assertEquals("Chats", edited.getProfileName());
        // Accepting the delete prompt removes the profile from the database.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(db.queryProfiles().isEmpty());
        // The two built-in group rows stay in the adapter after the stored profile is deleted.
        assertEquals(2, profiles.adapter.getItemCount());
    }

    @Test
    public void newAppIsOfferedForLockingAndPackageChangesReachTheList() {
        MainActivity activity = main();
        AppList list = appList(activity);
        // LockService is created so that its handling of package events is running when the
        // broadcasts below are sent.
        Robolectric.buildService(LockService.class).create();
        String[] packages = {"com.example.chat", "com.example.game"};
        int[] answers = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int i = 0; i < 2; i++) {
            TestSupport.installApp(packages[i], "App " + i, false);
            tellPackage(Intent.ACTION_PACKAGE_ADDED, packages[i]);
            // A new app is not locked on install; it is only offered through NewAppInstallLocker.
            assertFalse(db.isLocked(packages[i]));
            Intent prompt = shadowOf(app).getNextStartedActivity();
            assertEquals(NewAppInstallLocker.class.getName(), prompt.getComponent().getClassName());
            Robolectric.buildActivity(NewAppInstallLocker.class, prompt).setup();
            // The positive answer locks App 0, and the negative answer leaves App 1 stored but
            // unlocked.
            press(answers[i]);
        }
        assertEquals("[App 0*, App 1, Calculator, Instagram, Maps, Notes, WhatsApp]", stored());
        TestSupport.installApp("com.example.notes", "Notepad", false);
        tellPackage(Intent.ACTION_PACKAGE_ADDED, "com.example.notes");
        // A package that is already stored gets its new label on reinstall, but no prompt starts.
        assertNull(shadowOf(app).getNextStartedActivity());
        uninstall(MAPS);
        tellPackage(Intent.ACTION_PACKAGE_REMOVED, MAPS);
        // The removal broadcast deletes Maps from storage, and the open list drops its row.
        assertEquals("[App 0*, App 1, Calculator, Instagram, Notepad, WhatsApp]", stored());
        assertEquals(Arrays.asList("App 0", "App 1", "Calculator", "Instagram", "Notepad", "WhatsApp"),
                texts(list.recyclerView).subList(0, 6));
        // Only App 0 is marked locked in the adapter, matching the "*" in the stored list.
        assertEquals("[App 0]", lockedRows(list));
    }

    @Test
    public void bootAndUpdateReloadTheListAndStartTheLockWhileOn() {
        // JobIntentService keeps the JobScheduler of the first test that enqueued: drop it
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        for (boolean on : new boolean[]{true, false}) {
            // The first pass relies on app_lock_state being on after setUp; the second pass turns
            // it off.
            if (!on) prefs.putBoolean("app_lock_state", false);
            for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
                app.sendBroadcast(new Intent(action));
                TestSupport.idle();
                // Both boot and self-update must leave job 6794 pending whether the lock is on or
                // off; cancelAll clears it so the next action is checked on its own.
                assertNotNull(action, jobs.getPendingJob(6794));
                jobs.cancelAll();
                Intent service = shadowOf(app).getNextStartedService();
                // LockService must start only while app_lock_state is on, and must not start at
                // all when it is off.
                assertEquals(action, on, service != null
                        && service.getComponent().getClassName().equals(LockService.class.getName()));
            }
        }
        // With no test purchase added, the broadcasts mark billing_2_updated; in the last test an
        // unverified purchase keeps it false.
        assertTrue(prefs.getBoolean("billing_2_updated"));
    }

    @Test
    public void adminRowAddsAndRemovesTheDeviceAdmin() {
        MainActivity activity = main();
        ComponentName admin = new ComponentName(app, AppLockDeviceAdminReceiver.class);
        View row = activity.findViewById(R.id.nav_administrator);
        // The first tap asks for confirmation and then requests ADD_DEVICE_ADMIN for the app's own
        // receiver.
        row.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.app.action.ADD_DEVICE_ADMIN", add.getAction());
        assertEquals(admin, add.getParcelableExtra("android.app.extra.DEVICE_ADMIN"));
        // The shadow makes the admin active before the result is delivered, so the switch reflects
        // the real state when the result returns.
        shadowOf(activity.devicePolicyManager).setActiveAdmin(admin);
        shadowOf(activity).receiveResult(add, MainActivity.RESULT_OK, null);
        assertTrue(activity.adminSwitch.isChecked());

        row.performClick();
        // A tap while the admin is active asks for confirmation and then removes it, turning the
        // switch off.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.devicePolicyManager.isAdminActive(admin));
        assertFalse(activity.adminSwitch.isChecked());

        // The receiver's warning for a disable request is the disabled-status string.
        assertEquals(activity.getString(R.string.admin_receiver_status_disabled), new AppLockDeviceAdminReceiver()
                .onDisableRequested(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)));
    }

    @Test
    public void listLeavesOutGoneAppsAndLongPressOnAPartlyLockedGroupLocksItAll() {
        LockInfo gone = new LockInfo("com.example.gone");
        gone.setAppName("Gone");
        // A stored package that is not installed stays in the database but is left out of the
        // list.
        db.saveLockInfo(gone);
        MainActivity activity = main();
        RecyclerView list = appList(activity).recyclerView;
        assertFalse(texts(list).contains("Gone"));
        click(list, "WhatsApp");
        // With only WhatsApp locked, the sensitive group is partly locked; a long press locks
        // Instagram too instead of unlocking the group, and Gone keeps its row.
        row(list, activity.getString(R.string.category_sensitive_apps)).performLongClick();
        assertEquals("[Calculator, Gone, Instagram*, Maps, Notes, WhatsApp*]", stored());
    }

    @Test
    public void builtInProfilesLockExactlyTheirGroup() {
        MainActivity activity = main();
        activity.viewPager.setCurrentItem(1);
        RecyclerView list = ((ProfileList) activity.pagerAdapter.getItem(1)).recyclerView;
        click(list, activity.getString(R.string.category_sensitive_apps));
        // A built-in profile row, after confirmation, locks its own group and unlocks every other
        // app.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Calculator, Instagram*, Maps, Notes, WhatsApp*]", stored());
        // A long press on a built-in profile row asks the same question as a tap.
        row(list, activity.getString(R.string.category_general_apps)).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Calculator*, Instagram, Maps*, Notes*, WhatsApp]", stored());
    }

    @Test
    public void packageEventsWithoutAPromptLeaveTheRowsAsTheyAre() {
        sync();
        Robolectric.buildService(LockService.class).create();
        // A removal marked EXTRA_REPLACING is treated as an update, so Maps stays stored.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + MAPS))
                .putExtra(Intent.EXTRA_REPLACING, true));
        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.service";
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = service.packageName;
        // A package with no launcher activity is not added to storage.
        shadowOf(app.getPackageManager()).installPackage(service);
        tellPackage(Intent.ACTION_PACKAGE_ADDED, service.packageName);
        // With the lock off, a new launcher app is still stored, but no prompt activity starts.
        prefs.putBoolean("app_lock_state", false);
        TestSupport.installApp("com.example.chat", "Chat", false);
        tellPackage(Intent.ACTION_PACKAGE_ADDED, "com.example.chat");
        assertEquals("[Calculator, Chat, Instagram, Maps, Notes, WhatsApp]", stored());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void updateCheckLeavesAnUnverifiedProPurchaseUnsettled() throws Exception {
        // The test name calls this pro purchase unverified; after the update broadcast,
        // billing_2_updated stays false.
        BillingClient.addTestPurchase(new Purchase("{\"productId\":\"com.renberen.applock.pro\","
                + "\"purchaseState\":1,\"purchaseToken\":\"t\"}", "c2lnbg=="));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        TestSupport.idle();
        assertFalse(prefs.getBoolean("billing_2_updated"));
    }
}
