/*
 * Records a new unlock pattern in two passes. The first valid drawing is stored, and the second
 * must match it before it is saved through AppUtils and the screen finishes with RESULT_OK. The
 * pattern view reports each drawing through onPatternComplete. On errors, hasError is set and
 * resetRunnable is scheduled; it clears the view after half a second and restores the right
 * prompt. The reset button discards the stored first pattern and starts over.
 */
package com.renberen.applock.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.renberen.applock.R;
import com.renberen.patternlockview.PatternLockListener;
import com.renberen.patternlockview.PatternLockView;

import java.util.ArrayList;
import java.util.List;

import util.AppUtils;

public class CreatePattern extends BaseActivity implements PatternLockListener {
    public TextView tipText;
    public PatternLockView patternView;
    public TextView resetButton;
    /**
     * Set after a wrong or too-short confirmation; it makes the delayed reset show the confirm
     * prompt instead of the intro prompt.
     */
    public boolean hasError;
    /**
     * First accepted pattern; stays null until a drawing of at least three points is made.
     */
    public List<Point> pattern;

    public final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips clearing if the user has already started a new drawing within the 500 ms
            // delay.
            if (!patternView.isInProgress()) {
                patternView.clearPattern();
                tipText.setText(hasError
                        ? R.string.lock_need_to_confirm
                        : R.string.lock_recording_intro_header);
            }
        }
    };

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onResetClicked(View view) {
        hasError = false;
        tipText.setText(R.string.lock_recording_intro_header);
        resetButton.setVisibility(View.INVISIBLE);
        pattern = null;
        patternView.clearPattern();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);

        ImageView bgImageView = findViewById(R.id.iv_lock_bg);
        tipText = findViewById(R.id.tv_lock_tip);
        patternView = findViewById(R.id.lock_pattern_view);
        resetButton = findViewById(R.id.btn_reset);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);
        findViewById(R.id.btn_reset).setOnClickListener(this::onResetClicked);

        // Hides the banner when neither a PIN nor a pattern has been saved yet.
        if (!AppUtils.isPinSet(this) && !AppUtils.isPatternSet(this)) {
            setAdsVisible(false);
        }

        Glide.with(this)
                .load(AppUtils.getLockBackground(this))
                .placeholder(R.drawable.lock_bg_1)
                .into(bgImageView);

        tipText.setText(R.string.lock_recording_intro_header);
        patternView.addListener(this);
    }

    @Override
    public void onPatternComplete(List<Point> pattern) {
        // A drawing of fewer than three points is rejected. In the first pass it only shows the
        // too-short tip; during confirmation it counts as a mismatch and sets hasError.
        if (pattern.size() < 3) {
            if (this.pattern == null) {
                tipText.setText(R.string.lock_recording_incorrect_too_short);
            } else {
                tipText.setText(R.string.lock_need_to_unlock_wrong);
                hasError = true;
            }
            patternView.postDelayed(resetRunnable, 500L);
        } else {
            if (this.pattern == null) {
                tipText.setText(R.string.lock_need_to_confirm);
                resetButton.setVisibility(View.VISIBLE);
                // Copies the points into a new list, so the stored pattern does not depend on the
                // list the view passes in.
                this.pattern = new ArrayList<>();
                this.pattern.addAll(pattern);
                patternView.clearPattern();
            } else {
                // List equality compares points in order, so the same points drawn in a different
                // sequence count as a mismatch.
                if (this.pattern.equals(pattern)) {
                    AppUtils.savePattern(this, this.pattern);
                    patternView.clearPattern();
                    finishWithResult();
                } else {
                    hasError = true;
                    tipText.setText(R.string.lock_need_to_unlock_wrong);
                    patternView.postDelayed(resetRunnable, 500L);
                }
            }
        }
    }

    @Override
    public void onPatternProgress() {

    }

    @Override
    public void onPatternStart(List<Point> pattern) {

    }

    @Override
    public void onPatternCleared() {

    }

    public void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }
}
