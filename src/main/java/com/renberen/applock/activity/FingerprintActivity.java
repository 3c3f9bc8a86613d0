/*
 * Base for screens that accept a fingerprint; it owns a FingerprintHelper that gets this activity
 * as its callback. Listening starts on every onStart when the lock_fingerprint preference (default
 * true) is on and shouldUseFingerprint allows it. The helper is released in onDestroy. Subclasses
 * override the empty callbacks and shouldUseFingerprint, which here always returns true.
 */
package com.renberen.applock.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import util.AppPreferences;
import util.FingerprintHelper;

public abstract class FingerprintActivity extends BaseActivity implements FingerprintHelper.FingerprintCallback {
    public FingerprintHelper fingerprintHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fingerprintHelper = new FingerprintHelper(this, this);
    }

    @Override
    public void onDestroy() {
        releaseFingerprint();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (AppPreferences.getInstance(this)
                .getBoolean("lock_fingerprint", true) && shouldUseFingerprint()) {
            fingerprintHelper.startListening();
        }
    }

    public void releaseFingerprint() {
        // The null checks cover calls made before onCreate has built the helper.
        if (fingerprintHelper != null) {
            fingerprintHelper.release();
        }
    }

    public boolean isFingerprintReady() {
        return fingerprintHelper != null && fingerprintHelper.isReady();
    }

    public boolean isFingerprintSupported() {
        return fingerprintHelper != null && fingerprintHelper.isSupported();
    }

    public boolean isFingerprintAuthenticating() {
        return fingerprintHelper != null && fingerprintHelper.isAuthenticating();
    }

    /**
     * Override and return false to skip listening on start.
     */
    public boolean shouldUseFingerprint() {
        return true;
    }

    @Override
    public void onFingerprintSuccess() {
    }

    @Override
    public void onFingerprintFailed() {

    }

    @Override
    public void onFingerprintError() {

    }
}
