/*
 * Resets the lock once the user enters a verification code. Sending a code generates an
 * eight-character code, stores it under the verification_code preference and tries four delivery
 * routes in turn: VerificationCodeTask, then AuthApi, then a mail through EmailApi, then ResetApi.
 * Each failure or unexpected status falls through to the next route, and only the last route shows
 * an error dialog. Entering the stored code calls clearPassword and clearPattern, then restarts at
 * Splash in a new task. The stored code is removed on success, on final failure and in onDestroy.
 */
package com.renberen.applock.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.config.AppHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.renberen.applock.R;

import java.security.SecureRandom;
import java.util.Random;

import util.AppPreferences;
import util.AppUtils;
import util.AuthApi;
import util.EmailApi;
import util.ResetApi;
import util.VerificationCodeTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPassword extends BaseActivity {
    /**
     * SecureRandom picks each character of the code.
     */
    public final Random random = new SecureRandom();
    public EditText resetCodeInput;
    public TextInputLayout resetCodeLayout;
    public Button resetPasswordButton;
    public Button sendCodeButton;
    public AlertDialog loadingDialog;
    /**
     * At most one of each pending task or call is held. Starting a new one cancels the previous
     * one, and each callback sets its field back to null when it finishes.
     */
    public AsyncTask sendTask;
    public Call<Void> emailCall;
    public Call<Void> resetCall;
    public Call<Void> codeCall;

    /**
     * Posted on the layout to clear the wrong-code error one second later.
     */
    public final Runnable clearErrorRunnable = new Runnable() {
        @Override
        public void run() {
            resetCodeLayout.setError(null);
        }
    };

    private void onResetPasswordClicked(View view) {
        // Drops a pending clear left from an earlier attempt, so it cannot hide this attempt's
        // error too early.
        resetCodeLayout.removeCallbacks(clearErrorRunnable);

        // An exact, case-sensitive comparison with the code saved by onSendCodeClicked.
        String verificationCode =
                AppPreferences.getInstance(this).getString("verification_code");
        String actualCode = resetCodeInput.getText()
                .toString();

        if (actualCode.equals(verificationCode)) {
            AppUtils.clearPassword(this);
            AppUtils.clearPattern(this);
            AppPreferences.getInstance(this).remove("verification_code");
            // The clear-task flags start Splash as the only activity in a fresh task, so no
            // earlier screen stays on the back stack.
            startActivity(new Intent(getApplicationContext(), Splash.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            resetCodeLayout.setError(getString(R.string.msg_invalid_reset_code));
            resetCodeLayout.postDelayed(clearErrorRunnable, 1000L);
        }
    }

    private void onSendCodeClicked(View view) {
        // A new code is stored before any delivery attempt and replaces any earlier one, so only
        // the latest code sent is accepted.
        AppPreferences.getInstance(this).putString("verification_code", generateVerificationCode());
        showLoading();

        // Cancels an earlier send that is still running, so its result cannot compete with the new
        // one.
        if (sendTask != null) {
            sendTask.cancel(true);
            sendTask = null;
        }

        // Send code; on failure fall back to the remote services
        sendTask = new VerificationCodeTask(this, success -> {
            sendTask = null;

            // Results that arrive after the activity has begun finishing are dropped without
            // touching views.
            if (isFinishing()) {
                return;
            }

            if (success) {
                dismissLoadingDialog();
                setInputsEnabled(true);
            } else {
                // If the local send fails, the code goes to the remote routes while the loading
                // dialog stays up.
                sendVerificationCode();
            }
        });

        sendTask.execute();
    }

    public final void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        sendCodeButton = findViewById(R.id.btn_send_code);
        resetCodeInput = findViewById(R.id.et_reset_code);
        resetCodeLayout = findViewById(R.id.til_reset_code);
        resetPasswordButton = findViewById(R.id.btn_reset_password);
        EditText securityEmailInput = findViewById(R.id.et_security_email);

        securityEmailInput.setText(
                AppPreferences.getInstance(this).getString("security_email"));

        resetPasswordButton.setOnClickListener(this::onResetPasswordClicked);
        sendCodeButton.setOnClickListener(this::onSendCodeClicked);

        // The code entry is enabled only if a code is already stored; otherwise the user must send
        // one first.
        setInputsEnabled(!TextUtils.isEmpty(
                AppPreferences.getInstance(this).getString("verification_code")));
    }

    @Override
    public void onDestroy() {
        // Cancels the local task and each pending network call before the screen goes away.
        if (sendTask != null) {
            sendTask.cancel(true);
            sendTask = null;
        }

        if (codeCall != null) {
            codeCall.cancel();
            codeCall = null;
        }

        if (emailCall != null) {
            emailCall.cancel();
            emailCall = null;
        }

        if (resetCall != null) {
            resetCall.cancel();
            resetCall = null;
        }

        dismissLoadingDialog();
        // Removing the code here means a code sent from this screen stops working once the screen
        // is destroyed.
        AppPreferences.getInstance(this).remove("verification_code");
        super.onDestroy();
    }

    /**
     * Builds the code from eight independent draws over 62 letters and digits, giving 62^8
     * possible codes.
     */
    public final String generateVerificationCode() {
        StringBuilder stringBuilder = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";

        for (int i = 0; i < 8; i++) {
            stringBuilder.append(chars.charAt(random.nextInt(chars.length())));
        }

        return stringBuilder.toString();
    }

    /**
     * Second delivery route. A network failure or any status other than 200 falls through to
     * sendResetEmail.
     */
    public final void sendVerificationCode() {
        if (codeCall != null) {
            codeCall.cancel();
            codeCall = null;
        }

        codeCall = AuthApi.create(this)
                .sendCode(new AuthApi.SendCodeRequest(this));

        codeCall.enqueue(new Callback<Void>() {
            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                codeCall = null;

                // Network errors move on to the email route unless the activity is finishing.
                if (!isFinishing()) {
                    sendResetEmail();
                }
            }

            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                codeCall = null;

                if (isFinishing()) {
                    return;
                }

                if (response.code() == 200) {
                    dismissLoadingDialog();
                    setInputsEnabled(true);
                } else {
                    sendResetEmail();
                }
            }
        });
    }

    public final void sendResetEmail() {
        if (emailCall != null) {
            emailCall.cancel();
            emailCall = null;
        }

        String verificationCode =
                AppPreferences.getInstance(this).getString("verification_code");
        String emailAddress =
                AppPreferences.getInstance(this).getString("security_email");

        // Mails the stored code to the saved security email address, with the app name and reset
        // text taken from resources.
        emailCall = EmailApi.create(this)
                .sendMail(emailAddress, getString(R.string.app_name),
                        getString(R.string.reset_password),
                        getString(R.string.reset_password_mail_content_2, verificationCode),
                        EmailApi.getAuthorization(this));

        emailCall.enqueue(new Callback<Void>() {
            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                emailCall = null;

                if (!isFinishing()) {
                    requestResetCode();
                }
            }

            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                emailCall = null;

                if (isFinishing()) {
                    return;
                }

                if (response.code() == 200) {
                    dismissLoadingDialog();
                    setInputsEnabled(true);
                } else {
                    requestResetCode();
                }
            }
        });
    }

    /**
     * Last route. Only status 202 counts as success here, and both failure paths end in the error
     * dialog.
     */
    public final void requestResetCode() {
        if (resetCall != null) {
            resetCall.cancel();
            resetCall = null;
        }

        resetCall = ResetApi.create(this)
                .requestReset(AppHelper.getAppId(), new ResetApi.ResetRequestCallback(this));

        resetCall.enqueue(new Callback<Void>() {
            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                resetCall = null;

                if (isFinishing()) {
                    return;
                }

                dismissLoadingDialog();
                showSendCodeErrorDialog();
            }

            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                resetCall = null;

                if (isFinishing()) {
                    return;
                }

                dismissLoadingDialog();

                if (response.code() == 202) {
                    setInputsEnabled(true);
                } else {
                    showSendCodeErrorDialog();
                }
            }
        });
    }

    /**
     * Also discards the stored code and re-enables Send code, so the user can try again.
     */
    public final void showSendCodeErrorDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.msg_send_code_error)
                .setPositiveButton(R.string.ok, null)
                .show();

        AppPreferences.getInstance(this).remove("verification_code");
        setInputsEnabled(false);
    }

    public final void showLoading() {
        // The loading dialog is built once and shown again on later sends. The user cannot cancel
        // it, so every finishing path dismisses it, here or in onDestroy.
        if (loadingDialog == null) {
            loadingDialog = new MaterialAlertDialogBuilder(this)
                    .setView(R.layout.dialog_loading)
                    .setCancelable(false)
                    .show();

            // The message view exists only after show() inflates the dialog's custom layout, so
            // the lookup comes after show.
            TextView messageText = loadingDialog.findViewById(R.id.tv_message);
            messageText.setText(R.string.sending);
        } else {
            loadingDialog.show();
        }
    }

    /**
     * true means a code is pending: Send code is disabled and the code field and reset button are
     * active. false means the opposite.
     */
    public final void setInputsEnabled(boolean enabled) {
        if (enabled) {
            sendCodeButton.setEnabled(false);
            resetPasswordButton.setEnabled(true);
            resetCodeInput.setEnabled(true);
            // Moves focus to the code field so the user can type the received code right away.
            resetCodeInput.requestFocus();
        } else {
            sendCodeButton.setEnabled(true);
            resetPasswordButton.setEnabled(false);
            resetCodeInput.setEnabled(false);
        }
    }
}
