/*
 * Checks FirebaseGM's authentication calls by setting the current user directly and feeding
 * sign-in results back in. The messages are read as toasts only after the main thread idles, so
 * the tests call idle first. Together the tests cover the sign-in screen's success, failure and
 * foreign request codes, anonymous sign-in, the user getters including null fields, and the empty
 * state after sign-out.
 */
package com.fenveren.TheChoreApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class FirebaseGMAuthTest extends RunnerTestBase
{
    /** The person at the sign-in screen signs in as this user. */
    private static void signIn(String name, String email)
    {
        // Per the asserts below, the arguments are uid "uid-" plus the name, the name, the email,
        // email verified, and not anonymous.
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("uid-" + name, name, email, true, false));
    }

    @Test
    public void signInScreenReportsTheUserOrTheFailure()
    {
        extension.FirebaseAuthenticationCreateSignInUI();
        // Captures the request code the sign-in screen was started with, so results can be fed
        // back under the same code.
        ShadowActivity.IntentForResult started = shadowOf(FirebaseGM.activity).getNextStartedActivityForResult();
        assertEquals(AuthUI.ACTION_SIGN_IN, started.intent.getAction());

        signIn("Ann", "ann@example.com");
        // The handler never reads the intent data, so null is enough.
        extension.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        idle();
        assertEquals("Signed in as Ann ann@example.com", ShadowToast.getTextOfLatestToast());

        extension.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Sign in failed", ShadowToast.getTextOfLatestToast());

        // A different request code is ignored, so the toast count stays at the 2 shown by the two
        // results above.
        extension.onActivityResult(started.requestCode + 1, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void signsInAnonymously()
    {
        // Signing out first makes sure the uid read below comes from the anonymous sign-in.
        extension.FirebaseAuthenticationSignOut();
        extension.FirebaseAuthenticationSignInAnonymous();
        // The anonymous sign-in completes asynchronously; idling runs its completion listener and
        // the toast it posts.
        idle();
        String uid = extension.FirebaseAuthenticationGetUid();
        assertFalse(uid.isEmpty());
        assertEquals(1, extension.FirebaseAuthenticationIsAnonymous(), 0);
        assertEquals("Signed in anonymously as " + uid, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readsTheSignedInUser()
    {
        signIn("Bo", "bo@example.com");
        assertEquals("Bo", extension.FirebaseAuthenticationGetUserName());
        assertEquals("bo@example.com", extension.FirebaseAuthenticationGetEmail());
        assertEquals(1, extension.FirebaseAuthenticationGetEmailIsVerified(), 0);
        assertEquals("uid-Bo", extension.FirebaseAuthenticationGetUid());
        assertEquals(0, extension.FirebaseAuthenticationIsAnonymous(), 0);

        // A user with no name or email reads back as "", not as null.
        signIn(null, null);
        assertEquals("", extension.FirebaseAuthenticationGetUserName());
        assertEquals("", extension.FirebaseAuthenticationGetEmail());
    }

    @Test
    public void signOutLeavesNoUser()
    {
        signIn("Cy", "cy@example.com");
        extension.FirebaseAuthenticationSignOut();
        assertEquals("", extension.FirebaseAuthenticationGetUserName());
        assertEquals("", extension.FirebaseAuthenticationGetEmail());
        assertEquals("", extension.FirebaseAuthenticationGetUid());
        assertEquals(0, extension.FirebaseAuthenticationGetEmailIsVerified(), 0);
        assertEquals(0, extension.FirebaseAuthenticationIsAnonymous(), 0);
    }
}
