/*
 * Groups lock entries under an id and a name, and travels as a Parcelable with its entries written
 * as a typed list of LockInfo. Two reserved ids, -1 and -2, mark the general and sensitive
 * profiles built by the factory methods. setLockedApps sorts the list it receives in place, so
 * callers see that comparator's order. The full constructor and the Parcel constructor store their
 * list unsorted.
 */
package com.renberen.applock.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.core.util.ObjectsCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Profile implements Parcelable {
    public int profileId;
    public String profileName;
    public ArrayList<LockInfo> lockedApps;

    public Profile() {
    }

    /**
     * Reserved id -1 is what isGeneralProfile tests. Name and list start null, so
     * getLockedPackagesText returns an empty string until a list is set.
     */
    public static Profile newGeneralProfile() {
        return new Profile(-1, null, null);
    }

    public static Profile newSensitiveProfile() {
        return new Profile(-2, null, null);
    }

    public Profile(int profileId, String profileName, ArrayList<LockInfo> lockedApps) {
        this.profileId = profileId;
        this.profileName = profileName;
        this.lockedApps = lockedApps;
    }

    /**
     * Reads in writeToParcel's order. createTypedArrayList rebuilds each entry through
     * LockInfo.CREATOR, so the entries come back without icons.
     */
    public Profile(Parcel in) {
        profileId = in.readInt();
        profileName = in.readString();
        lockedApps = in.createTypedArrayList(LockInfo.CREATOR);
    }

    /**
     * profileId is not compared, so a general profile (-1) and a saved profile with the same name
     * and equal entry lists are equal. List equality uses LockInfo.equals, which includes the
     * icon.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Profile that = (Profile) o;
        return ObjectsCompat.equals(profileName, that.profileName) &&
                ObjectsCompat.equals(lockedApps, that.lockedApps);
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(profileName, lockedApps);
    }

    @Override
    @NonNull
    public String toString() {
        return "Profile{" +
                "id=" + profileId +
                ", name='" + profileName + '\'' +
                ", lockedApps=" + lockedApps +
                '}';
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    /**
     * Sorts the caller's list in place and keeps that same list. Order is: sensitive header, then
     * listed sensitive apps by label ignoring case, then general header, then the rest by label.
     * For example, Notes, general header, Settings (com.android.settings) and sensitive header
     * become sensitive header, Settings, general header, Notes. Labels must be non-null for any
     * pair that reaches a name comparison.
     */
    public void setLockedApps(ArrayList<LockInfo> lockedApps) {
        this.lockedApps = lockedApps;
        if (lockedApps != null) {
            Collections.sort(lockedApps, new Comparator<LockInfo>() {
                @Override
                public int compare(LockInfo lockInfo1, LockInfo lockInfo2) {
                    if (lockInfo1.isSensitiveCategory()) {
                        return -1;
                    } else if (lockInfo2.isSensitiveCategory()) {
                        return 1;
                    } else if (lockInfo1.isSensitive() && !lockInfo2.isSensitive()) {
                        return -1;
                    } else if (lockInfo2.isSensitive() && !lockInfo1.isSensitive()) {
                        return 1;
                    } else if (lockInfo1.isSensitive() && lockInfo2.isSensitive()) {
                        return lockInfo1.getAppName().compareToIgnoreCase(lockInfo2.getAppName());
                    } else if (lockInfo1.isGeneralCategory()) {
                        return -1;
                    } else if (lockInfo2.isGeneralCategory()) {
                        return 1;
                    } else {
                        return lockInfo1.getAppName().compareToIgnoreCase(lockInfo2.getAppName());
                    }
                }
            });
        }
    }

    public int getProfileId() {
        return profileId;
    }

    public ArrayList<LockInfo> getLockedApps() {
        return lockedApps;
    }

    /**
     * Joins package names with single spaces and trims the trailing one; for example, entries a.b
     * and c.d give "a.b c.d". An empty list also gives "".
     */
    public String getLockedPackagesText() {
        if (lockedApps == null) {
            return "";
        }

        StringBuilder packages = new StringBuilder();
        for (LockInfo app : lockedApps) {
            packages.append(app.getPackageName()).append(" ");
        }
        return packages.toString().trim();
    }

    public String getProfileName() {
        return profileName;
    }

    public boolean isGeneralProfile() {
        return profileId == -1;
    }

    public boolean isSensitiveProfile() {
        return profileId == -2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(profileId);
        dest.writeString(profileName);
        dest.writeTypedList(lockedApps);
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
