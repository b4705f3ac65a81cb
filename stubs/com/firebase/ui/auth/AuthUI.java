// Stand-in for FirebaseUI's sign-in screen, part of a sign-in service that is not rebuilt here.
// The intent it builds names the screen; the result comes back to the caller's onActivityResult.
package com.firebase.ui.auth;

import android.content.Intent;

public class AuthUI
{
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    private static AuthUI instance;

    public static synchronized AuthUI getInstance()
    {
        if (instance == null) instance = new AuthUI();
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder()
    {
        return new SignInIntentBuilder();
    }

    public static class SignInIntentBuilder
    {
        public Intent build()
        {
            // Builds an intent holding only an action; FirebaseUI's real builder returns an
            // explicit intent for its own sign-in activity.
            return new Intent(ACTION_SIGN_IN);
        }
    }
}
