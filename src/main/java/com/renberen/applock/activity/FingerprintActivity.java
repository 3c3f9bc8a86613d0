package com.renberen.applock.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import util.AppPreferences;
import util.FingerprintHelper;

/**
 * Subclasses may override shouldUseFingerprint and the three callbacks; the defaults do nothing.
 */
public abstract class FingerprintActivity extends BaseActivity implements FingerprintHelper.FingerprintCallback {
    public FingerprintHelper fingerprintManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fingerprintManager = new FingerprintHelper(this, this);
    }

    @Override
    public void onDestroy() {
        // Released before super.onDestroy, which then tears down ads and the activity
        // registration.
        releaseFingerprint();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listening starts on every onStart when the lock_fingerprint preference is true or unset
        // and the subclass allows it.
        if (AppPreferences.getInstance(this)
                .getBoolean("lock_fingerprint", true) && shouldUseFingerprint()) {
            fingerprintManager.startListening();
        }
    }

    public void releaseFingerprint() {
        if (fingerprintManager != null) {
            fingerprintManager.release();
        }
    }

    public boolean isFingerprintReady() {
        return fingerprintManager != null && fingerprintManager.isReady();
    }

    public boolean isFingerprintSupported() {
        return fingerprintManager != null && fingerprintManager.isSupported();
    }

    public boolean isFingerprintAuthenticating() {
        return fingerprintManager != null && fingerprintManager.isAuthenticating();
    }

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
