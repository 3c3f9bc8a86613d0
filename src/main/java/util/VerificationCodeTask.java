package util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.config.AppHelper;

import com.renberen.applock.R;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Mails the stored reset code to the security email over SMTP with the G Suite account, and tells
 * the callback whether the mail went out. A cancelled task does not call back. Params are Object:
 * ForgotPassword runs it as a raw AsyncTask, whose execute() passes an Object[].
 */
public class VerificationCodeTask extends AsyncTask<Object, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Context context;
    private final Callback callback;

    public VerificationCodeTask(Context context, Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        String username = AppHelper.getGsuitUsername();
        boolean hasAccount = !TextUtils.isEmpty(username);

        Properties properties = new Properties();
        properties.put("mail.smtp.host", context.getString(R.string.smtp_host));
        properties.put("mail.smtp.port", context.getString(R.string.smtp_port));
        // Used only when the server offers it (G Suite does, the stand-in does not).
        properties.put("mail.smtp.starttls.enable", "true");
        if (!hasAccount) {
            // No account configured: no sender (the null reverse path) and no login.
            properties.put("mail.smtp.from", "<>");
        }

        try {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            if (hasAccount) {
                message.setFrom(new InternetAddress(username, context.getString(R.string.app_name)));
            }
            message.setRecipients(Message.RecipientType.TO,
                    InternetAddress.parse(preferences.getString("security_email")));
            message.setSubject(context.getString(R.string.reset_password));
            message.setText(context.getString(R.string.reset_password_mail_content_2,
                    preferences.getString("verification_code")));

            if (hasAccount) {
                Transport.send(message, username, AppHelper.getGsuitPassword());
            } else {
                Transport.send(message);
            }
            return true;
        } catch (MessagingException | UnsupportedEncodingException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
