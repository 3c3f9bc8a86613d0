/*
 * Base screen for the app's activities. On create it registers itself with AppUtils and builds a
 * LockDelegate. It forwards pause and resume to both the banner and the lock helper. The banner is
 * looked up each time a layout is set, so a subclass gets ad handling just by calling
 * setContentView.
 */
package com.renberen.applock.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renberen.applock.R;
import com.renberen.firebase.ads.BannerAds;

import util.AppUtils;

import lock.LockDelegate;

public abstract class BaseActivity extends AppCompatActivity {
    public BannerAds bannerAds;
    public LockDelegate lockHelper;

    /**
     * Calls lock only when the helper reports it is not already locked, so repeated calls add
     * nothing.
     */
    public void ensureLocked() {
        if (!lockHelper.isLocked()) {
            lockHelper.lock();
        }
    }

    public void setAdsVisible(boolean visible) {
        if (bannerAds != null) {
            bannerAds.setShowAds(visible);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.registerActivity(this);
        lockHelper = new LockDelegate(this);
    }

    @Override
    public void onDestroy() {
        // The banner is null when the layout has no banner_ads view, which is why it is
        // null-checked here and in the other lifecycle methods.
        if (bannerAds != null) {
            bannerAds.destroy();
        }
        AppUtils.unregisterActivity(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (bannerAds != null) {
            bannerAds.pause();
        }
        lockHelper.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAds != null) {
            bannerAds.resume();
        }
        lockHelper.onResume();
    }

    public void addLockCallback(LockDelegate.LockCallback callback) {
        lockHelper.addCallback(callback);
    }

    public void addLockCallbackWithFlag(boolean check, LockDelegate.LockCallback callback) {
        lockHelper.addCallbackWithFlag(check, callback);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        bannerAds = findViewById(R.id.banner_ads);
    }
}
