/*
 * Connects the runner activity to three Firebase helpers: analytics, authentication and Firestore.
 * Numeric arguments and results cross this boundary as doubles. The constructor first stores the
 * runner's current activity in a static field and then builds one helper of each kind. The public
 * methods after it mostly forward to one helper, and the Firestore ones turn double handles and
 * counts into ints with a truncating cast. Activity results reach only the helpers placed in the
 * forwarding array. The sign-in calls and the debug toast read the static activity, so the
 * constructor must have run before either is used.
 */
package com.fenveren.TheChoreApp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class FirebaseGM extends ExtensionBase {
    
    /**
     * Shared by every instance and by the static debug helper. It is unset until the first
     * constructor call, and each later construction overwrites it with whatever activity is
     * current at that moment.
     */
    public static Activity activity;
    
    /**
     * Built with the activity captured just before it; it is also the first element of the
     * result-forwarding array.
     */
    private FirebaseGMAnalytics analyticsInterface;
    private FirebaseGMAuth authenticationInterface;
    private FirebaseGMFirestore firestoreInterface;
    
    /**
     * Holds only the analytics and authentication helpers, so the Firestore helper is never handed
     * an onActivityResult call.
     */
    private Object[] subExtentions;
    
    public FirebaseGM()
    {
        Log.i("yoyo", "FirebaseGM init");
        // Must come before the analytics helper is built, because that constructor takes this
        // field as its context argument.
        activity = RunnerActivity.CurrentActivity;
        analyticsInterface = new FirebaseGMAnalytics(activity);
        authenticationInterface = new FirebaseGMAuth();
        firestoreInterface = new FirebaseGMFirestore();
        
        subExtentions = new Object[2];
        subExtentions[0] = analyticsInterface;
        subExtentions[1] = authenticationInterface;
        
        Log.i("yoyo", "FirebaseGM init Completed");

    }
    
    /**
     * Logs the message, then posts the toast to the runner's view handler instead of showing it
     * directly, so the toast is built on the thread that handler serves. The parameter is final so
     * the anonymous Runnable can capture it.
     */
    public static void FirebaseDebugMessage(final String message)
    {
        Log.i("yoyo", message);
        RunnerActivity.ViewHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reads the static activity when the Runnable runs, not when it is posted, so it
                // uses whatever activity the field holds at that moment.
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("yoyo", "FirebaseGM onActivityResult");
        // Forwards the result to each listed helper in array order. An element that does not
        // implement IExtensionBase is skipped without notice.
        for (int i = 0; i < subExtentions.length; i++)
        {
            Object obj = subExtentions[i];
            if (obj instanceof IExtensionBase)
            {
                ((IExtensionBase)obj).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    // ANALYTICS FUNCTIONS
    public void FirebaseAnalyticsSubmitCustomEvent(String eventName)
    {
        analyticsInterface.FirebaseAnalyticsSubmitCustomEvent(eventName);
    }
    
    /**
     * The analytics helper enables collection for any positive toggle and disables it for zero,
     * negative values and NaN.
     */
    public void FirebaseAnalyticsCollectionEnabled(double toggle)
    {
        analyticsInterface.FirebaseAnalyticsCollectionEnabled(toggle);
    }
    
    public void FirebaseAnalyticsSetUserProperty(String name, String value)
    {
        analyticsInterface.FirebaseAnalyticsSetUserProperty(name, value);
    }
    
    /**
     * Returns the new bundle's id as a double: 0 for the first bundle, then 1, 2 and so on. The
     * add and submit calls below need this id, and it stops being valid once the bundle is
     * submitted.
     */
    public double FirebaseAnalyticsBundleCreate()
    {
        return analyticsInterface.FirebaseAnalyticsBundleStart();
    }
    
    /**
     * paramId is one of the analytics helper's numeric parameter codes, not a name. paramVal is a
     * string that the helper parses when the code's type is an integer or a decimal.
     */
    public void FirebaseAnalyticsBundleAddParam(double bundle, double paramId, String paramVal)
    {
        analyticsInterface.FirebaseAnalyticsBundleAddParam(bundle, paramId, paramVal);
    }
    
    public void FirebaseAnalyticsBundleAddParamCustomString(double bundle, String paramName, String paramVal)
    {
        analyticsInterface.FirebaseAnalyticsBundleAddParamCustomString(bundle, paramName, paramVal);
    }
    
    public void FirebaseAnalyticsBundleAddParamCustomDouble(double bundle, String paramName, double paramVal)
    {
        analyticsInterface.FirebaseAnalyticsBundleAddParamCustomDouble(bundle, paramName, paramVal);
    }
    
    /**
     * eventId is a numeric code that the helper turns into a standard event name before
     * submitting; the bundle is consumed either way.
     */
    public void FirebaseAnalyticsBundleSubmit(double bundle, double eventId)
    {
        analyticsInterface.FirebaseAnalyticsBundleSubmit(bundle, eventId);
    }
    
    public void FirebaseAnalyticsBundleSubmitCustomEvent(double bundle, String eventName)
    {
        analyticsInterface.FirebaseAnalyticsBundleSubmitCustomEvent(bundle, eventName);
    }
    
    //auth
    
    public void FirebaseAuthenticationCreateSignInUI()
    {
        Log.i("yoyo", "FirebaseGM FirebaseAuthenticationCreateSignInUI");
        // Passes the static activity captured in the constructor, not an activity supplied by the
        // caller.
        authenticationInterface.createSignInIntent(activity);
    }
    
    public String FirebaseAuthenticationGetUserName()
    {
        return authenticationInterface.getUserName();
    }
    
    public String FirebaseAuthenticationGetEmail()
    {
        return authenticationInterface.getEmail();
    }
    
    public double FirebaseAuthenticationGetEmailIsVerified()
    {
        // The method returns a double, so the verified flag comes back to the caller as a number.
        return authenticationInterface.getIsEmailVerified();
    }
    
    public String FirebaseAuthenticationGetUid()
    {
        return authenticationInterface.getUid();
    }
    
    public double FirebaseAuthenticationIsAnonymous()
    {
        return authenticationInterface.isAnonymous();
    }
    
    
    public void FirebaseAuthenticationSignInAnonymous()
    {
        authenticationInterface.signInAnonymous(activity);
    }
    
    public void FirebaseAuthenticationSignOut()
    {
        authenticationInterface.signOut();
    }
    
    //FireStore functions
    //document references
    
    public double FirebaseFirestoreDocumentReferanceCreate(String path)
    {
        // Returns the new reference's handle as a double. The later document calls take that
        // handle back and cast it to int.
        return firestoreInterface.FirestoreDocumentReferanceCreate(path);
    }
    
    public String FirebaseFirestoreDocumentReferanceGetPath(double docId)
    {
        // The (int) cast truncates toward zero, so a handle of 3.9 becomes 3 and -0.5 becomes 0.
        // Pass handles back exactly as they were returned.
        return firestoreInterface.FirestoreDocumentReferanceGetPath((int)docId);
    }
    
    public void FirebaseFirestoreDocumentReferanceCleanUp(double docId)
    {
        firestoreInterface.FirestoreDocumentReferanceCleanUp((int)docId);
    }
    
    public void FirebaseFirestoreDocumentReferanceCleanUpAll()
    {
        firestoreInterface.FirestoreDocumentReferanceCleanUpAll();
    }
    
    public double FirebaseFirestoreDocumentReferanceCount()
    {
        return firestoreInterface.FirestoreDocumentReferanceCount();
    }
    
    //document stuff
    
    public double FirebaseFirestoreDocumentGetValues(double docId)
    {
        return firestoreInterface.FirestoreDocumentGetValues((int)docId);
    }
    
    public double FirebaseFirestoreDocumentSetValues(double docId, String mapId)
    {
        // Only the document handle is cast; mapId is passed on as a string.
        return firestoreInterface.FirestoreDocumentSetValues((int)docId, mapId);
    }
    
    public double FirebaseFirestoreDocumentFieldUpdateNumber(double docId, String fieldRef, double value)
    {
        // Only the handle is truncated; the field name and the new value are passed through
        // unchanged.
        return firestoreInterface.FirestoreDocumentFieldUpdateNumber((int)docId, fieldRef, value);
    }
    
    public double FirebaseFirestoreDocumentFieldUpdateString(double docId, String fieldRef, String value)
    {
        return firestoreInterface.FirestoreDocumentFieldUpdateString((int)docId, fieldRef, value);
    }
    
    public double FirebaseFirestoreDocumentFieldDelete(double docId, String fieldRef)
    {
        return firestoreInterface.FirestoreDocumentFieldDelete((int)docId, fieldRef);
    }
    
    public double FirebaseFirestoreDocumentFieldIncrement(double docId, String fieldRef, double increment)
    {
        // The increment stays a double, so a fractional step such as 0.5 reaches the Firestore
        // helper intact.
        return firestoreInterface.FirestoreDocumentFieldIncrement((int)docId, fieldRef, increment);
    }
    
    public double FirebaseFirestoreDocumentFieldArrayAddNumber(double docId, String fieldRef, double addition)
    {
        return firestoreInterface.FirestoreDocumentFieldArrayAddNumber((int)docId, fieldRef, addition);
    }
    
    public double FirebaseFirestoreDocumentFieldArrayAddString(double docId, String fieldRef, String addition)
    {
        return firestoreInterface.FirestoreDocumentFieldArrayAddString((int)docId, fieldRef, addition);
    }
    
    public double FirebaseFirestoreDocumentFieldArrayRemoveNumber(double docId, String fieldRef, double subtraction)
    {
        return firestoreInterface.FirestoreDocumentFieldArrayRemoveNumber((int)docId, fieldRef, subtraction);
    }
    
    public double FirebaseFirestoreDocumentFieldArrayRemoveString(double docId, String fieldRef, String subtraction)
    {
        return firestoreInterface.FirestoreDocumentFieldArrayRemoveString((int)docId, fieldRef, subtraction);
    }
    
    
    // collection references
    
    public double FirebaseFirestoreCollectionReferanceCreate(String path)
    {
        // Returns a collection handle, which the query start call below accepts.
        return firestoreInterface.FirestoreCollectionReferanceCreate(path);
    }
    public String FirebaseFirestoreCollectionReferanceGetPath(double collId)
    {
        return firestoreInterface.FirestoreCollectionReferanceGetPath((int)collId);
    }
    public void FirebaseFirestoreCollectionReferanceCleanUp(double collId)
    {
        firestoreInterface.FirestoreCollectionReferanceCleanUp((int)collId);
    }
    public void FirebaseFirestoreCollectionReferanceCleanUpAll()
    {
        firestoreInterface.FirestoreCollectionReferanceCleanUpAll();
    }
    public double FirebaseFirestoreCollectionReferanceCount()
    {
        return firestoreInterface.FirestoreCollectionReferanceCount();
    }
    
    //transaction
    
    public double FirebaseFirestoreRunTransaction(double documentRefID, String field, double newValue)
    {
        return firestoreInterface.FirestoreRunTransaction((int)documentRefID, field, newValue);
    }
    
    public double FirebaseFirestoreRunTransactionWithCondition(double documentRefID, String field, double newValue, double conditionTarget, double conditionField)
    {
        // documentRefID and conditionTarget are truncated to ints, while newValue and
        // conditionField are passed on as doubles.
        return firestoreInterface.FirestoreRunTransactionWithCondition((int)documentRefID, field, newValue, (int)conditionTarget, conditionField);
    }
    
    //query functions
    public double FirebaseFirestoreQueryStartWithCollection(double collectionRefID)
    {
        // Starts a query from a collection handle and returns a query handle. The StartAt, EndAt,
        // Limit, Where and OrderBy calls below each take that handle and return nothing, so a
        // query is built up by several calls before GetDocuments is called.
        return firestoreInterface.FirestoreQueryStartWithCollection((int)collectionRefID);
    }
    
    public void FirebaseFirestoreQueryEndAt(double queryID, double documentRefID)
    {
        // Both the query handle and the document handle are truncated, so the boundary document
        // must already have a handle from the reference create call.
        firestoreInterface.FirestoreQueryEndAt((int)queryID, (int)documentRefID);
    }
    
    public void FirebaseFirestoreQueryEndBefore(double queryID, double documentRefID)
    {
        firestoreInterface.FirestoreQueryEndBefore((int)queryID, (int)documentRefID);
    }
    
    public void FirebaseFirestoreQueryStartAt(double queryID, double documentRefID)
    {
        firestoreInterface.FirestoreQueryStartAt((int)queryID, (int)documentRefID);
    }
    
    public void FirebaseFirestoreQueryStartAfter(double queryID, double documentRefID)
    {
        firestoreInterface.FirestoreQueryStartAfter((int)queryID, (int)documentRefID);
    }
    
    public void FirebaseFirestoreQueryLimit(double queryID, double limit)
    {
        // The limit is truncated to an int, so 2.9 asks for 2 and 0.9 asks for 0.
        firestoreInterface.FirestoreQueryLimit((int)queryID, (int)limit);
    }
    
    public void FirebaseFirestoreQueryLimitToLast(double queryID, double limit)
    {
        firestoreInterface.FirestoreQueryLimitToLast((int)queryID, (int)limit);
    }
    
    public void FirebaseFirestoreQueryWhereStingIsEqual(double queryID, String fieldName, String fieldValue)
    {
        firestoreInterface.FirestoreQueryWhereStingIsEqual((int)queryID, fieldName, fieldValue);
    }
    
    public void FirebaseFirestoreQueryWhereNumberIsEqual(double queryID, String fieldName, double fieldValue)
    {
        firestoreInterface.FirestoreQueryWhereNumberIsEqual((int)queryID, fieldName, fieldValue);
    }
    
    public void FirebaseFirestoreQueryWhereNumberGreaterThan(double queryID, String fieldName, double fieldValue)
    {
        firestoreInterface.FirestoreQueryWhereNumberGreaterThan((int)queryID, fieldName, fieldValue);
    }
    
    public void FirebaseFirestoreQueryWhereNumberGreaterThanOrEqualTo(double queryID, String fieldName, double fieldValue)
    {
        firestoreInterface.FirestoreQueryWhereNumberGreaterThanOrEqualTo((int)queryID, fieldName, fieldValue);
    }
    
    public void FirebaseFirestoreQueryWhereNumberLessThan(double queryID, String fieldName, double fieldValue)
    {
        firestoreInterface.FirestoreQueryWhereNumberLessThan((int)queryID, fieldName, fieldValue);
    }
    
    public void FirebaseFirestoreQueryWhereNumberLessThanOrEqualTo(double queryID, String fieldName, double fieldValue)
    {
        firestoreInterface.FirestoreQueryWhereNumberLessThanOrEqualTo((int)queryID, fieldName, fieldValue);
    }
    
    public void FirebaseFirestoreQueryOrderByField(double queryID, String fieldName, double direction)
    {
        // The direction number is truncated to an int before it reaches the Firestore helper.
        firestoreInterface.FirestoreQueryOrderByField((int)queryID, fieldName, (int)direction);
    }
    
    public double FirebaseFirestoreQueryGetDocuments(double queryID)
    {
        // The query handle is cast, and the Firestore helper's numeric result is returned as a
        // double.
        return firestoreInterface.FirestoreQueryGetDocuments((int)queryID);
    }
    
    public void FirebaseFirestoreQueryReferanceCleanUp(double queryID)
    {
        firestoreInterface.FirestoreQueryReferanceCleanUp((int)queryID);
    }
    
    public void FirebaseFirestoreQueryReferanceCleanUpAll()
    {
        firestoreInterface.FirestoreQueryReferanceCleanUpAll();
    }
    
    public double FirebaseFirestoreQueryReferanceCount()
    {
        return firestoreInterface.FirestoreQueryReferanceCount();
    }
    
    
    //listeners

    public double FirebaseFirestoreListenerCreateFromDocumentReferance(double documentId)
    {
        // Takes a document handle, not a path, and returns a listener handle for the cleanup and
        // count calls below.
        return firestoreInterface.FirestoreListenerCreateFromDocumentReferance((int)documentId);
    }
    
    public double FirebaseFirestoreListenerCreateFromQuery(double queryId)
    {
        // Takes a query handle built by the query calls above, rather than a collection handle.
        return firestoreInterface.FirestoreListenerCreateFromQuery((int)queryId);
    }
    
    public void FirebaseFirestoreListenerCleanUp(double listenerId)
    {
        firestoreInterface.FirestoreListenerCleanUp((int)listenerId);
    }
    
    public void FirebaseFirestoreListenerCleanUpAll()
    {
        firestoreInterface.FirestoreListenerCleanUpAll();
    }
    
    public double FirebaseFirestoreListenerCount()
    {
        return firestoreInterface.FirestoreListenerCount();
    }
}
