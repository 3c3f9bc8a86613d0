package util;

import android.content.Context;

import com.renberen.applock.R;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Password reset service of the app's backend: it mails the code. Success is HTTP 202.
 */
public interface ResetApi {

    @POST("reset/{appId}")
    Call<Void> requestReset(@Path("appId") String appId, @Body ResetRequestCallback request);

    static ResetApi create(Context context) {
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.reset_api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ResetApi.class);
    }

    /**
     * JSON body: the security email and the code stored in preferences.
     */
    class ResetRequestCallback {
        final String email;
        final String code;

        public ResetRequestCallback(Context context) {
            AppPreferences preferences = AppPreferences.getInstance(context);
            email = preferences.getString("security_email");
            code = preferences.getString("verification_code");
        }
    }
}
