// Stand-in for Firebase Authentication's user, a sign-in service that is not rebuilt here.
package com.google.firebase.auth;

public class FirebaseUser
{
    private final String uid;
    private final String displayName;
    private final String email;
    private final boolean emailVerified;
    private final boolean anonymous;

    /**
     * Any code can build a user here, while the library's FirebaseUser is abstract and users come
     * only from Firebase Authentication.
     */
    public FirebaseUser(String uid, String displayName, String email, boolean emailVerified, boolean anonymous)
    {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.emailVerified = emailVerified;
        this.anonymous = anonymous;
    }

    public String getUid()
    {
        return uid;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getEmail()
    {
        return email;
    }

    public boolean isEmailVerified()
    {
        return emailVerified;
    }

    public boolean isAnonymous()
    {
        return anonymous;
    }
}
