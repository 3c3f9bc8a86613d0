/*
 * Lets the user tick apps for a lock profile and save them under a name, either updating the
 * profile passed in the intent or inserting a new one. Each onStart hides the list, cancels any
 * running load and starts an AppListLoader with this activity as its callback; onAppsLoaded then
 * ticks apps already in the edited profile, appends two category rows and reveals the list, fab
 * and search item. Tapping the fab takes the adapter's selection, asks for a name in a dialog,
 * writes the profile through AppDatabase and finishes. The task field doubles as a
 * load-in-progress flag that the search-collapse and scroll handlers read before showing or
 * extending the fab.
 */
package com.renberen.applock.activity;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.renberen.applock.R;
import com.renberen.applock.model.LockInfo;
import com.renberen.applock.model.Profile;

import java.util.ArrayList;
import java.util.List;

import util.AppDatabase;
import util.AppListLoader;
import util.AppUtils;
import util.ScrollVisibilityListener;

import adapter.AppListAdapter;

public class ProfileAppSelector extends BaseActivity implements AppListAdapter.AppItemListener,
        AppListLoader.AppListLoadCallback {
    /**
     * Non-null only while a load started in onStart is running; onAppsLoaded and cancelTask reset
     * it to null.
     */
    public AsyncTask task;
    public AppListAdapter adapter;
    public MenuItem searchMenuItem;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;

    public ExtendedFloatingActionButton fab;
    /**
     * When null, saveProfile inserts a new profile instead of updating this one.
     */
    public Profile profile;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_app_selector);

        Toolbar toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        fab = findViewById(R.id.fab);


        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        fab.setOnClickListener(this::showProfileNameDialog);

        adapter = new AppListAdapter(this);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // The search item's expand handler removes this listener and its collapse handler adds it
        // back, so the fab is not resized while searching.
        recyclerView.addOnScrollListener(scrollListener);
        // Set when an existing profile is being edited
        profile = getIntent().getParcelableExtra("extra_profile");

    }

    private void showProfileNameDialog(View v) {
        // The selection is read once, when the fab is tapped, and this same list is what
        // saveProfile stores.
        final ArrayList<LockInfo> lockedApps = adapter.getSelectedPackages();
        if (lockedApps.isEmpty()) {
            Toast.makeText(this, R.string.msg_please_choose_at_least_one, Toast
                    .LENGTH_SHORT).show();
            return;
        }
        // The positive button gets a null listener here and a real one after show(), because the
        // default button handling would dismiss the dialog even when the name is empty.
        final AlertDialog alertDialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.profile_name)
                .setView(R.layout.dialog_profile_name)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // These views exist only after show() has built the dialog's content, so the lookups must
        // follow it.
        TextInputLayout tilProfileName = alertDialog.findViewById(R.id.til_profile_name);
        EditText etProfileName = alertDialog.findViewById(R.id.et_profile_name);
        if (profile != null) {
            etProfileName.setText(profile.getProfileName());
        }

        // One Runnable instance is shared so saveProfile can cancel a pending clear with
        // removeCallbacks before posting it again.
        Runnable runnable = () -> clearError(tilProfileName);
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(button -> saveProfile(tilProfileName, runnable, etProfileName, lockedApps, alertDialog, button));

    }

    public static void clearError(TextInputLayout textInputLayout) {
        textInputLayout.setError(null);
    }

    /**
     * Trims the name, so "  " becomes "" and fails. It then keeps the dialog open with an error,
     * or stores the selection and closes both the dialog and the activity.
     */
    private void saveProfile(TextInputLayout tilProfileName, Runnable runnable, EditText etProfileName, ArrayList<LockInfo> lockedApps, AlertDialog alertDialog, View button) {
        // Without this, taps at 0 s and 0.6 s would have the first post clear the second error at
        // 1.0 s instead of 1.6 s.
        tilProfileName.removeCallbacks(runnable);
        String profileName = etProfileName.getText().toString().trim();
        if (TextUtils.isEmpty(profileName)) {
            tilProfileName.setError(getString(R.string.not_be_empty));
            // Clear the error again after a second
            tilProfileName.postDelayed(runnable, 1000);
            return;
        }
        if (profile != null) {
            profile.setProfileName(profileName);
            profile.setLockedApps(lockedApps);
            AppDatabase.getInstance(this).updateProfile(profile);
        } else {
            // This local shadows the field, so the field stays null on the insert path.
            Profile profile = new Profile();
            profile.setProfileName(profileName);
            profile.setLockedApps(lockedApps);
            AppDatabase.getInstance(this).insertProfile(profile);
        }
        alertDialog.dismiss();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_app_selector, menu);

        // Kept so onStart and onAppsLoaded can toggle the item; it stays null until the menu is
        // created, hence their null checks.
        searchMenuItem = menu.findItem(R.id.action_search);

        final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView itself.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.filter(newText);
                // Filtering changes which rows exist, so the list is moved back to the top.
                recyclerView.scrollToPosition(0);
                return true;
            }
        };

        final SearchView searchView = ((SearchView) searchMenuItem.getActionView());
        // Integer.MAX_VALUE lets the expanded SearchView take the whole toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The query listener is attached only while the search is expanded, so
                // adapter.filter runs only for text typed into the open search.
                searchView.setOnQueryTextListener(queryListener);
                adapter.filter(null);
                recyclerView.removeOnScrollListener(scrollListener);
                fab.hide();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchView.setOnQueryTextListener(null);
                adapter.clearFilter();
                // The fab only returns if no load is running; otherwise onAppsLoaded shows it.
                if (task == null) {
                    fab.show();
                }
                recyclerView.addOnScrollListener(scrollListener);
                return true;
            }
        });

        // The menu can be created before or after loading ends, so the item is shown only if the
        // adapter already holds rows.
        searchMenuItem.setVisible(adapter != null && !adapter.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // List, fab and search stay hidden until onAppsLoaded shows them again.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        fab.hide();

        if (searchMenuItem != null) {
            searchMenuItem.setVisible(false);
        }

        // Cancelling first keeps at most one load tracked in task when onStart runs again.
        cancelTask();

        // execute() returns the running AsyncTask, kept so cancelTask can stop it.
        task = new AppListLoader(this, this).execute();
    }

    @Override
    public void onStop() {
        // Each later onStart starts a fresh load, and onAppsLoaded replaces the adapter's rows
        // with its result.
        cancelTask();
        super.onStop();
    }

    public final void cancelTask() {
        if (task != null) {
            // An already cancelled task is not cancelled again, but the field is cleared either
            // way.
            if (!task.isCancelled()) {
                task.cancel(true);
            }
            task = null;
        }
    }

    @Override
    public void onItemClick(View itemView, LockInfo lockInfo) {
        // Category rows apply a group selection through the adapter instead of being ticked
        // themselves.
        if (lockInfo.isSensitiveCategory()) {
            adapter.applySensitiveCategory();
        } else if (lockInfo.isGeneralCategory()) {
            adapter.applyGeneralCategory();
        } else {
            // Toggles the tick and asks the adapter to redraw that row.
            lockInfo.setLocked(!lockInfo.isLocked());
            adapter.updateItem(lockInfo);
        }
    }

    @Override
    public boolean onItemLongClick(View itemView, LockInfo lockInfo) {
        // A long press acts like a tap, and returning true consumes it.
        onItemClick(itemView, lockInfo);
        return true;
    }

    @Override
    public void onAppsLoaded(List<LockInfo> result) {
        // Clearing task first marks loading as finished, which lets scroll-up extend the fab and
        // search-collapse show it.
        task = null;

        // Pre-select the apps already locked by the edited profile
        if (profile != null) {
            // Each app's tick is set from the profile. If the profile holds A and B and the list
            // is A and C, then A is ticked and C is explicitly unticked.
            for (LockInfo info : result) {
                info.setLocked(AppUtils.containsLockInfo(profile.getLockedApps(), info.getPackageName()));
            }
        }
        // The category rows are added after the pre-selection loop, so they are never matched
        // against the profile and they end up at the list's end.
        result.add(LockInfo.newSensitiveCategory());
        result.add(LockInfo.newGeneralCategory());

        adapter.setItems(result);

        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        fab.show();

        // When the menu does not exist yet, onCreateOptionsMenu sets the item's visibility itself
        // from the adapter.
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(true);
        }
    }

    /**
     * Scrolling down shrinks the fab. Scrolling up extends it again only once no load is running.
     */
    public final ScrollVisibilityListener scrollListener = new ScrollVisibilityListener() {

        @Override
        public void onScrollUp() {
            if (task == null) {
                fab.extend();
            }
        }

        @Override
        public void onScrollDown() {
            fab.shrink();
        }

    };
}
