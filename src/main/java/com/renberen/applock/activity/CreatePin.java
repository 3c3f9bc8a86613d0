/*
 * Records a new four-digit PIN from DialpadView input. The first four digits become firstCode, and
 * the next four must equal it before AppUtils saves the PIN and the screen finishes with
 * RESULT_OK. Digits build up in input while PasscodeView shows how many are entered, and the
 * backspace key is shown only when input is not empty. A mismatch posts resetRunnable after 500 ms
 * to clear the entry; onReset drops firstCode and returns to the first pass.
 */
package com.renberen.applock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.renberen.applock.R;
import com.renberen.applock.widget.DialpadView;
import com.renberen.applock.widget.PasscodeView;

import util.AppUtils;

public class CreatePin extends BaseActivity implements DialpadView.DialpadListener {
    public TextView tipText;
    public PasscodeView passcodeView;
    public DialpadView dialpadView;

    /**
     * Null during the first pass; holds the first entered PIN while waiting for confirmation.
     */
    public String firstCode;
    public boolean hasError;
    public StringBuilder input = new StringBuilder();

    /**
     * Created while the activity is constructed on the main thread, so resetRunnable runs on the
     * main thread and can touch the views.
     */
    public final Handler handler = new Handler();

    public final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            input = new StringBuilder();
            passcodeView.setSelectedCount(0);
            dialpadView.setBackspaceVisible(false);
            tipText.setText(hasError
                    ? R.string.passcode_need_to_confirm
                    : R.string.lock_recording_intro_header);
        }
    };

    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onReset() {
        hasError = false;
        input = new StringBuilder();
        firstCode = null;
        tipText.setText(R.string.lock_recording_intro_header);
        dialpadView.setResetVisible(false);
        dialpadView.setBackspaceVisible(false);
        passcodeView.setSelectedCount(0);
    }

    @Override
    public void onDigit(int digit) {
        // Digits past the fourth are ignored, for example while a mismatch is waiting for the
        // delayed reset.
        if (input.length() < 4) {
            input.append(digit);
            passcodeView.setSelectedCount(input.length());

            if (input.length() == 4) {
                if (firstCode == null) {
                    tipText.setText(R.string.passcode_need_to_confirm);
                    dialpadView.setResetVisible(true);
                    // Clears the dots at once and starts a fresh builder, so the confirmation is
                    // typed from empty.
                    passcodeView.setSelectedCount(0);
                    firstCode = input.toString();
                    input = new StringBuilder();
                } else {
                    if (firstCode.equals(input.toString())) {
                        AppUtils.savePin(this, input.toString());
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        hasError = true;
                        tipText.setText(R.string.lock_need_to_unlock_wrong);
                        handler.postDelayed(resetRunnable, 500L);
                    }
                }
            }
        }

        // Hides backspace after the first pass empties input, and shows it while any digit is
        // held.
        dialpadView.setBackspaceVisible(input.length() > 0);
    }

    @Override
    public void onBackspace() {
        // Backspace on empty input changes nothing except keeping the key hidden.
        if (input.length() > 0) {
            input.deleteCharAt(input.length() - 1);
            passcodeView.setSelectedCount(input.length());
        }
        dialpadView.setBackspaceVisible(input.length() > 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pin);

        ImageView bgImageView = findViewById(R.id.iv_lock_bg);
        tipText = findViewById(R.id.tv_lock_tip);
        passcodeView = findViewById(R.id.passcode_view);
        dialpadView = findViewById(R.id.dialpad_view);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);

        Glide.with(this)
                .load(AppUtils.getLockBackground(this))
                .placeholder(R.drawable.lock_bg_1)
                .into(bgImageView);

        dialpadView.setOnButtonClickListener(this);
    }
}
