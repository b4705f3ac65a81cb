// Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here. It holds the
// current user on this device; updateCurrentUser plays the person who signs in at the sign-in
// screen.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth
{
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance()
    {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser()
    {
        return currentUser;
    }

    public void updateCurrentUser(FirebaseUser user)
    {
        currentUser = user;
    }

    public Task<AuthResult> signInAnonymously()
    {
        // Completes at once with a random uid; Firebase asks its server.
        currentUser = new FirebaseUser(UUID.randomUUID().toString(), null, null, false, true);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public void signOut()
    {
        currentUser = null;
    }
}
