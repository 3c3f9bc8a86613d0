/*
 * Lists the saved profiles plus a general and a sensitive built-in profile, lets the user activate
 * one after a confirmation, and lets them edit or delete custom ones from a popup menu.
 * ProfileLoader reloads the profiles in each onStart and is cancelled in onStop; while it runs,
 * updateFabVisibility gets false and scrolling up does not extend the action button. Activating
 * writes through AppDatabase and then sends the PROFILE_APPLIED local broadcast that makes AppList
 * reload. Editing, activating and deleting each end with a call to addLockCallback on the host
 * activity.
 */
package com.renberen.applock.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.applock.R;
import com.renberen.applock.activity.MainActivity;
import com.renberen.applock.activity.ProfileAppSelector;
import com.renberen.applock.model.Profile;

import java.util.List;

import util.AppDatabase;
import util.ProfileLoader;
import util.ScrollVisibilityListener;

import adapter.ProfileAdapter;

public class ProfileList extends Fragment
        implements ProfileLoader.ProfileLoadCallback, ProfileAdapter.ProfileItemListener {

    // Views
    public RecyclerView recyclerView;
    public ProgressBar progressBar;

    // Variables
    public MainActivity activity;
    public ProfileAdapter adapter;
    public AsyncTask loadTask;

    /**
     * Extends or shrinks the host's action button by scroll direction; extending is blocked while
     * a load runs.
     */
    public final ScrollVisibilityListener scrollListener = new ScrollVisibilityListener() {
        @Override
        public void onScrollUp() { // extend action button
            if (loadTask == null) activity.getFab().extend();
        }

        @Override
        public void onScrollDown() { // shrink action button
            activity.getFab().shrink();
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progress_bar);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new ProfileAdapter();
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        // Item size does not depend on content, so RecyclerView can skip re-measuring itself on
        // changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading here rebuilds the list each time the fragment becomes visible again, for
        // example after returning from the profile editor.
        loadProfiles();
    }

    @Override
    public void onStop() {
        // Cancelling in onStop pairs with the load in onStart, so a task never runs while the
        // fragment is stopped.
        cancelLoad();
        super.onStop();
    }

    @Override
    public void onProfilesLoaded(@NonNull List<Profile> profiles) {
        loadTask = null;
        // The built-in profiles are appended after the loaded ones, so the loader's list must
        // accept add.
        profiles.add(Profile.newGeneralProfile());
        profiles.add(Profile.newSensitiveProfile());
        adapter.setItems(profiles);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        activity.updateFabVisibility(true);
    }

    @Override
    public void onProfileMenu(View view, Profile profile) {
        // Don't show for general and sensitive profile.
        if (profile.isGeneralProfile() || profile.isSensitiveProfile()) return;

        PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.inflate(R.menu.profile_popup);
        popupMenu.setOnMenuItemClickListener((MenuItem item) ->
                handleProfileMenu(profile, item));
        popupMenu.show();
    }

    @Override
    public void onProfileActivate(View view, Profile profile) {
        // Show confirmation dialog to activate profile.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        // A null listener on the negative button only dismisses the dialog.
        builder.setTitle(R.string.confirm)
                .setMessage(R.string.msg_confirm_activate_profile)
                .setPositiveButton(R.string.yes, (dialog, which) ->
                        activateProfile(profile, dialog, which))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public boolean onProfileLongClick(View view, Profile profile) {
        // Built-in profiles have no popup menu, so a long press goes straight to the activate
        // dialog.
        if (profile.isGeneralProfile() || profile.isSensitiveProfile()) {
            onProfileActivate(view, profile);
        } else {
            onProfileMenu(view, profile);
        }
        return true;
    }

    /**
     * Opens ProfileAppSelector with the profile under the extra_profile key, after the host clears
     * its app list selection.
     */
    private void openProfileEditor(Profile profile, boolean adShown) {
        activity.clearAppListSelection();
        startActivity(new Intent(activity, ProfileAppSelector.class)
                .putExtra("extra_profile", profile));
    }

    /**
     * Picks the database call by profile kind: each built-in has its own apply call, and a custom
     * profile passes its locked app list.
     */
    private void activateProfile(Profile profile, DialogInterface dialog, int which) {
        if (profile.isGeneralProfile()) {
            AppDatabase.getInstance(activity).applyGeneralProfile();
        } else if (profile.isSensitiveProfile()) {
            AppDatabase.getInstance(activity).applySensitiveProfile();
        } else {
            AppDatabase.getInstance(activity).applyProfile(profile.getLockedApps());
        }

        // Broadcast to update app list.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.renberen.applock.PROFILE_APPLIED"));

        activity.addLockCallback(null);
    }

    private boolean handleProfileMenu(Profile profile, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_edit:
                // The editor opens from the lock callback, after an ad if one is shown.
                activity.addLockCallback(adShown -> openProfileEditor(profile, adShown));
                return true;

            case R.id.action_delete:
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle(R.string.confirm)
                        .setMessage(R.string.msg_confirm_delete_profile)
                        .setPositiveButton(R.string.yes, (dialog, which) ->
                                deleteProfile(profile, dialog, which))
                        .setNegativeButton(R.string.no, null)
                        .show();
                return true;
        }

        // Unknown menu ids return false so the popup treats them as not handled.
        return false;
    }

    /**
     * The profile is removed from the database first and then from the adapter, without a full
     * reload.
     */
    private void deleteProfile(Profile profile, DialogInterface dialog, int which) {
        AppDatabase.getInstance(activity).deleteProfile(profile);
        adapter.removeItem(profile);
        activity.addLockCallback(null);
    }

    /**
     * cancel(true) may interrupt the worker thread; loadTask is set to null in every case.
     */
    public final void cancelLoad() {
        if (loadTask != null) {
            if (!loadTask.isCancelled()) loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * loadTask is non-null from loadProfiles until onProfilesLoaded or cancelLoad runs.
     */
    public boolean isLoading() {
        return loadTask != null;
    }

    /**
     * Any running load is cancelled first, so only one loader reports back; the list stays hidden
     * until onProfilesLoaded shows it.
     */
    public final void loadProfiles() {
        cancelLoad();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        activity.updateFabVisibility(false);

        loadTask = new ProfileLoader(activity, this).execute();
    }
}
