/*
 * Shows wallpaper choices in two tabs, recommended and on-device, once permission to read storage
 * is held. Without it, a dialog the user cannot dismiss explains why, and its OK button asks
 * PermissionHelper for the permission. Granting builds the tabs; denying closes the screen.
 * Activity results and permission results are both passed to the helper whenever it exists.
 */
package com.renberen.applock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.applock.R;
import com.renberen.applock.fragment.DeviceWallpaper;
import com.renberen.applock.fragment.RecommendedWallpaper;
import com.renberen.applock.widget.MyViewPager;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import util.AppUtils;

import adapter.MainPagerAdapter;

import permission.PermissionHelper;
import permission.PermissionCallback;

public class LockWallpaperPicker extends BaseActivity {
    public MyViewPager viewPager;
    public SmartTabLayout tabLayout;
    public PermissionHelper permissionHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_wallpaper_picker);

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The check runs on each onCreate, so a recreated activity either builds the pages
        // directly or asks again.
        if (!PermissionHelper.hasPermissions(this, "android.permission.READ_EXTERNAL_STORAGE")) {
            // The helper is marked required and given the same warning text. Its open-settings
            // hook records the settings package through AppUtils.
            if (permissionHelper == null) {
                permissionHelper = new PermissionHelper(this);
                permissionHelper.setRequired(true);
                permissionHelper.setTitle(R.string.warning);
                permissionHelper.setMessage(R.string.storage_permission_desc);
                permissionHelper.setOnOpenSettings(this::openAppSettings);
            }

            // Neither a tap outside nor Back closes this dialog, so OK and the permission request
            // are the only way forward.
            new MaterialAlertDialogBuilder(this)
                    .setCancelable(false)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.storage_permission_desc)
                    .setPositiveButton(R.string.ok, this::requestStoragePermission).show();
        } else {
            setupWallpaperPages();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // permissionHelper is null when the permission was already held at creation, so nothing is
        // forwarded in that case.
        if (permissionHelper != null) {
            permissionHelper.handleActivityResult(requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.handlePermissionsResult(requestCode);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes, returning to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the two fragments in tab order before attaching the adapter; the tab strip is bound
     * last so it reads the finished adapter.
     */
    public final void setupWallpaperPages() {
        MainPagerAdapter adapter =
                new MainPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new RecommendedWallpaper(), getString(R.string.recommended));
        adapter.addFragment(new DeviceWallpaper(), getString(R.string.device));

        viewPager.setAdapter(adapter);
        tabLayout.setViewPager(viewPager);
    }

    private void openAppSettings() {
        // Records the settings package as the last loaded package through AppUtils.
        AppUtils.saveLastLoadPackage(this, "com.android.settings");
    }

    private void requestStoragePermission(DialogInterface dialog, int which) {
        permissionHelper.request(new PermissionCallback() {
            @Override
            public void onGranted() {
                setupWallpaperPages();
            }

            @Override
            public void onDenied() {
                // Denial closes the picker without building the tabs.
                finish();
            }
        }, "android.permission.READ_EXTERNAL_STORAGE");
    }
}
