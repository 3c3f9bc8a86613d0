/*
 * Shows a lock-screen background preview, using the PIN or pattern layout depending on use_pin,
 * for the image Uri passed as intent data. The apply button saves that Uri through
 * AppUtils.setLockBackground and closes the screen; launch builds the intent that carries the Uri.
 */
package com.renberen.applock.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.renberen.applock.R;

import util.AppPreferences;
import util.AppUtils;

public class ThemePreview extends BaseActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppPreferences.getInstance(this).getBoolean("use_pin")) {
            setContentView(R.layout.activity_pin_preview);
        } else {
            setContentView(R.layout.activity_pattern_preview);
        }

        final ImageView ivLockBg = findViewById(R.id.iv_lock_bg);
        final Uri uri = getIntent().getData();
        // Glide shows lock_bg_1 until the image at the Uri has loaded.
        Glide.with(this)
                .load(uri)
                .placeholder(R.drawable.lock_bg_1)
                .into(ivLockBg);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);
        findViewById(R.id.tv_apply).setOnClickListener(v -> onApplyClicked(uri, v));
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onApplyClicked(final Uri uri, View v) {
        // With no Uri, tapping apply does nothing and the screen stays open.
        if (uri != null) {
            // The background is saved and the screen closed from the callback passed to
            // addLockCallback; its adShown argument is not used.
            addLockCallback(adShown -> applyTheme(uri, adShown));
        }
    }

    private void applyTheme(Uri uri, boolean adShown) {
        AppUtils.setLockBackground(this, uri);
        finish();
    }

    /**
     * Puts the Uri into the intent's data, which onCreate reads back with getIntent().getData().
     */
    public static void launch(Context context, Uri uri) {
        context.startActivity(new Intent(context, ThemePreview.class)
                .setData(uri));
    }
}
