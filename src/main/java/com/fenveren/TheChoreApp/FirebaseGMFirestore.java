/*
 * Connects a GameMaker runner to Cloud Firestore through integer handles, which the runner uses in
 * place of Firestore objects. String-keyed maps hold the live document references, collection
 * references, queries and snapshot listeners behind those handles. Reference builders parse
 * slash-separated paths, and query builders swap the stored Query for a narrowed copy under the
 * same handle. Asynchronous work such as gets, sets, field updates, transactions and query fetches
 * returns a request id at once, then later posts a ds_map async event with that id, a status of 1
 * or 0, JSON data and an error text. A query must be started from a collection handle before
 * filters are added to it, and before it is fetched or listened to.
 */
package com.fenveren.TheChoreApp;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.reflect.TypeToken;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Transaction;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.yoyogames.runner.RunnerJNILib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each kind of handle has its own counter, so document handle 0 and query handle 0 can coexist,
 * while request ids for every async call share one counter. Counters only grow, so a handle is
 * never reused after cleanup.
 */
public class FirebaseGMFirestore
{
    //Maps
    private int documentReferenceIndex=0;
    private int collectionReferenceIndex=0;
    private int listenerReferenceIndex=0;
    private int queryReferenceIndex=0;
    /**
     * Every get, set, field update, transaction and query fetch takes the next number from this
     * counter before its checks run. An early failure still uses an id, which keeps each returned
     * id unique across all those kinds.
     */
    private int transactionIDIndex=0;

    /**
     * Keys are the decimal text of the handle: handle 3 lives under "3". Cleanup leaves gaps, so
     * the Count methods report live entries, not the highest handle issued.
     */
    private Map<String,DocumentReference> documentReferences = new HashMap<String,DocumentReference>();
    private Map<String,CollectionReference> collectionReferences = new HashMap<String,CollectionReference>();
    private Map<String,ListenerRegistration> listenerReferences = new HashMap<String,ListenerRegistration>();
    /**
     * A CollectionReference is itself a Query, so starting a query stores the collection object
     * here unchanged until a builder narrows it.
     */
    private Map<String,Query> queryReferences = new HashMap<String,Query>();

    //enums (declared by hand)
    private final int LISTENER_TYPE_DOCUMENT=0;
    /**
     * Sent as "listenerType" in listener events so the runner can tell document snapshots from
     * query snapshots.
     */
    private final int LISTENER_TYPE_QUERY=1;
    //
    private final int TRANSACTION_CONDITION_EQUALS=0;
    /**
     * These codes select the comparison in FirestoreRunTransactionWithCondition. A code outside
     * zero to five leaves the test false, so that transaction always aborts.
     */
    private final int TRANSACTION_CONDITION_NOTEQUAL=1;
    private final int TRANSACTION_CONDITION_GREATERTHAN=2;
    private final int TRANSACTION_CONDITION_GREATEROREQUAL=3;
    private final int TRANSACTION_CONDITION_LESSTHAN=4;
    private final int TRANSACTION_CONDITION_LESSOREQUAL=5;

    // Access a Cloud Firestore instance
    private final FirebaseFirestore dataBase = FirebaseFirestore.getInstance();

    ////////////////////////////////////////////
    // Async Event Senders

    private void GM_sendDocumentGetResult(int id, int status, String data, String error)
    {
        // Each sender builds a fresh ds_map with "type" set to FireStore and an "event" name, then
        // passes it to the runner as an async event of the social kind declared on
        // FirebaseGMAnalytics. Status 1 marks success and 0 marks failure.
        int dsMap = RunnerJNILib.dsMapCreate();
        RunnerJNILib.dsMapAddString(dsMap, "type", "FireStore");
        RunnerJNILib.dsMapAddString(dsMap, "event", "DocumentGetResult");
        RunnerJNILib.dsMapAddInt(dsMap, "id", id);
        RunnerJNILib.dsMapAddString(dsMap, "data", data);
        RunnerJNILib.dsMapAddInt(dsMap, "status", status);
        RunnerJNILib.dsMapAddString(dsMap, "error", error);
        RunnerJNILib.CreateAsynEventWithDSMap(dsMap, FirebaseGMAnalytics.EVENT_OTHER_SOCIAL);

    }

    /**
     * Carries no data. It reports the whole-document set and every single-field update, so the
     * runner handles both through one event name.
     */
    private void GM_sendDocumentSetResult(int id, int status, String error)
    {
        int dsMap = RunnerJNILib.dsMapCreate();
        RunnerJNILib.dsMapAddString(dsMap, "type", "FireStore");
        RunnerJNILib.dsMapAddString(dsMap, "event", "DocumentSetResult");
        RunnerJNILib.dsMapAddInt(dsMap, "id", id);
        RunnerJNILib.dsMapAddInt(dsMap, "status", status);
        RunnerJNILib.dsMapAddString(dsMap, "error", error);
        RunnerJNILib.CreateAsynEventWithDSMap(dsMap, FirebaseGMAnalytics.EVENT_OTHER_SOCIAL);
    }

    /**
     * "data" holds a JSON array with one object of fields per matched document.
     */
    private void GM_sendQueryResult(int id, int status, String data, String error)
    {
        int dsMap = RunnerJNILib.dsMapCreate();
        RunnerJNILib.dsMapAddString(dsMap, "type", "FireStore");
        RunnerJNILib.dsMapAddString(dsMap, "event", "QueryResult");
        RunnerJNILib.dsMapAddInt(dsMap, "id", id);
        RunnerJNILib.dsMapAddString(dsMap, "data", data);
        RunnerJNILib.dsMapAddInt(dsMap, "status", status);
        RunnerJNILib.dsMapAddString(dsMap, "error", error);
        RunnerJNILib.CreateAsynEventWithDSMap(dsMap, FirebaseGMAnalytics.EVENT_OTHER_SOCIAL);
    }

    /**
     * "result" is the field's new value truncated to an int, or 0 on failure.
     */
    private void GM_sendTransactionResult(int id, int status,int result, String error)
    {
        int dsMap = RunnerJNILib.dsMapCreate();
        RunnerJNILib.dsMapAddString(dsMap, "type", "FireStore");
        RunnerJNILib.dsMapAddString(dsMap, "event", "TransactionResult");
        RunnerJNILib.dsMapAddInt(dsMap, "id", id);
        RunnerJNILib.dsMapAddInt(dsMap, "status", status);
        RunnerJNILib.dsMapAddInt(dsMap, "result", result);
        RunnerJNILib.dsMapAddString(dsMap, "error", error);

        RunnerJNILib.CreateAsynEventWithDSMap(dsMap, FirebaseGMAnalytics.EVENT_OTHER_SOCIAL);
    }

    /**
     * Here "id" is the listener handle, not a request id, and one listener can post many of these
     * events over its life.
     */
    private void GM_sendListenerResult(int id, int status, int listenerType, String data, String error)
    {
        int dsMap = RunnerJNILib.dsMapCreate();
        RunnerJNILib.dsMapAddString(dsMap, "type", "FireStore");
        RunnerJNILib.dsMapAddString(dsMap, "event", "ListenerResult");
        RunnerJNILib.dsMapAddInt(dsMap, "id", id);
        RunnerJNILib.dsMapAddInt(dsMap, "status", status);
        RunnerJNILib.dsMapAddInt(dsMap, "listenerType", listenerType);
        RunnerJNILib.dsMapAddString(dsMap, "data", data);
        RunnerJNILib.dsMapAddString(dsMap, "error", error);
        RunnerJNILib.CreateAsynEventWithDSMap(dsMap, FirebaseGMAnalytics.EVENT_OTHER_SOCIAL);
    }

    //////////////////////////////////////////////
    // ////////////////////////////
    // DOCUMENT REFERENCES

    public int FirestoreDocumentReferanceCreate(String path)
    {
        //parse path

        String [] spaths = path.split ("/");

        // The path alternates collection and document names. For example, "users/u1/chores/c7"
        // splits into four parts: collection users, document u1, sub-collection chores, document
        // c7. An odd count names a collection, not a document, so it is refused with -1.
        DocumentReference docRef = null;

        // spaths.length must be even
        if(spaths.length%2!=0)
            return -1;

        // Pairs are read two at a time, and the even length keeps i+1 in range. The first pair
        // starts at the database root; each later pair descends through a sub-collection of the
        // previous document.
        for(int i=0; i<spaths.length; i+=2)
        {
            String collectionName = spaths[i];
            String docID = spaths[i+1];
            if(i==0)
            {
                docRef = dataBase.collection(collectionName).document(docID);
            }
            else
            {
                docRef = docRef.collection(collectionName).document(docID);
            }
        }

        // The path "/" splits into zero parts, passes the even check, runs no loop and leaves
        // docRef null, so -1 is returned without taking a handle.
        int index=-1;
        if(docRef!=null)
        {
            index = documentReferenceIndex;
            documentReferences.put(Integer.toString(index),docRef);
            documentReferenceIndex++;
        }

        return index;
    }

    /**
     * Unknown or cleaned-up handles yield an empty string, not an error event.
     */
    public String FirestoreDocumentReferanceGetPath(int docID)
    {
        DocumentReference doc = documentReferences.get(Integer.toString(docID));
        if(doc != null) return doc.getPath();
        else return "";
    }

    /**
     * Only the map entry is dropped. A listener made from this handle has its own listener handle
     * and keeps running until FirestoreListenerCleanUp is called for it.
     */
    public void FirestoreDocumentReferanceCleanUp(int docID)
    {
        documentReferences.remove(Integer.toString(docID));
    }

    public void FirestoreDocumentReferanceCleanUpAll()
    {
        documentReferences.clear();
    }

    public int FirestoreDocumentReferanceCount()
    {
        return documentReferences.size();
    }

    /**
     * The returned id matches the "id" of the DocumentGetResult event posted later. With an
     * unknown handle, the failure event is posted before this method returns.
     */
    public int FirestoreDocumentGetValues(int docID)
    {
        DocumentReference doc = documentReferences.get(Integer.toString(docID));

        final int f_docIndex = transactionIDIndex;
        transactionIDIndex++;

        if(doc == null)
        {
            GM_sendDocumentGetResult(f_docIndex,0,"","Invalid document reference");
            return f_docIndex;
        }

        doc.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // There are three outcomes: an existing document gives status 1 with its fields as
                // JSON, a missing one gives status 0 with "No such document", and a failed read
                // gives status 0 with the exception text.
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists())
                    {
                        String data = new Gson().toJson(document.getData());
                        GM_sendDocumentGetResult(f_docIndex,1,data,"");
                    }
                    else
                    {
                        GM_sendDocumentGetResult(f_docIndex,0,"","No such document");
                    }
                }
                else
                {
                    GM_sendDocumentGetResult(f_docIndex,0,"",task.getException().toString());
                }
            }});

        return f_docIndex;
    }

    public int FirestoreDocumentSetValues(int docID, String data)
    {
        // data must be a JSON object whose keys become top-level fields. Gson turns untyped JSON
        // numbers into Double, so {"score":5} is written as 5.0.
        DocumentReference doc = documentReferences.get(Integer.toString(docID));
        Gson gson = new Gson();
        // The text "null" parses to a null map without throwing, and so is reported as invalid
        // json along with syntax errors.
        Map<String, Object> map = null;
        try
        {
            map = gson.fromJson(data, new TypeToken<HashMap<String, Object>>(){}.getType());
        }
        catch(JsonSyntaxException e)
        {
            // Text that is not a JSON object leaves map null and is reported as invalid json below.
        }

        // The id is taken after parsing but before validation. An unknown handle is reported
        // first, even when the JSON is also bad.
        final int f_docIndex = transactionIDIndex;
        transactionIDIndex++;

        if(doc == null)
        {
            GM_sendDocumentSetResult(f_docIndex,0,"Invalid document reference");
            return f_docIndex;
        }
        if(map == null)
        {
            GM_sendDocumentSetResult(f_docIndex,0,"Invalid json");
            return f_docIndex;
        }

        // Merge writes only the keys given and keeps the document's other fields, creating the
        // document if it does not exist.
        doc.set(map, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        GM_sendDocumentSetResult(f_docIndex,1,"");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        GM_sendDocumentSetResult(f_docIndex,0,e.toString());
                    }
                });

        return f_docIndex;
    }

    /**
     * Every field operation goes through FirestoreDocumentFieldUpdate and reports back as a
     * DocumentSetResult event. Numbers arrive as double from the runner.
     */
    public int FirestoreDocumentFieldUpdateNumber(int docID, String fieldPath, double value)
    {
        return FirestoreDocumentFieldUpdate(docID,fieldPath,value);
    }

    public int FirestoreDocumentFieldUpdateString(int docID, String fieldPath, String value)
    {
        return FirestoreDocumentFieldUpdate(docID,fieldPath,value);
    }

    public int FirestoreDocumentFieldDelete(int docID, String fieldPath)
    {
        // FieldValue.delete removes the field itself rather than setting it to null.
        return FirestoreDocumentFieldUpdate(docID,fieldPath,FieldValue.delete());
    }
    public int FirestoreDocumentFieldIncrement(int docID, String fieldPath, double value)
    {
        // The increment is applied by the server to the stored value, so concurrent increments
        // from several clients add up instead of overwriting each other.
        return FirestoreDocumentFieldUpdate(docID,fieldPath,FieldValue.increment(value));
    }
    public int FirestoreDocumentFieldArrayAddNumber(int docID, String fieldPath, double value)
    {
        // arrayUnion adds the value only if the array does not already hold it; arrayRemove drops
        // every matching element.
        return FirestoreDocumentFieldUpdate(docID,fieldPath,FieldValue.arrayUnion(value));
    }
    public int FirestoreDocumentFieldArrayAddString(int docID, String fieldPath, String value)
    {
        return FirestoreDocumentFieldUpdate(docID,fieldPath,FieldValue.arrayUnion(value));
    }
    public int FirestoreDocumentFieldArrayRemoveNumber(int docID, String fieldPath, double value)
    {
        return FirestoreDocumentFieldUpdate(docID,fieldPath,FieldValue.arrayRemove(value));
    }
    public int FirestoreDocumentFieldArrayRemoveString(int docID, String fieldPath, String value)
    {
        return FirestoreDocumentFieldUpdate(docID,fieldPath,FieldValue.arrayRemove(value));
    }

    /**
     * Unlike the merge set, update fails when the document does not exist, and that failure
     * reaches the runner as status 0 with the exception text.
     */
    private int FirestoreDocumentFieldUpdate(int docID, String fieldPath, Object value)
    {
        DocumentReference doc = documentReferences.get(Integer.toString(docID));

        final int f_docIndex = transactionIDIndex;
        transactionIDIndex++;

        if(doc == null)
        {
            GM_sendDocumentSetResult(f_docIndex,0,"Invalid document reference");
            return f_docIndex;
        }

        // The key is passed to update as a field path, so a dotted name such as "stats.score"
        // addresses a nested field.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(fieldPath,value);

        doc.update(map)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        GM_sendDocumentSetResult(f_docIndex,1,"");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        GM_sendDocumentSetResult(f_docIndex,0,e.toString());
                    }
                });

        return f_docIndex;
    }

    /////////////////////////////////////////
    // COLLECTION REFERENCES

    public int FirestoreCollectionReferanceCreate(String path)
    {
        Log.i("yoyo","FirestoreCollectionReferanceCreate");
        Log.i("yoyo",path);

        //parse path
        String [] spaths = path.split ("/");

        Log.i("yoyo",Arrays.toString(spaths));

        // spaths.length must be odd, as an even count is a document path
        if(spaths.length%2==0)
            return -1;

        // An odd count is required. "chores" gives one part, a root collection; "users/u1/chores"
        // gives three parts: collection users, document u1, sub-collection chores. "/" splits into
        // zero parts, which is even, so it is refused.
        CollectionReference collectionRef = null;

        if(spaths.length>0) {

            collectionRef = dataBase.collection(spaths[0]);

            // if spaths.length is odd there are sub collections
            if(spaths.length%2==1)
            {
                // After the first name, parts come in document and collection pairs. For three
                // parts the loop runs once, with i equal to 1, and the odd length keeps i+1 in
                // range.
                for(int i=1; i<spaths.length; i=i+2)
                {
                    String docName = spaths[i];
                    String collectionName = spaths[i+1];
                    collectionRef = collectionRef.document(docName).collection(collectionName);
                }
            }
        }

        // The handle is issued only after a reference is built. A refused path never takes a
        // number from the counter.
        int index=-1;
        if(collectionRef!=null)
        {
            index = collectionReferenceIndex;
            collectionReferences.put(Integer.toString(index),collectionRef);
            collectionReferenceIndex++;
        }

        return index;
    }

    public String FirestoreCollectionReferanceGetPath(int collectionID)
    {
        CollectionReference collectionRef = collectionReferences.get(Integer.toString(collectionID));
        if(collectionRef != null) return collectionRef.getPath();
        else return "";
    }

    /**
     * Starting a query from a collection handle already removes that handle, so this is needed
     * only for collections never used in a query.
     */
    public void FirestoreCollectionReferanceCleanUp(int collectionID)
    {
        collectionReferences.remove(Integer.toString(collectionID));
    }

    public void FirestoreCollectionReferanceCleanUpAll()
    {
        collectionReferences.clear();
    }

    public int FirestoreCollectionReferanceCount()
    {
        return collectionReferences.size();
    }

    ///////////////////////////////////////////
    //
    public int FirestoreRunTransaction(int docID, final String field, final double value)
    {
        // Firestore runs apply inside a transaction and may run it again if the document changes
        // before commit. The read, add and write therefore belong together in apply, and the outer
        // code must not assume it runs once.
        final DocumentReference doc = documentReferences.get(Integer.toString(docID));

        final int transID = transactionIDIndex;
        transactionIDIndex++;

        dataBase.runTransaction(new Transaction.Function<Double>() {
            @Override
            public Double apply(Transaction transaction) throws FirebaseFirestoreException {
                DocumentSnapshot snapshot = transaction.get(doc);

                // The stored field is read as a double and value is added to it. For example, a
                // field holding 7.5 with value 2 becomes 9.5.
                Double newPopulation = snapshot.getDouble(field) + value;

                transaction.update(doc, field, newPopulation);

                // Success
                return newPopulation;
            }
        }).addOnSuccessListener(new OnSuccessListener<Double>() {
            @Override
            public void onSuccess(Double result) {
                Log.d("yoyo", "Transaction success: " + result);
                int intValue = 0;
                // intValue truncates toward zero, so 9.5 is reported as 9 and -2.7 as -2. The full
                // double is written to the document.
                if(result != null) intValue = result.intValue();
                GM_sendTransactionResult(transID,1,intValue,"");
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w("yoyo", "Transaction failure.", e);
                        GM_sendTransactionResult(transID,0,0,e.toString());
                    }
                });

        return transID;
    }

    /**
     * Same read-add-write as FirestoreRunTransaction, but the new value is tested against
     * conditionTest before writing. On a failed test, apply throws, so nothing is written and the
     * failure listener posts status 0 with the exception text.
     */
    public int FirestoreRunTransactionWithCondition(int docID, final String field, final double value, final int conditionType, final double conditionTest)
    {
        final DocumentReference doc = documentReferences.get(Integer.toString(docID));

        final int transID = transactionIDIndex;
        transactionIDIndex++;

        dataBase.runTransaction(new Transaction.Function<Double>() {
            @Override
            public Double apply(Transaction transaction) throws FirebaseFirestoreException {
                DocumentSnapshot snapshot = transaction.get(doc);

                Double newPopulation = snapshot.getDouble(field) + value;

                boolean result=false;

                // With field 3, value -1 and GREATEROREQUAL 0, the new value 2 passes and is
                // written. At field 0, the new value -1 fails and the stored 0 is kept.
                switch (conditionType) {
                    case TRANSACTION_CONDITION_EQUALS:
                        // Comparing the Double with a primitive double unboxes it, so these
                        // compare values. EQUALS is exact floating-point equality, which can miss
                        // results of fractional steps.
                        result = newPopulation == conditionTest;
                        break;
                    case TRANSACTION_CONDITION_NOTEQUAL:
                        result = newPopulation != conditionTest;
                        break;
                    case TRANSACTION_CONDITION_GREATERTHAN:
                        result = newPopulation > conditionTest;
                        break;
                    case TRANSACTION_CONDITION_GREATEROREQUAL:
                        result = newPopulation >= conditionTest;
                        break;
                    case TRANSACTION_CONDITION_LESSTHAN:
                        result = newPopulation < conditionTest;
                        break;
                    case TRANSACTION_CONDITION_LESSOREQUAL:
                        result = newPopulation <= conditionTest;
                        break;
                }

                if(result==true)
                {
                    transaction.update(doc, field, newPopulation);
                }
                else
                {
                    throw new FirebaseFirestoreException("Condition test failed",
                            FirebaseFirestoreException.Code.ABORTED);
                }

                // Success
                return newPopulation;
            }
        }).addOnSuccessListener(new OnSuccessListener<Double>() {
            @Override
            public void onSuccess(Double result) {
                Log.d("yoyo", "Transaction success: " + result);
                int intValue = 0;
                if(result != null) intValue = result.intValue();
                GM_sendTransactionResult(transID,1,intValue,"");
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w("yoyo", "Transaction failure.", e);
                        GM_sendTransactionResult(transID,0,0,e.toString());
                    }
                });

        return transID;
    }

    ////////////////////////////////////////////
    // QUERIES
    public int FirestoreQueryStartWithCollection(int collectionID)
    {
        // The collection handle is consumed: its entry moves into the query map under a new query
        // handle. Calling this again with the same collection id returns -1.
        CollectionReference collectionRef = collectionReferences.get(Integer.toString(collectionID));
        if(collectionRef==null) return -1;

        int queryIndex = queryReferenceIndex;
        queryReferenceIndex++;

        queryReferences.put(Integer.toString(queryIndex),collectionRef);

        FirestoreCollectionReferanceCleanUp(collectionID);

        return queryIndex;
    }

    /**
     * A Query is immutable and limit returns a new one, so each builder stores the result back
     * under the same handle. Builders on an unknown handle do nothing and post no event.
     */
    public void FirestoreQueryLimit(int queryID, int limitValue)
    {
        Query query = queryReferences.get(Integer.toString(queryID));
        if(query==null) return;

        Query newQuery = query.limit(limitValue);
        queryReferences.put(Integer.toString(queryID),newQuery);

    }

    /**
     * Firestore requires an orderBy on a query that uses limitToLast, and the fetch or listen
     * fails without one.
     */
    public void FirestoreQueryLimitToLast(int queryID, int limitValue)
    {
        Query query = queryReferences.get(Integer.toString(queryID));
        if(query==null) return;

        Query newQuery = query.limitToLast(limitValue);
        queryReferences.put(Integer.toString(queryID),newQuery);
    }

    /**
     * Filters added in sequence combine, so calling two where methods on one handle requires both
     * conditions to hold.
     */
    public void FirestoreQueryWhereStingIsEqual(int queryID, String fieldPath, String inputValue)
    {
        Query query = queryReferences.get(Integer.toString(queryID));
        if(query==null) return;

        Query newQuery = query.whereEqualTo(fieldPath,inputValue);
        queryReferences.put(Integer.toString(queryID),newQuery);
    }

    public void FirestoreQueryWhereNumberIsEqual(int queryID, String fieldPath, double inputValue)
    {
        Query query = queryReferences.get(Integer.toString(queryID));
        if(query==null) return;

        Query newQuery = query.whereEqualTo(fieldPath,inputValue);
        queryReferences.put(Integer.toString(queryID),newQuery);
    }

    public void FirestoreQueryWhereNumberGreaterThan(int queryID, String fieldPath, double inputValue)
    {
        Query query = queryReferences.get(Integer.toString(queryID));
        if(query==null) return;

        Query newQuery = query.whereGreaterThan(fieldPath,inputValue);
        queryReferences.put(Integer.toString(queryID),newQuery);
    }

    public void FirestoreQueryWhereNumberGreaterThanOrEqualTo(int queryID, String fieldPath, double inputValue)
    {
        Query query = queryReferences.get(Integer.toString(queryID));
        if(query==null) return;

        Query newQuery = query.whereGreaterThanOrEqualTo(fieldPath,inputValue);
        queryReferences.put(Integer.toString(queryID),newQuery);
    }

    public void FirestoreQueryWhereNumberLessThan(int queryID, String fieldPath, double inputValue)
    {
        Query query = queryReferences.get(Integer.toString(queryID));
        if(query==null) return;

        Query newQuery = query.whereLessThan(fieldPath,inputValue);
        queryReferences.put(Integer.toString(queryID),newQuery);
    }

    public void FirestoreQueryWhereNumberLessThanOrEqualTo(int queryID, String fieldPath, double inputValue)
    {
        Query query = queryReferences.get(Integer.toString(queryID));
        if(query==null) return;

        Query newQuery = query.whereLessThanOrEqualTo(fieldPath,inputValue);
        queryReferences.put(Integer.toString(queryID),newQuery);
    }

    /**
     * Only orderType 1 gives descending. Any other value, such as 0 or 2, orders ascending.
     */
    public void FirestoreQueryOrderByField(int queryID, String fieldPath, int orderType)
    {
        Query query = queryReferences.get(Integer.toString(queryID));
        if(query==null) return;

        Query.Direction queryDir = Query.Direction.ASCENDING;

        if(orderType==1) queryDir = Query.Direction.DESCENDING;

        Query newQuery = query.orderBy(fieldPath,queryDir);
        queryReferences.put(Integer.toString(queryID),newQuery);
    }

    /**
     * term is a document handle, and its DocumentReference is passed as the cursor value. If
     * either handle is unknown, the query is left as it was.
     */
    public void FirestoreQueryStartAt(int queryID,int term)
    {
        Query query = queryReferences.get(Integer.toString(queryID));
        DocumentReference doc = documentReferences.get(Integer.toString(term));
        if(query==null || doc==null) return;

        Query newQuery = query.startAt(doc);
        queryReferences.put(Integer.toString(queryID),newQuery);
    }

    public void FirestoreQueryStartAfter(int queryID, int term)
    {
        Query query = queryReferences.get(Integer.toString(queryID));
        DocumentReference doc = documentReferences.get(Integer.toString(term));
        if(query==null || doc==null) return;

        Query newQuery = query.startAfter(doc);
        queryReferences.put(Integer.toString(queryID),newQuery);
    }

    public void FirestoreQueryEndBefore(int queryID, int term)
    {
        Query query = queryReferences.get(Integer.toString(queryID));
        DocumentReference doc = documentReferences.get(Integer.toString(term));
        if(query==null || doc==null) return;

        Query newQuery = query.endBefore(doc);
        queryReferences.put(Integer.toString(queryID),newQuery);
    }

    public void FirestoreQueryEndAt(int queryID,int term)
    {
        Query query = queryReferences.get(Integer.toString(queryID));
        DocumentReference doc = documentReferences.get(Integer.toString(term));
        if(query==null || doc==null) return;

        Query newQuery = query.endAt(doc);
        queryReferences.put(Integer.toString(queryID),newQuery);
    }

    /**
     * The request id is taken before the check, but an unknown query returns -1 and posts no
     * event, unlike the document methods. The query stays stored, so the same handle can be
     * fetched again or given a listener.
     */
    public int FirestoreQueryGetDocuments(int queryID)
    {
        final Query query = queryReferences.get(Integer.toString(queryID));
        final int thisID = transactionIDIndex;
        transactionIDIndex++;

        if(query==null) return -1;

        query.get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {

                            // Only each document's fields go into the JSON; document ids are only
                            // logged. A query with no matches posts status 1 with "[]".
                            List<Map<String,Object>> dataList = new ArrayList<Map<String, Object>>();

                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Log.d("yoyo", document.getId() + " => " + document.getData());
                                dataList.add(document.getData());
                            }

                            String dataString = new Gson().toJson(dataList);

                            GM_sendQueryResult(thisID,1,dataString,"");
                        } else {
                            Log.d("yoyo", "Error getting documents: ", task.getException());
                            GM_sendQueryResult(thisID,0,"",task.getException().toString());

                        }
                    }
                });

        return thisID;
    }

    /**
     * Listeners created from this query keep running; they are stopped only through their own
     * listener handles.
     */
    public void FirestoreQueryReferanceCleanUp(int queryID)
    {
        queryReferences.remove(Integer.toString(queryID));
    }

    public void FirestoreQueryReferanceCleanUpAll()
    {
        queryReferences.clear();
    }

    public int FirestoreQueryReferanceCount()
    {
        return queryReferences.size();
    }

    ///////////////////////////////////////////////
    // LISTENER

    public int FirestoreListenerCreateFromDocumentReferance(int objectID)
    {
        // The returned ListenerRegistration is stored under a new listener handle. Firestore calls
        // onEvent first with the current state, then after each change, and each call posts one
        // event carrying that handle.
        DocumentReference docRef = documentReferences.get(Integer.toString(objectID));
        if(docRef!=null)
        {
            final int thisListenerIndex = listenerReferenceIndex;
            listenerReferenceIndex++;

            listenerReferences.put(Integer.toString(thisListenerIndex),docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@Nullable DocumentSnapshot snapshot,
                                    @Nullable FirebaseFirestoreException e) {
                    // An error is reported as status 0, and the handle stays in the map until
                    // cleanup.
                    if (e != null) {
                        Log.w("yoyo", "Listen failed.", e);
                        GM_sendListenerResult(thisListenerIndex,0,LISTENER_TYPE_DOCUMENT,"",e.toString());

                        return;
                    }

                    // A missing or deleted document produces status 0 with "Data was null" on each
                    // such snapshot. The listener stays registered and reports again if the
                    // document reappears.
                    if (snapshot != null && snapshot.exists()) {
                        Log.d("yoyo", "Current data: " + snapshot.getData());

                        String data = new Gson().toJson(snapshot.getData());

                        GM_sendListenerResult(thisListenerIndex,1,LISTENER_TYPE_DOCUMENT,data,"");

                    } else {
                        Log.d("yoyo", "Current data: null");

                        GM_sendListenerResult(thisListenerIndex,0,LISTENER_TYPE_DOCUMENT,"","Data was null");
                    }
                }
            }));

            return thisListenerIndex;
        }

        return -1;
    }

    public int FirestoreListenerCreateFromQuery(int queryID)
    {
        Query queryRef = queryReferences.get(Integer.toString(queryID));
        if(queryRef != null)
        {
            final int thisListenerIndex = listenerReferenceIndex;
            listenerReferenceIndex++;

            listenerReferences.put(Integer.toString(thisListenerIndex),queryRef.addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(@Nullable QuerySnapshot snapshot,
                                    @Nullable FirebaseFirestoreException e) {
                    if (e != null) {
                        Log.w("yoyo", "Listen failed.", e);

                        GM_sendListenerResult(thisListenerIndex,0,LISTENER_TYPE_QUERY,"",e.toString());
                        return;
                    }

                    // Fields of each matching document are collected in snapshot order. An empty
                    // result still posts status 1 with "[]", so an empty query is not treated as a
                    // failure.
                    List<Map<String,Object>> dataList = new ArrayList<Map<String, Object>>();

                    if(!snapshot.isEmpty())
                    {
                        List<DocumentSnapshot> docs = snapshot.getDocuments();
                        for(int doci=0; doci<docs.size(); doci++)
                        {
                            Map<String, Object> map = docs.get(doci).getData();
                            dataList.add(map);
                        }
                    }

                    String data = new Gson().toJson(dataList);

                    GM_sendListenerResult(thisListenerIndex,1,LISTENER_TYPE_QUERY,data,"");

                }
            }));

            return thisListenerIndex;
        }

        return -1;
    }

    /**
     * remove stops Firestore from calling onEvent, and only then is the entry dropped. An unknown
     * id changes nothing.
     */
    public void FirestoreListenerCleanUp(int listenerID)
    {
        ListenerRegistration listen = listenerReferences.get(Integer.toString(listenerID));
        if(listen != null) listen.remove();
        listenerReferences.remove(Integer.toString(listenerID));
    }

    public void FirestoreListenerCleanUpAll()
    {
        // Every registration is removed before the map is cleared, so no listener keeps posting
        // events after this returns.
        for(ListenerRegistration listen : listenerReferences.values())
        {
            listen.remove();
        }
        listenerReferences.clear();
    }

    public int FirestoreListenerCount()
    {
        return listenerReferences.size();
    }

}
