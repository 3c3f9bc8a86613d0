/*
 * Shows the installed apps as a list in which a tap toggles an app's lock state and saves it, with
 * two category rows at the end that apply a sensitive or general set of locks in one step.
 * loadApps starts an AsyncTask that reports back through onAppsLoaded, and the reloadEnabled flag
 * lets exactly one reload be skipped, as after a configuration change. A local broadcast receiver
 * patches the list when an app is installed or removed and reloads it when a profile is applied.
 * Launching settings, the store or another app from the long-press menu sets
 * externalLaunchPending, which onStart then uses to remove the saved last-load package once.
 */
package com.renberen.applock.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.applock.R;
import com.renberen.applock.activity.MainActivity;
import com.renberen.applock.model.LockInfo;

import java.util.List;

import util.AppDatabase;
import util.AppListLoader;
import util.AppPreferences;
import util.AppUtils;

import adapter.AppListAdapter;

public class AppList extends Fragment
        implements AppListAdapter.AppItemListener, AppListLoader.AppListLoadCallback {

    /**
     * True from the moment the popup menu starts another screen until onStart runs again; it is
     * reset whenever starting the screen throws, so onStart removes the saved last-load package
     * only after a real launch.
     */
    public boolean externalLaunchPending;
    // Views
    public RecyclerView recyclerView;
    public TextView emptyView;
    public ProgressBar progressBar;

    // Variables
    public MainActivity activity;
    public AppListAdapter adapter;
    /**
     * Running loader, or null when no load is in progress; skipNextReload, cancelLoad and
     * onAppsLoaded all rely on that null meaning idle.
     */
    public AsyncTask loadTask;

    // Options menu items
    public MenuItem searchItem;

    /**
     * ProfileList sends the PROFILE_APPLIED action as a string literal, so that text must stay
     * equal to the constant here.
     */
    private static final String ACTION_APP_INSTALLED = "com.renberen.applock.APP_INSTALLED";
    private static final String ACTION_APP_REMOVED = "com.renberen.applock.APP_REMOVED";
    private static final String ACTION_PROFILE_APPLIED = "com.renberen.applock.PROFILE_APPLIED";
    /**
     * When false, the next loadApps call loads nothing and only sets this back to true, so exactly
     * one reload is skipped.
     */
    public boolean reloadEnabled = true;
    /**
     * Registered in onViewCreated and unregistered in onDestroyView, the same span in which
     * adapter exists, since every case here uses it.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A switch on a null String throws NullPointerException, so intents without an action
            // are dropped here.
            if (TextUtils.isEmpty(action)) return;
            switch (action) {
                case ACTION_APP_INSTALLED:
                    // The lock_info extra is passed on to the adapter without a null check.
                    LockInfo lockInfo = intent.getParcelableExtra("lock_info");
                    adapter.addItem(lockInfo, true);
                    break;
                case ACTION_APP_REMOVED:
                     // This reuses the variable declared in the installed case, because all cases
                     // of a switch share one scope.
                     lockInfo = intent.getParcelableExtra("lock_info");
                    adapter.removeItem(lockInfo);
                    break;
                // A profile can change the lock state of many apps, so the whole list is reloaded
                // instead of patched, even when a skip is pending.
                case ACTION_PROFILE_APPLIED:
                    reloadEnabled = true;
                    loadApps();
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is a MainActivity, whose lock and
        // navigation methods are called later.
        activity = (MainActivity) context; //cast context to a Activity type
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu never runs, and searchItem stays null.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_list, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.tv_empty);
        progressBar = view.findViewById(R.id.progress_bar);
        return view;
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must exist before the receiver is registered and before loadApps, since both
        // use it.
        adapter = new AppListAdapter(activity); // create new object
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        // Register broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_APP_INSTALLED);
        intentFilter.addAction(ACTION_APP_REMOVED);
        intentFilter.addAction(ACTION_PROFILE_APPLIED);
        // Local broadcasts only reach receivers inside this app's process.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, intentFilter);

        // show list of apps
        loadApps();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // If no load is running, the next loadApps call is skipped, so the list already shown is
        // kept.
        skipNextReload();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.app_list, menu);
        searchItem = menu.findItem(R.id.action_search);

        // The listener is attached only while search is expanded, and removed again on collapse,
        // so query changes are filtered only during a search.
        final SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.filter(newText); // filter apps by query
                // Scrolling to the top after each filter keeps the first matches in view.
                recyclerView.scrollToPosition(0);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens on each text change.
                return false;
            }
        };


        SearchView searchView = (SearchView) searchItem.getActionView();
        // Without this, SearchView caps its own width; MAX_VALUE lets it fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                searchView.setOnQueryTextListener(listener);
                activity.lockNavigation();
                emptyView.setVisibility(View.GONE); // hide view empty text
                adapter.filter(null);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                searchView.setOnQueryTextListener(null);
                activity.unlockNavigation();
                adapter.clearFilter(); // get the original list of apps
                updateVisibility(); // update visibility
                return true;
            }
        });
        // The menu can be built before onViewCreated, when adapter is still null; search then
        // stays hidden until updateVisibility shows it.
        searchItem.setVisible(adapter != null && !adapter.isEmpty()); // hide menu search if no app.
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops a running load after the views are gone.
        cancelLoad();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public boolean onItemLongClick(View view, LockInfo lockInfo) {
        // category items have no popup menu
        if (lockInfo.isSensitiveCategory() || lockInfo.isGeneralCategory()) {
            onItemClick(view, lockInfo); // apply the sensitive/general app category
            return true;
        }

        PopupMenu popup = new PopupMenu(activity, view);
        popup.inflate(R.menu.item_app_popup);
        // System apps lose the store and uninstall entries.
        if ((lockInfo.getAppInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            popup.getMenu().removeItem(R.id.action_view_on_google_play);
            popup.getMenu().removeItem(R.id.action_uninstall);
        }

        final String packageName = lockInfo.getPackageName();
        popup.setOnMenuItemClickListener((MenuItem item) -> handleAppMenuItem(packageName, item));
        popup.show();
        return true;
    }

    /**
     * Each launch sets externalLaunchPending before startActivity and clears it if starting throws
     * or nothing can be launched, so the flag stays set only when another screen really opened;
     * returns true for the four handled ids.
     */
    private boolean handleAppMenuItem(String packageName, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_app_info:
                try {
                    externalLaunchPending = true;
                    // The details screen is shown by the settings app, so its package is recorded,
                    // not the inspected one.
                    AppUtils.saveLastLoadPackage(activity, "com.android.settings");
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + packageName));
                    startActivity(intent);
                } catch (Exception ignored) {
                    externalLaunchPending = false;
                }
                return true;

            case R.id.action_open_app:
                try {
                    PackageManager pm = activity.getPackageManager();
                    // This returns null for packages with no launchable activity; then nothing
                    // starts and the flag stays false.
                    Intent intent = pm.getLaunchIntentForPackage(packageName);
                    if (intent != null) {
                        externalLaunchPending = true;
                        AppUtils.saveLastLoadPackage(activity, packageName);
                        // NEW_TASK with CLEAR_TASK starts the app in a fresh task of its own,
                        // dropping any activities already in it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        externalLaunchPending = false;
                    }
                } catch (Exception ignored) {
                    externalLaunchPending = false;
                }

                return true;

            case R.id.action_uninstall:
                try {
                    externalLaunchPending = true;
                    // The uninstall dialog is also recorded under the settings package.
                    AppUtils.saveLastLoadPackage(activity, "com.android.settings");
                    Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,
                            Uri.parse("package:" + packageName));
                    startActivity(intent);
                } catch (Exception ignored) {
                    externalLaunchPending = false;
                }
                return true;

            case R.id.action_view_on_google_play:
                // The flag takes the helper's result, so it is set only when the helper reports
                // that a store screen was opened.
                externalLaunchPending = AppUtils.openAppInStore(activity, packageName);
                return true;

            default:
                // Unknown ids return false so the popup treats them as not handled.
                return false;
        }
    }

    @Override
    public void onItemClick(View view, LockInfo lockInfo) {
        // A category row changes many apps at once; each LockInfo in the list the adapter returns
        // is written to the database.
        if (lockInfo.isSensitiveCategory()) {
            saveLockInfos(adapter.applySensitiveCategory());
        } else if (lockInfo.isGeneralCategory()) {
            saveLockInfos(adapter.applyGeneralCategory());
        } else {
            // An ordinary row flips its own state, saves it, and then redraws only that item.
            lockInfo.setLocked(!lockInfo.isLocked());
            AppDatabase.getInstance(activity).saveLockInfo(lockInfo);
            adapter.updateItem(lockInfo);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart also runs when the user comes back from a screen launched from the popup menu,
        // which is when the saved package is removed.
        if (externalLaunchPending) {
            AppPreferences.getInstance(activity).remove("last_load_package_name");
            externalLaunchPending = false;
        }
    }

    @Override
    public void onAppsLoaded(List<LockInfo> lockInfoList) {
        // Cleared first so isLoading-style checks and skipNextReload see the fragment as idle.
        loadTask = null;
        // The two category rows are appended after the loaded apps, so the loader must hand over a
        // list that accepts add.
        lockInfoList.add(LockInfo.newSensitiveCategory());
        lockInfoList.add(LockInfo.newGeneralCategory());
        adapter.setItems(lockInfoList);
        progressBar.setVisibility(View.GONE);
        updateVisibility();
    }

    /**
     * cancel(true) may interrupt the worker thread; loadTask is set to null in every case so a new
     * load can start.
     */
    public final void cancelLoad() {
        if (loadTask != null) {
            if (!loadTask.isCancelled()) loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Only takes effect when idle: after a rotation with no load running, the flag becomes false,
     * the next loadApps only sets it back to true, and the call after that loads again; during a
     * load the flag is left alone so the next call reloads.
     */
    public void skipNextReload() {
        if (loadTask == null) reloadEnabled = false;
    }

    /**
     * Any running load is cancelled before a new one starts, so at most one loader reports back.
     */
    public final void loadApps() {

        if (reloadEnabled) {
            cancelLoad();
            progressBar.setVisibility(View.VISIBLE); // show progress bar
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // execute returns the task, which is kept so cancelLoad can stop it.
            loadTask = new AppListLoader(activity, this).execute();
        } else {
            // Don't reload the app list.
            reloadEnabled = true;
        }
    }

    /**
     * searchItem is null until the options menu is built, hence the null checks; search is hidden
     * whenever the list is empty.
     */
    public final void updateVisibility() {
        if (adapter.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            // disable search menu
            if (searchItem != null) searchItem.setVisible(false);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // enable search menu
            if (searchItem != null) searchItem.setVisible(true);
        }
    }

    /**
     * adapter is null before onViewCreated, so a call made then does nothing.
     */
    public void refreshAdapter() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Writes each item with its own database call; an empty list writes nothing.
     */
    public final void saveLockInfos(List<LockInfo> lockInfoList) {
        for (LockInfo lockInfo : lockInfoList) {
            AppDatabase.getInstance(activity).saveLockInfo(lockInfo); //save to database
        }
    }
}
