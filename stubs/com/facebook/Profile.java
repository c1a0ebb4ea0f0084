// Stand-in for the Facebook SDK: the profile of the signed-in local account (see login/LoginManager).
package com.facebook;

public class Profile {

    /**
     * The profile lives only in this static field, unlike the Facebook SDK, which also caches it
     * across app restarts.
     */
    private static Profile sCurrent;

    private final String mId;
    private final String mFirstName;
    private final String mLastName;

    public Profile(String id, String firstName, String lastName) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return sCurrent;
    }

    public static void setCurrentProfile(Profile profile) {
        sCurrent = profile;
    }

    public String getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }
}
