package com.renberen.feedback;

import android.content.Context;

import feedback.R;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Feedback service. FeedbackActivity thanks the user once it answers with success, and shows an
 * error otherwise.
 */
public interface FeedbackApi {

	@FormUrlEncoded
	@POST("feedback")
	Call<Void> sendFeedback(@Field("name") String name, @Field("email") String email,
							@Field("device") String device, @Field("app_name") String appName,
							@Field("package_name") String packageName, @Field("feedback") String feedback);

	/**
	 * The base URL is a settings string.
	 */
	static FeedbackApi getService(Context context) {
		return new Retrofit.Builder()
			.baseUrl(context.getString(R.string.feedback_api_base_url))
			.build()
			.create(FeedbackApi.class);
	}
}
