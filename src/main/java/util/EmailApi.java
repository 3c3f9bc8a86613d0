/*
 * Declares a form-encoded POST to the mail endpoint and builds a Retrofit client for it from the
 * base URL string resource. Callers are expected to pair sendMail with getAuthorization, which
 * supplies the bearer header value.
 */
package util;

import android.content.Context;

import app.config.AppHelper;

import com.renberen.applock.R;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Mail sending service authorized by the SendGrid bearer token. Success is HTTP 200.
 */
public interface EmailApi {

    @FormUrlEncoded
    @POST("email/send")
    Call<Void> sendMail(@Field("to") String to, @Field("from_name") String fromName,
                        @Field("subject") String subject, @Field("content") String content,
                        @Header("Authorization") String authorization);

    /**
     * No converter factory is added, so the call relies on Retrofit's built-in handling of a Void
     * response and String form fields.
     */
    static EmailApi create(Context context) {
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.email_api_base_url))
                .build()
                .create(EmailApi.class);
    }

    static String getAuthorization(Context context) {
        // The header value is the literal "Bearer " prefix followed by the token AppHelper
        // returns.
        return "Bearer " + AppHelper.getSendgridBearer();
    }
}
