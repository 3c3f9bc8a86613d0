package util;

import android.content.Context;
import android.os.AsyncTask;

import com.renberen.applock.model.Profile;

import java.util.List;

/**
 * Loads the stored profiles off the main thread.
 */
public class ProfileLoader extends AsyncTask<Void, Void, List<Profile>> {

    public interface ProfileLoadCallback {
        /** Runs on the main thread with a list the receiver may change. */
        void onProfilesLoaded(List<Profile> profiles);
    }

    private final Context context;
    private final ProfileLoadCallback callback;

    public ProfileLoader(Context context, ProfileLoadCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected List<Profile> doInBackground(Void... voids) {
        return AppDatabase.getInstance(context).queryProfiles();
    }

    @Override
    protected void onPostExecute(List<Profile> profiles) {
        callback.onProfilesLoaded(profiles);
    }
}
