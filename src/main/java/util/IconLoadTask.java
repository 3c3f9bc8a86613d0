package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.renberen.applock.model.LockInfo;

/**
 * Executed with one LockInfo: loads its ApplicationInfo (when none was given) and icon off the
 * main thread, shows the icon in the view if one was given, and hands a loaded copy to the
 * callback. Nothing happens when the app is no longer installed.
 */
public class IconLoadTask extends AsyncTask<LockInfo, Void, LockInfo> {

    public interface IconLoadCallback {
        void onIconLoaded(LockInfo loadedInfo);
    }

    private final Context context;
    private final ImageView target;
    private final ApplicationInfo appInfo;
    private final IconLoadCallback callback;

    public IconLoadTask(Context context, ImageView target, ApplicationInfo appInfo, IconLoadCallback callback) {
        this.context = context.getApplicationContext();
        this.target = target;
        this.appInfo = appInfo;
        this.callback = callback;
    }

    @Override
    protected LockInfo doInBackground(LockInfo... infos) {
        PackageManager pm = context.getPackageManager();
        LockInfo loaded = new LockInfo(infos[0]);
        try {
            ApplicationInfo info = appInfo != null ? appInfo
                    : pm.getApplicationInfo(loaded.getPackageName(), PackageFlags.APP_INFO_FLAGS);
            loaded.setAppInfo(info);
            loaded.setAppIcon(pm.getApplicationIcon(info));
            return loaded;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(LockInfo loaded) {
        if (loaded == null) {
            return;
        }
        if (target != null) {
            target.setVisibility(View.VISIBLE);
            target.setImageDrawable(loaded.getAppIcon());
        }
        callback.onIconLoaded(loaded);
    }
}
