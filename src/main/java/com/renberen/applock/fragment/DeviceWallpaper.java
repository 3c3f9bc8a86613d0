/*
 * Shows wallpapers in a list built from the item_wallpaper_square layout, filled one image at a
 * time by WallpaperLoader callbacks, and marks the selected one whenever the lock wallpaper
 * preference changes. The loader starts in onViewCreated and passes each image to
 * onWallpaperAdded; onWallpapersLoaded then shows either the list or the empty message. Both the
 * loader and the preference listener are stopped in onDestroyView.
 */
package com.renberen.applock.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.applock.R;

import util.AppPreferences;
import util.AppUtils;
import util.WallpaperLoader;

import adapter.WallpaperAdapter;

public class DeviceWallpaper extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        WallpaperLoader.WallpaperLoadCallback {

    // Variables
    public Activity activity;
    /**
     * Null once loading has finished, so onDestroyView cancels only a task that is still running.
     */
    public AsyncTask loadTask;
    public WallpaperAdapter adapter;

    // Views
    public RecyclerView recyclerView;
    public TextView emptyView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_wallpaper, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.tv_empty);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Create adapter
        adapter = new WallpaperAdapter(activity, R.layout.item_wallpaper_square);
        recyclerView.setAdapter(adapter);
        // Item size does not depend on content, so RecyclerView can skip re-measuring itself when
        // items are added.
        recyclerView.setHasFixedSize(true);

        // Start loader.
        loadTask = new WallpaperLoader(activity, this).execute();
        // Registered here and removed in onDestroyView, the same span in which adapter exists.
        AppPreferences.getInstance(activity).registerListener(this);
    }

    @Override
    public void onDestroyView() {
        // Cancel all running tasks.
        if (loadTask != null && !loadTask.isCancelled()) loadTask.cancel(true);
        AppPreferences.getInstance(activity).unregisterListener(this);

        super.onDestroyView();
    }

    @Override
    public void onWallpaperAdded(Uri imageUri) {
        // Each image is added as soon as the loader reports it, before loading finishes.
        adapter.addWallpaper(imageUri);
    }

    @Override
    public void onWallpapersLoaded() {
        // The list and empty views stay as inflated until this callback decides which one to show.
        loadTask = null;
        if (adapter.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other preference keys are ignored; only the lock wallpaper key moves the selection.
        if ("lock_wallpaper".equals(key)) {
            // Update wallpaper selection.
            adapter.setSelectedWallpaper(AppUtils.getLockBackground(activity));
        }
    }
}
