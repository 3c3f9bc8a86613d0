/*
 * One shared SQLiteOpenHelper holds two tables: lock rows keyed by package name, and profiles with
 * an auto-assigned id, a name and a package list. Profiles refer to apps by package name only;
 * queryProfiles joins them to the lock rows in memory each time. applyProfile rewrites every lock
 * flag in one transaction, and the sensitive and general profiles are built from queryAll before
 * it. Reads and writes go through getReadableDatabase and getWritableDatabase on each call.
 */
package util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.renberen.applock.model.LockInfo;
import com.renberen.applock.model.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored apps with their lock flag, and the user's profiles. A profile keeps its packages as
 * one space-separated text (Profile.getLockedPackagesText()).
 */
public class AppDatabase extends SQLiteOpenHelper {
    /**
     * Keyed by package name, so one package has at most one row and a second save replaces it.
     */
    private static final String TABLE_LOCK = "lock_info";
    private static final String COL_PACKAGE = "package_name";
    private static final String COL_APP_NAME = "app_name";
    /**
     * Stored as 0 or 1; readLockInfo treats any non-zero value as locked.
     */
    private static final String COL_LOCKED = "locked";

    private static final String TABLE_PROFILE = "profile";
    private static final String COL_ID = "id";
    private static final String COL_NAME = "name";
    private static final String COL_PACKAGES = "packages";

    /**
     * Built on the application context, so the single instance holds no activity.
     */
    private static AppDatabase instance;

    private AppDatabase(Context context) {
        // Schema version 1; raising it runs onUpgrade, which changes nothing.
        super(context.getApplicationContext(), "app_lock.db", null, 1);
    }

    /**
     * Synchronized so two threads cannot each build a helper.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AppDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_LOCK + " (" + COL_PACKAGE + " TEXT PRIMARY KEY, "
                + COL_APP_NAME + " TEXT, " + COL_LOCKED + " INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE " + TABLE_PROFILE + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_NAME + " TEXT, " + COL_PACKAGES + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    // Lock rows

    /**
     * Every stored app, in a list the caller may change.
     */
    public List<LockInfo> queryAll() {
        List<LockInfo> list = new ArrayList<>();
        // No selection or order: every row, in the order SQLite returns them; the cursor is closed
        // by try-with-resources.
        try (Cursor cursor = getReadableDatabase().query(TABLE_LOCK, null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                list.add(readLockInfo(cursor));
            }
        }
        return list;
    }

    /**
     * The stored row of the package, or null.
     */
    public LockInfo getLockInfo(String packageName) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_LOCK, null, COL_PACKAGE + " = ?",
                new String[]{packageName}, null, null, null)) {
            // The primary key allows at most one match, so only the first row is read.
            return cursor.moveToFirst() ? readLockInfo(cursor) : null;
        }
    }

    /**
     * False for packages that are not stored.
     */
    public boolean isLocked(String packageName) {
        LockInfo info = getLockInfo(packageName);
        return info != null && info.isLocked();
    }

    /**
     * Inserts the row, or replaces the stored row of the same package.
     */
    public void saveLockInfo(LockInfo info) {
        // CONFLICT_REPLACE removes the old row of the package and writes a new one, so every
        // column, app name included, comes from info.
        getWritableDatabase().insertWithOnConflict(TABLE_LOCK, null, toValues(info),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * saveLockInfo for every row, in one transaction.
     */
    public void insertAll(List<LockInfo> list) {
        SQLiteDatabase db = getWritableDatabase();
        // If any insert throws, endTransaction runs without setTransactionSuccessful and all
        // inserts of the list are rolled back.
        db.beginTransaction();
        try {
            for (LockInfo info : list) {
                db.insertWithOnConflict(TABLE_LOCK, null, toValues(info), SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void delete(LockInfo info) {
        // Deletes by package only; profiles keep the name in their text, and queryProfiles then
        // leaves it out.
        getWritableDatabase().delete(TABLE_LOCK, COL_PACKAGE + " = ?", new String[]{info.getPackageName()});
    }

    public void deleteAll(List<LockInfo> list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (LockInfo info : list) {
                db.delete(TABLE_LOCK, COL_PACKAGE + " = ?", new String[]{info.getPackageName()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Locks exactly the given packages; every other stored app is unlocked.
     */
    public void applyProfile(List<LockInfo> lockedApps) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Values is reused: first every row is set to 0, then 1 for each given package. E.g.
            // stored A locked, B, C and lockedApps [B] gives A 0, B 1, C 0; a package with no row
            // updates nothing.
            ContentValues values = new ContentValues();
            values.put(COL_LOCKED, 0);
            db.update(TABLE_LOCK, values, null, null);
            values.put(COL_LOCKED, 1);
            for (LockInfo info : lockedApps) {
                db.update(TABLE_LOCK, values, COL_PACKAGE + " = ?", new String[]{info.getPackageName()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Locks the sensitive apps (LockInfo.isSensitive()) and unlocks the rest.
     */
    public void applySensitiveProfile() {
        applyGroup(true);
    }

    /**
     * Locks the regular apps (LockInfo.isRegular()) and unlocks the rest.
     */
    public void applyGeneralProfile() {
        applyGroup(false);
    }

    /**
     * The rows are read before applyProfile opens its transaction, so the read is not part of it.
     */
    private void applyGroup(boolean sensitive) {
        List<LockInfo> group = new ArrayList<>();
        for (LockInfo info : queryAll()) {
            if (sensitive ? info.isSensitive() : info.isRegular()) {
                group.add(info);
            }
        }
        applyProfile(group);
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is absent from the cursor.
     */
    private static LockInfo readLockInfo(Cursor cursor) {
        LockInfo info = new LockInfo(cursor.getString(cursor.getColumnIndexOrThrow(COL_PACKAGE)));
        info.setAppName(cursor.getString(cursor.getColumnIndexOrThrow(COL_APP_NAME)));
        info.setLocked(cursor.getInt(cursor.getColumnIndexOrThrow(COL_LOCKED)) != 0);
        return info;
    }

    private static ContentValues toValues(LockInfo info) {
        ContentValues values = new ContentValues();
        values.put(COL_PACKAGE, info.getPackageName());
        values.put(COL_APP_NAME, info.getAppName());
        values.put(COL_LOCKED, info.isLocked() ? 1 : 0);
        return values;
    }

    // Profiles

    /**
     * Every stored profile, in a list the caller may change. Each one's apps are the stored rows
     * of its packages, marked locked; packages no longer stored are left out.
     */
    public List<Profile> queryProfiles() {
        // Lookup by package name; it turns each package in a profile's text into its stored row.
        Map<String, LockInfo> stored = new HashMap<>();
        for (LockInfo info : queryAll()) {
            stored.put(info.getPackageName(), info);
        }

        List<Profile> profiles = new ArrayList<>();
        // Ordered by id, so profiles come in the order they were inserted.
        try (Cursor cursor = getReadableDatabase().query(TABLE_PROFILE, null, null, null, null, null, COL_ID)) {
            while (cursor.moveToNext()) {
                ArrayList<LockInfo> apps = new ArrayList<>();
                String packages = cursor.getString(cursor.getColumnIndexOrThrow(COL_PACKAGES));
                if (!TextUtils.isEmpty(packages)) {
                    // Splits on single spaces: "a b" gives a and b; "a  b" also yields an empty
                    // token, which has no stored row and is skipped.
                    for (String packageName : packages.split(" ")) {
                        if (stored.containsKey(packageName)) {
                            // Each profile gets its own object built from the stored row, marked
                            // locked whatever the row's own flag is.
                            LockInfo app = new LockInfo(stored.get(packageName));
                            app.setLocked(true);
                            apps.add(app);
                        }
                    }
                }
                Profile profile = new Profile();
                profile.setProfileId(cursor.getInt(cursor.getColumnIndexOrThrow(COL_ID)));
                profile.setProfileName(cursor.getString(cursor.getColumnIndexOrThrow(COL_NAME)));
                profile.setLockedApps(apps);
                profiles.add(profile);
            }
        }
        return profiles;
    }

    public void insertProfile(Profile profile) {
        // The id is not in the values, so AUTOINCREMENT assigns it.
        getWritableDatabase().insert(TABLE_PROFILE, null, toValues(profile));
    }

    public void updateProfile(Profile profile) {
        // Matched by id; an id with no stored row updates nothing.
        getWritableDatabase().update(TABLE_PROFILE, toValues(profile), COL_ID + " = ?",
                new String[]{String.valueOf(profile.getProfileId())});
    }

    public void deleteProfile(Profile profile) {
        getWritableDatabase().delete(TABLE_PROFILE, COL_ID + " = ?",
                new String[]{String.valueOf(profile.getProfileId())});
    }

    /**
     * The id is left out, so neither insert nor update ever writes the key column.
     */
    private static ContentValues toValues(Profile profile) {
        ContentValues values = new ContentValues();
        values.put(COL_NAME, profile.getProfileName());
        values.put(COL_PACKAGES, profile.getLockedPackagesText());
        return values;
    }
}
