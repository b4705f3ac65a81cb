/*
 * Signs the player in either through the FirebaseUI sign-in screen or anonymously, and reads the
 * current user's details on demand. Screen sign-in is split into two steps: createSignInIntent
 * starts the screen with RC_SIGN_IN, and the host later passes the outcome to onActivityResult,
 * which reports it through FirebaseGM.FirebaseDebugMessage. Anonymous sign-in reports from its own
 * completion listener. The getters and signOut all share one FirebaseAuth instance and read its
 * current user at call time. They return "" or 0 when no one is signed in.
 */
package com.fenveren.TheChoreApp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Signs the player in through FirebaseUI's sign-in screen or anonymously, and reads the signed-in
 * user's details. Flags are returned as 1 or 0, and missing values as "", for the game's sake.
 */
public class FirebaseGMAuth extends ExtensionBase {
    /**
     * Ties the screen started in createSignInIntent to its result; results carrying any other
     * request code belong to other screens.
     */
    private static final int RC_SIGN_IN = 9001;

    private FirebaseAuth mFirebaseAuth;

    public FirebaseGMAuth()
    {
        mFirebaseAuth = FirebaseAuth.getInstance();
        Log.i("yoyo", "FirebaseGMAuth init");
    }

    public void createSignInIntent(Activity activity)
    {
        Intent signInIntent = AuthUI.getInstance().createSignInIntentBuilder().build();
        // The outcome does not come back here but later, through onActivityResult.
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes return silently with no message, so one extension does not report
        // another screen's result.
        if (requestCode != RC_SIGN_IN) return;

        if (resultCode == Activity.RESULT_OK)
        {
            // The sign-in screen has just set the current user, so the getters read that user; a
            // missing name or email shows as an empty gap in the message.
            FirebaseGM.FirebaseDebugMessage("Signed in as " + getUserName() + " " + getEmail());
        }
        else
        {
            FirebaseGM.FirebaseDebugMessage("Sign in failed");
        }
    }

    public void signInAnonymous(Activity activity)
    {
        mFirebaseAuth.signInAnonymously()
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseGM.FirebaseDebugMessage("Signed in anonymously as " + task.getResult().getUser().getUid());
                        } else {
                            FirebaseGM.FirebaseDebugMessage("Anonymous sign in failed: " + task.getException());
                        }
                    }
                });
    }

    public String getUserName()
    {
        FirebaseUser user = mFirebaseAuth.getCurrentUser();
        // A null user and a null name both give "", so only getUid can tell "signed in without a
        // name" apart from "signed out".
        if (user == null || user.getDisplayName() == null) return "";
        return user.getDisplayName();
    }

    public String getEmail()
    {
        FirebaseUser user = mFirebaseAuth.getCurrentUser();
        if (user == null || user.getEmail() == null) return "";
        return user.getEmail();
    }

    public double getIsEmailVerified()
    {
        FirebaseUser user = mFirebaseAuth.getCurrentUser();
        // Returned as a double for the game: 1 when verified, 0 when unverified or signed out.
        return (user != null && user.isEmailVerified()) ? 1 : 0;
    }

    public String getUid()
    {
        FirebaseUser user = mFirebaseAuth.getCurrentUser();
        if (user == null) return "";
        return user.getUid();
    }

    public double isAnonymous()
    {
        FirebaseUser user = mFirebaseAuth.getCurrentUser();
        return (user != null && user.isAnonymous()) ? 1 : 0;
    }

    public void signOut()
    {
        // From here until the next sign-in, every getter returns "" or 0.
        mFirebaseAuth.signOut();
        Log.i("yoyo", "FirebaseGMAuth signed out");
    }
}
