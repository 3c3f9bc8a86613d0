/*
 * Holds one app's lock entry (package name, label, locked flag, ApplicationInfo and cached icon),
 * plus two placeholder entries whose package names mark a general and a sensitive category header
 * rather than a real app. The classification methods place each entry as a category header, a
 * sensitive app (package on the fixed list) or a regular app. Only package name, label, locked
 * flag and ApplicationInfo travel through a Parcel. The icon is left out and is reloaded on demand
 * by the two icon methods, which hand the work to IconLoadTask on the thread pool and merge its
 * result back through copyFrom.
 */
package com.renberen.applock.model;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.util.ObjectsCompat;

import java.util.Arrays;
import java.util.List;

import util.IconLoadTask;

import adapter.AppListAdapter;

public class LockInfo implements Parcelable {
    public String packageName;
    public String appName;
    public boolean locked;
    public ApplicationInfo appInfo;
    public Drawable appIcon;

    /**
     * Fixed membership list consulted by isSensitive. It is an instance field, so every LockInfo
     * builds its own fixed-size list, and lookups are linear. Adding a package here moves it out
     * of isRegular and earlier in Profile's sort order.
     */
    public final List<String> sensitivePackages = Arrays.asList
            (
                    // Facebook
                    "com.facebook.katana",
                    "com.facebook.orca",
                    "com.facebook.lite",
                    "com.facebook.mlite",
                    // Instagram
                    "com.instagram.android",
                    // Twitter
                    "com.twitter.android",
                    // Whatsapp
                    "com.whatsapp",
                    "com.whatsapp.w4b",
                    // Skype
                    "com.skype.raider",
                    "com.skype.m2",
                    "com.skype.insiders",
                    // Viber
                    "com.viber.voip",
                    // Google App
                    "com.google.android.apps.photos",
                    "com.google.android.contacts",
                    "com.google.android.gm",
                    "com.google.android.talk",
                    "com.google.android.apps.plus",
                    "com.google.android.apps.inbox",
                    "com.google.android.gm.lite",
                    // Google Dialer/Messages
                    "com.google.android.dialer",
                    "com.google.android.apps.messaging",
                    // Zalo
                    "com.zing.zalo",
                    // LINE
                    "jp.naver.line.android",
                    // Samsung
                    "com.samsung.android.dialer",
                    "com.samsung.android.contacts",
                    "com.samsung.android.app.contacts",
                    "com.sonyericsson.conversations",
                    "com.samsung.android.email.provider",
                    "com.samsung.android.email.ui",
                    "com.sec.android.gallery3d",
                    "com.samsung.android.messaging",
                    "com.samsung.android.videolist",
                    "com.sec.android.app.samsungapps",
                    "com.android.email",
                    "com.sonyericsson.album",
                    "com.sonyericsson.android.socialphonebook",
                    "com.lge.email",
                    // Important packages
                    "com.android.settings",
                    "com.android.vending",
                    "com.android.contacts",
                    "com.android.phone",
                    "com.android.mms",
                    "com.android.gallery3d",
                    "com.android.systemui",
                    // Oppo
                    "com.coloros.gallery3d",
                    "com.coloros.video",
                    "com.oppo.market",
                    // Xiaomi
                    "com.miui.gallery",
                    "com.miui.videoplayer",
                    // Huawei
                    "com.huawei.appmarket",
                    "com.huawei.himovie"
            );

    public LockInfo(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Builds the general category header: its package name is the marker isGeneralCategory checks,
     * and the empty label keeps appName non-null, unlike the plain constructor, which leaves it
     * null.
     */
    public static LockInfo newGeneralCategory() {
        LockInfo lockInfo = new LockInfo("com.renberen.applock.GENERAL_CATEGORY");
        lockInfo.appName = "";
        return lockInfo;
    }

    public static LockInfo newSensitiveCategory() {
        LockInfo lockInfo = new LockInfo("com.renberen.applock.SENSITIVE_CATEGORY");
        lockInfo.appName = "";
        return lockInfo;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one method means
     * changing the other. appIcon is not parceled, so it is null after unparceling and
     * loadIconInto will fetch it again.
     */
    public LockInfo(Parcel in) {
        packageName = in.readString();
        appName = in.readString();
        locked = in.readByte() != 0;
        appInfo = in.readParcelable(ApplicationInfo.class.getClassLoader());
    }

    /**
     * Shallow copy: the ApplicationInfo and Drawable references are shared with the source entry,
     * not duplicated.
     */
    public LockInfo(@NonNull LockInfo lockInfo) {
        this.packageName = lockInfo.packageName;
        this.appName = lockInfo.appName;
        this.locked = lockInfo.locked;
        this.appInfo = lockInfo.appInfo;
        this.appIcon = lockInfo.appIcon;
    }

    /**
     * Overwrites every field, packageName included, with the other entry's values. The icon
     * callbacks use this to merge a loaded copy into this same object, so existing references to
     * it see the loaded icon.
     */
    public void copyFrom(LockInfo lockInfo) {
        this.packageName = lockInfo.packageName;
        this.appName = lockInfo.appName;
        this.locked = lockInfo.locked;
        this.appInfo = lockInfo.appInfo;
        this.appIcon = lockInfo.appIcon;
    }

    /**
     * Compares all five fields, icon included, so two entries for the same package stop being
     * equal once only one has its icon loaded. Lists of these entries, such as Profile.lockedApps,
     * inherit that in their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LockInfo that = (LockInfo) o;
        return locked == that.locked &&
                ObjectsCompat.equals(packageName, that.packageName) &&
                ObjectsCompat.equals(appName, that.appName) && ObjectsCompat.equals(appInfo, that.appInfo) &&
                ObjectsCompat.equals(appIcon, that.appIcon);
    }

    /**
     * Hashes the same five fields equals compares, keeping the two consistent. Because the fields
     * are public and mutable, the hash changes when the label, lock flag or icon changes, so an
     * entry held in a hash-based collection must not be mutated.
     */
    @Override
    public int hashCode() {
        return ObjectsCompat.hash(packageName, appName, locked, appInfo, appIcon);
    }

    @Override
    @NonNull
    public String toString() {
        return "LockInfo{" +
                "packageName='" + packageName + '\'' +
                ", appName='" + appName + '\'' +
                ", isLocked=" + locked +
                ", appInfo=" + appInfo +
                ", appIcon=" + appIcon +
                '}';
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setAppInfo(ApplicationInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isLocked() {
        return locked;
    }

    public ApplicationInfo getAppInfo() {
        return appInfo;
    }

    /**
     * True only for real apps whose package is on the fixed list. Both category header package
     * names are absent from it, so headers return false.
     */
    public boolean isSensitive() {
        return sensitivePackages.contains(packageName);
    }

    public boolean isGeneralCategory() {
        return packageName.equals("com.renberen.applock.GENERAL_CATEGORY");
    }

    public boolean isSensitiveCategory() {
        return packageName.equals("com.renberen.applock.SENSITIVE_CATEGORY");
    }

    /**
     * For example, an entry for com.android.settings is not regular because it is on the list,
     * while a package missing from the list and not a header is regular.
     */
    public boolean isRegular() {
        return !isGeneralCategory() && !isSensitiveCategory() && !isSensitive();
    }

    /**
     * Starts an asynchronous icon load with no target view. When IconLoadTask reports back, the
     * loaded copy is merged into this object and the adapter row at this entry's index is redrawn.
     * The index is looked up at callback time, not when the load starts.
     */
    public void loadIconAndNotifyAdapter(@NonNull AppListAdapter adapter) {
        new IconLoadTask(adapter.getContext(), null, appInfo, loadedInfo -> {
            copyFrom(loadedInfo);
            adapter.notifyItemChanged(adapter.indexOf(this));
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * With an icon cached, shows it at once and makes the view visible. Otherwise it hands the
     * view to IconLoadTask and merges the loaded copy back through copyFrom, so later calls take
     * the cached branch.
     */
    public void loadIconInto(@NonNull ImageView target) {
        if (appIcon == null) {
            new IconLoadTask(target.getContext(), target, appInfo, this::copyFrom).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        } else {
            target.setVisibility(View.VISIBLE);
            target.setImageDrawable(appIcon);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is packageName, appName, locked as one byte (1 or 0), then appInfo, and the
     * Parcel constructor must read in that order. appIcon is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeParcelable(appInfo, flags);
    }

    /**
     * Rebuilds entries from a Parcel, both for the lock_info extras sent by PackageAddedReceiver
     * and for Profile's typed list.
     */
    public static final Creator<LockInfo> CREATOR = new Creator<LockInfo>() {
        @Override
        public LockInfo createFromParcel(Parcel in) {
            return new LockInfo(in);
        }

        @Override
        public LockInfo[] newArray(int size) {
            return new LockInfo[size];
        }
    };
}
