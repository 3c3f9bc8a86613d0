package util;

import android.content.Context;

import com.renberen.applock.R;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Service that mails the pending reset code to the security email. Success is HTTP 200.
 */
public interface AuthApi {

    @POST("auth/send-code")
    Call<Void> sendCode(@Body SendCodeRequest request);

    static AuthApi create(Context context) {
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.auth_api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AuthApi.class);
    }

    /**
     * JSON body: the security email and the code stored in preferences.
     */
    class SendCodeRequest {
        final String email;
        final String code;

        public SendCodeRequest(Context context) {
            AppPreferences preferences = AppPreferences.getInstance(context);
            email = preferences.getString("security_email");
            code = preferences.getString("verification_code");
        }
    }
}
