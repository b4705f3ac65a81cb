package com.fenveren.TheChoreApp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game runner, which no registry serves: starts RunnerActivity, creates FirebaseGM as the
 * runner does when the game starts, calls it as a game would, and prints what came back, the async
 * events included. Start it with: mvn -q test -Dtest=FirebaseGMExample
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseGMExample
{
    @Test
    public void playTheGame()
    {
        // RunnerActivity publishes the activity and a main-thread handler in onCreate, so it is
        // set up before the extension is created.
        Robolectric.buildActivity(RunnerActivity.class).setup();
        FirebaseGM extension = new FirebaseGM();

        double bundle = extension.FirebaseAnalyticsBundleCreate();
        extension.FirebaseAnalyticsBundleAddParam(bundle, 26, "2");
        extension.FirebaseAnalyticsBundleAddParamCustomString(bundle, "chore", "dishes");
        extension.FirebaseAnalyticsBundleSubmit(bundle, 13);

        extension.FirebaseAuthenticationSignInAnonymous();

        double doc = extension.FirebaseFirestoreDocumentReferanceCreate("houses/home/chores/dishes");
        extension.FirebaseFirestoreDocumentSetValues(doc, "{\"name\":\"Dishes\",\"points\":3}");
        extension.FirebaseFirestoreDocumentFieldIncrement(doc, "points", 2);
        extension.FirebaseFirestoreDocumentGetValues(doc);
        double chores = extension.FirebaseFirestoreCollectionReferanceCreate("houses/home/chores");
        double query = extension.FirebaseFirestoreQueryStartWithCollection(chores);
        extension.FirebaseFirestoreQueryWhereNumberGreaterThan(query, "points", 1);
        extension.FirebaseFirestoreQueryGetDocuments(query);

        // Async results run only when the main looper is idled; until then none of them are
        // logged.
        shadowOf(Looper.getMainLooper()).idle();
        // Read after idling so the anonymous sign-in has finished.
        System.out.println("Player's uid: " + extension.FirebaseAuthenticationGetUid());
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
        {
            // Prints only the extension's "yoyo" lines and the analytics stub's "FA" lines.
            if (item.tag.equals("yoyo") || item.tag.equals("FA")) System.out.println(item.tag + ": " + item.msg);
        }
    }
}
