/*
 * Shows the wallpapers bundled as drawable resources named lock_bg_1, lock_bg_2 and so on, and
 * marks the selected one when the lock wallpaper preference changes. The list is built once in
 * onViewCreated by probing those resource names in order, and the preference listener lives from
 * there until onDestroyView.
 */
package com.renberen.applock.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.applock.R;

import util.AppPreferences;
import util.AppUtils;

import adapter.WallpaperAdapter;

public class RecommendedWallpaper extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener{

    // Views
    public RecyclerView recyclerView;

    // Variables
    public Activity activity;
    public WallpaperAdapter adapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout's root is the RecyclerView itself; the cast fails if that root changes.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_recommended_wallpaper,
                container, false);
        return recyclerView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Create adapter
        adapter = new WallpaperAdapter(activity, R.layout.item_wallpaper);
        Resources resources = getResources();

        // Add recommended wallpaper.
        try {
            // The pre-increment makes the first probe lock_bg_1, and getIdentifier returns 0 for a
            // missing name, so the loop stops at the first gap: with lock_bg_1 to lock_bg_3 and
            // lock_bg_5, only three wallpapers are added.
            int index = 0;
            while (resources.getIdentifier("lock_bg_" + ++index, "drawable",
                    "com.renberen.applock") > 0) {
                // Each wallpaper is addressed by an android.resource URI built from the package
                // and the drawable name.
                adapter.addWallpaper(Uri.parse("android.resource://com.renberen.applock"
                        + "/drawable/lock_bg_" + index));
            }
        } catch (Exception ignored){
        }
        // The adapter is attached only after it is filled, so the list first appears complete.
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // Add shared preference listener
        AppPreferences.getInstance(activity).registerListener(this);
    }

    @Override
    public void onDestroyView() {
        // Remove shared preference listener
        AppPreferences.getInstance(activity).unregisterListener(this);
        super.onDestroyView();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other preference keys are ignored; only the lock wallpaper key moves the selection.
        if ("lock_wallpaper".equals(key)) { // update wallpaper selection.
            adapter.setSelectedWallpaper(AppUtils.getLockBackground(activity));
        }
    }
}
