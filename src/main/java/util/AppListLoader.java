package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.renberen.applock.model.LockInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Loads the stored apps off the main thread, each with its ApplicationInfo, sorted by name
 * (case ignored). Apps no longer installed are left out.
 */
public class AppListLoader extends AsyncTask<Void, Void, List<LockInfo>> {

    public interface AppListLoadCallback {
        /** Runs on the main thread with a list the receiver may change. */
        void onAppsLoaded(List<LockInfo> apps);
    }

    private final Context context;
    private final AppListLoadCallback callback;

    public AppListLoader(Context context, AppListLoadCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected List<LockInfo> doInBackground(Void... voids) {
        PackageManager pm = context.getPackageManager();
        List<LockInfo> apps = AppDatabase.getInstance(context).queryAll();
        for (Iterator<LockInfo> iterator = apps.iterator(); iterator.hasNext(); ) {
            LockInfo info = iterator.next();
            try {
                info.setAppInfo(pm.getApplicationInfo(info.getPackageName(), PackageFlags.APP_INFO_FLAGS));
            } catch (PackageManager.NameNotFoundException e) {
                iterator.remove();
            }
        }
        Collections.sort(apps, (a, b) -> a.getAppName().compareToIgnoreCase(b.getAppName()));
        return apps;
    }

    @Override
    protected void onPostExecute(List<LockInfo> apps) {
        callback.onAppsLoaded(apps);
    }
}
