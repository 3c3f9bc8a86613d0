/*
 * Collects feedback text, name and email from a form, checks that each is non-blank, and posts
 * them with the device maker and model, the app label and the package name through FeedbackApi's
 * service. Both the floating button and the toolbar send action go through onClick. A loading
 * dialog covers the request, then showSendResult shows either a thank-you dialog that finishes the
 * activity when dismissed, or an error dialog that leaves the form in place. The field error
 * timers and the loading-dialog timer share one handler.
 */
package com.renberen.feedback;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.os.HandlerCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import feedback.AppBarStateChangeListener;
import feedback.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {

	public TextInputLayout feedbackLayout;
	public TextInputLayout nameLayout;
	public TextInputLayout emailLayout;
	public EditText feedbackText;
	public EditText nameInput;
	public EditText emailInput;
	public MenuItem sendMenuItem;

	/**
	 * Bound to the looper of the thread that builds the activity. It carries the 2-second dismiss
	 * timer and the per-field error-clear timers, which are tagged with their layout so they can
	 * be removed one field at a time.
	 */
	public final Handler handler = new Handler();

	@Override
	public void onClick(View view) {
		// Fields are checked in the order feedback, name, email, and the first empty one stops the
		// send, so one tap marks at most one field. Example: feedback "ok" and name "   " trims
		// the name to empty, so the name gets the error and email is never checked.
		String feedback = validateField(feedbackText, feedbackLayout);
		if (TextUtils.isEmpty(feedback)) return;

		final String name = validateField(nameInput, nameLayout);
		if (TextUtils.isEmpty(name)) return;

		final String email = validateField(emailInput, emailLayout);
		if (TextUtils.isEmpty(email)) return;

		// Show loading Dialog...
		final AlertDialog loadingDialog =
			new MaterialAlertDialogBuilder(this)
				.setView(R.layout.dialog_loading)
				.setCancelable(false)
				.show();
		((TextView) loadingDialog.findViewById(R.id.tv_message)).setText(R.string.sending);

		// The device is sent as one string, manufacturer and model joined by a space.
		FeedbackApi.getService(this)
			.sendFeedback(name, email, Build.MANUFACTURER + " " + Build.MODEL, getAppName(), getPackageName(), feedback)
			.enqueue(new Callback<Void>() {
				@Override
				public void onFailure(@NonNull Call<Void> call, @NonNull Throwable error) {
					showSendResult(loadingDialog, false);
				}

				// A reply with a non-2xx status still counts as a failed send through
				// isSuccessful.
				@Override
				public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
					showSendResult(loadingDialog, response.isSuccessful());
				}
			});

		// Caps the loading dialog at 2 seconds even if the request is still pending. The timer and
		// the callbacks may all call dismiss; dismissLoadingDialog's isShowing check makes later
		// calls do nothing. The thank-you dialog opens only once the server has taken the feedback.
		handler.postDelayed(() -> dismissLoadingDialog(loadingDialog), 2000);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		// The view lookups must run before onClick, which reads these fields without null checks.
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		findViewById(R.id.fab).setOnClickListener(this);

		feedbackText = findViewById(R.id.et_feedback);
		nameInput = findViewById(R.id.et_name);
		emailInput = findViewById(R.id.et_email);

		feedbackLayout = findViewById(R.id.til_feedback);
		nameLayout = findViewById(R.id.til_name);
		emailLayout = findViewById(R.id.til_email);

		final AppBarLayout appBarLayout = findViewById(R.id.app_bar);
		appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
			@Override
			public void onStateChanged(AppBarLayout appBar, int state) {
				// sendMenuItem stays null until the options menu is created. The send action and
				// the opaque toolbar background appear only while the app bar is collapsed.
				if (sendMenuItem != null) sendMenuItem.setVisible(state == COLLAPSED);
				toolbar.setBackgroundResource(state == COLLAPSED ? R.drawable.toolbar_bg : R.drawable.transparent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The stored item lets the app bar listener show or hide it; until this runs, that
		// listener skips it.
		getMenuInflater().inflate(R.menu.feedback, menu);
		sendMenuItem = menu.findItem(R.id.action_send_feedback);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_send_feedback) {
			// The menu action runs the same validation and send path as the floating button.
			// onClick never reads its view argument.
			onClick(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void dismissLoadingDialog(AlertDialog dialog) {
		// Once the activity is finishing, the dialog is left alone. The isShowing check turns a
		// second dismiss into a no-op.
		if (isFinishing()) return;
		if (dialog.isShowing()) dialog.dismiss();
	}

	private void showSendResult(AlertDialog loadingDialog, boolean sent) {
		// The loading dialog is dismissed first, so the result dialog never sits under it. No
		// result dialog is shown while the activity is finishing.
		dismissLoadingDialog(loadingDialog);
		if (isFinishing()) return;
		if (sent) {
			showThankYouDialog(loadingDialog);
		} else {
			// The form stays filled in, so the user can send it again.
			new MaterialAlertDialogBuilder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.msg_send_feedback_error)
				.setPositiveButton(R.string.ok, null)
				.show();
		}
	}

	private void showThankYouDialog(DialogInterface dialog) {
		// The dialog can't be cancelled with back or an outside tap, so only OK dismisses it, and
		// that dismissal finishes the activity.
		new MaterialAlertDialogBuilder(this)
			.setCancelable(false)
			.setMessage(R.string.thank_you_for_your_feedback)
			.setPositiveButton(R.string.ok, null)
			.setOnDismissListener(this::closeOnDismiss)
			.show();
	}

	private void closeOnDismiss(DialogInterface dialog) {
		finish();
	}

	// get application name
	public final String getAppName() {
		final ApplicationInfo applicationInfo = getApplicationInfo();
		final int labelRes = applicationInfo.labelRes;
		// labelRes of 0 means the label has no string resource, so the literal label is used
		// instead.
		return labelRes == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(labelRes);
	}

	/**
	 * Returns the trimmed text, or null when it is empty. Callers test the result with
	 * TextUtils.isEmpty, which treats null as empty. Example: "  hi " returns "hi".
	 */
	public final String validateField(EditText editText, TextInputLayout layout) {
		final String text = editText.getText().toString().trim();

		if (TextUtils.isEmpty(text)) {
			layout.setError(getString(R.string.not_be_empty));
			// Replaces only this field's pending error-clear timer; the other fields keep theirs.
			handler.removeCallbacksAndMessages(layout);
			// The error clears 1.5 seconds after the latest empty check of this field.
			HandlerCompat.postDelayed(handler, () -> clearError(layout), layout, 1500);
			editText.requestFocus();
			return null;
		}

		return text;
	}

	public static void clearError(TextInputLayout layout) {
		layout.setError(null);
	}
}
