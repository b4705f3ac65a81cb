/*
 * Exercises FirebaseGM's Firestore calls through numeric handles for documents, collections,
 * queries and listeners. Each read, write, transaction or query call returns a request id. Its
 * outcome arrives later as an async event that event() matches by name and id; status 1.0 means
 * success and 0.0 means failure. Numbers always read back as doubles. Handles that are unknown or
 * cleaned up give -1, "" or an error, not an exception.
 */
package com.fenveren.TheChoreApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirebaseGMFirestoreTest extends RunnerTestBase
{
    private double document(String path, String json)
    {
        double doc = extension.FirebaseFirestoreDocumentReferanceCreate(path);
        // A null json leaves the document missing, which the not-found cases rely on.
        if (json != null) extension.FirebaseFirestoreDocumentSetValues(doc, json);
        return doc;
    }

    /** Checks the document's fields, in any order, against the JSON expected. */
    private void assertRead(String expected, double doc)
    {
        String data = (String) event("DocumentGetResult", extension.FirebaseFirestoreDocumentGetValues(doc)).get("data");
        // Both sides are parsed into maps, so field order does not matter and 5 equals 5.0. Arrays
        // inside are still compared in order.
        assertEquals(new Gson().fromJson(expected, Map.class), new Gson().fromJson(data, Map.class));
    }

    private double setStatus(double requestId)
    {
        // Throws NullPointerException if no matching event arrived, since event() then returns
        // null.
        return (Double) event("DocumentSetResult", requestId).get("status");
    }

    private double query(String collection)
    {
        return extension.FirebaseFirestoreQueryStartWithCollection(extension.FirebaseFirestoreCollectionReferanceCreate(collection));
    }

    /** The "n" field of each document the query returns, in order. */
    private static String names(String json)
    {
        List<String> names = new ArrayList<>();
        // A document without an "n" field adds "null" to the joined string.
        for (Object document : new Gson().fromJson(json, List.class)) names.add((String) ((Map<?, ?>) document).get("n"));
        return String.join(",", names);
    }

    private String names(double query)
    {
        Map<String, Object> result = event("QueryResult", extension.FirebaseFirestoreQueryGetDocuments(query));
        assertEquals(1.0, result.get("status"));
        return names((String) result.get("data"));
    }

    /** Documents a to e: a 10, b 30, c 20, d 40 points, e none. Returns the handle of each. */
    private double[] seed(String collection)
    {
        String[] points = {"10", "30", "20", "40", null};
        double[] handles = new double[points.length];
        for (int i = 0; i < points.length; i++)
        {
            // Builds the names a to e from character arithmetic; for i = 1 this gives path
            // "jobs/b" with {"n":"b","points":30}.
            String n = String.valueOf((char) ('a' + i));
            handles[i] = document(collection + "/" + n, "{\"n\":\"" + n + "\"" + (points[i] == null ? "" : ",\"points\":" + points[i]) + "}");
        }
        return handles;
    }

    private List<String> listened(double listener)
    {
        List<String> data = new ArrayList<>();
        for (Map<String, Object> result : events("ListenerResult"))
        {
            // Events carry both data and error, with "" for whichever is unused. So a success
            // reads "1.0 {...}" and a failure reads "0.0 " followed by the error text.
            if ((Double) result.get("id") == listener) data.add(result.get("status") + " " + result.get("data") + result.get("error"));
        }
        return data;
    }

    @Test
    public void documentReferencesAreCreatedCountedAndCleanedUp()
    {
        double first = extension.FirebaseFirestoreDocumentReferanceCreate("users/alice/chores/c1");
        double second = extension.FirebaseFirestoreDocumentReferanceCreate("users/bob");
        // Three segments name a collection, not a document, so no handle is made and the count
        // stays at 2.
        assertEquals(-1, extension.FirebaseFirestoreDocumentReferanceCreate("users/alice/chores"), 0);
        assertEquals("users/alice/chores/c1", extension.FirebaseFirestoreDocumentReferanceGetPath(first));
        assertEquals(2, extension.FirebaseFirestoreDocumentReferanceCount(), 0);

        extension.FirebaseFirestoreDocumentReferanceCleanUp(first);
        // Cleaning up one handle leaves the others with their own paths; handles are not
        // renumbered.
        assertEquals("", extension.FirebaseFirestoreDocumentReferanceGetPath(first));
        assertEquals("users/bob", extension.FirebaseFirestoreDocumentReferanceGetPath(second));
        extension.FirebaseFirestoreDocumentReferanceCleanUpAll();
        assertEquals(0, extension.FirebaseFirestoreDocumentReferanceCount(), 0);
    }

    @Test
    public void documentIsReadAsJsonOrReportedMissing()
    {
        double doc = document("read/present", "{\"n\":\"sweep\",\"points\":3}");
        Map<String, Object> found = event("DocumentGetResult", extension.FirebaseFirestoreDocumentGetValues(doc));
        assertEquals(1.0, found.get("status"));
        // The stored 3 reads back as 3.0, because numbers come back as doubles.
        assertEquals("{\"n\":\"sweep\",\"points\":3.0}", found.get("data"));

        Map<String, Object> missing = event("DocumentGetResult", extension.FirebaseFirestoreDocumentGetValues(document("read/absent", null)));
        assertEquals(0.0, missing.get("status"));
        assertEquals("No such document", missing.get("error"));
    }

    @Test
    public void documentIsWrittenFromJsonMerged()
    {
        double doc = document("write/merge", "{\"n\":\"sweep\",\"points\":3}");
        // The write merges: points is replaced by 5, done is added and n is kept.
        assertEquals(1, setStatus(extension.FirebaseFirestoreDocumentSetValues(doc, "{\"points\":5,\"done\":true}")), 0);
        assertRead("{\"n\":\"sweep\",\"points\":5.0,\"done\":true}", doc);
    }

    @Test
    public void singleFieldsAreWrittenAndMissingDocumentsRefused()
    {
        double doc = document("write/fields", "{\"n\":\"sweep\",\"points\":3,\"tags\":[\"a\"],\"days\":[1]}");
        double[] requests = {
                extension.FirebaseFirestoreDocumentFieldUpdateNumber(doc, "points", 7),
                extension.FirebaseFirestoreDocumentFieldUpdateString(doc, "n", "mop"),
                extension.FirebaseFirestoreDocumentFieldIncrement(doc, "points", 2),
                extension.FirebaseFirestoreDocumentFieldArrayAddString(doc, "tags", "b"),
                extension.FirebaseFirestoreDocumentFieldArrayRemoveString(doc, "tags", "a"),
                extension.FirebaseFirestoreDocumentFieldArrayAddNumber(doc, "days", 2),
                extension.FirebaseFirestoreDocumentFieldArrayRemoveNumber(doc, "days", 1),
                extension.FirebaseFirestoreDocumentFieldDelete(doc, "n"),
        };
        // Each write reports separately. The end state is points 7 + 2 = 9, tags ["a"] +b −a =
        // ["b"], days [1] +2 −1 = [2.0], and n deleted.
        for (double request : requests) assertEquals(1, setStatus(request), 0);
        assertRead("{\"points\":9.0,\"tags\":[\"b\"],\"days\":[2.0]}", doc);

        // Unlike a full set, a field update on a missing document fails with status 0.
        assertEquals(0, setStatus(extension.FirebaseFirestoreDocumentFieldUpdateNumber(document("write/absent", null), "points", 1)), 0);
    }

    @Test
    public void collectionReferencesAreCreatedCountedAndCleanedUp()
    {
        double top = extension.FirebaseFirestoreCollectionReferanceCreate("users");
        double sub = extension.FirebaseFirestoreCollectionReferanceCreate("users/alice/chores");
        assertEquals("users", extension.FirebaseFirestoreCollectionReferanceGetPath(top));
        assertEquals("users/alice/chores", extension.FirebaseFirestoreCollectionReferanceGetPath(sub));
        assertEquals(2, extension.FirebaseFirestoreCollectionReferanceCount(), 0);

        extension.FirebaseFirestoreCollectionReferanceCleanUp(top);
        assertEquals("", extension.FirebaseFirestoreCollectionReferanceGetPath(top));
        assertEquals(1, extension.FirebaseFirestoreCollectionReferanceCount(), 0);
        extension.FirebaseFirestoreCollectionReferanceCleanUpAll();
        assertEquals(0, extension.FirebaseFirestoreCollectionReferanceCount(), 0);
    }

    @Test
    public void transactionsAddToAFieldWhenTheirConditionHolds()
    {
        double doc = document("bank/alice", "{\"coins\":5}");
        // 5 + 3 = 8; the result field holds the new value.
        Map<String, Object> added = event("TransactionResult", extension.FirebaseFirestoreRunTransaction(doc, "coins", 3));
        assertEquals(1.0, added.get("status"));
        assertEquals(8.0, added.get("result"));

        Map<String, Object> refused = event("TransactionResult", extension.FirebaseFirestoreRunTransactionWithCondition(doc, "coins", 4, 2, 100));
        assertEquals(0.0, refused.get("status"));
        assertTrue((String) refused.get("error"), ((String) refused.get("error")).contains("Condition test failed"));

        Map<String, Object> allowed = event("TransactionResult", extension.FirebaseFirestoreRunTransactionWithCondition(doc, "coins", 2, 5, 10));
        assertEquals(1.0, allowed.get("status"));
        assertEquals(10.0, allowed.get("result"));
        // The refused transaction wrote nothing, so 8 + 2 = 10 is the final value.
        assertRead("{\"coins\":10.0}", doc);
    }

    @Test
    public void queriesFilterOrderCutAndLimit()
    {
        double[] docs = seed("jobs");
        double top = query("jobs");
        // Points ≥ 20 keeps b 30, c 20 and d 40; e has no points and drops out. Descending order
        // gives d,b,c, and the limit of 2 leaves d,b.
        extension.FirebaseFirestoreQueryWhereNumberGreaterThanOrEqualTo(top, "points", 20);
        extension.FirebaseFirestoreQueryOrderByField(top, "points", 1);
        extension.FirebaseFirestoreQueryLimit(top, 2);
        assertEquals("d,b", names(top));

        double window = query("jobs");
        extension.FirebaseFirestoreQueryWhereNumberLessThan(window, "points", 40);
        extension.FirebaseFirestoreQueryOrderByField(window, "points", 0);
        // Under 40 in ascending order gives a,c,b. Starting at c and ending at b, both inclusive,
        // leaves c,b. Cursors are passed as document handles.
        extension.FirebaseFirestoreQueryStartAt(window, docs[2]);
        extension.FirebaseFirestoreQueryEndAt(window, docs[1]);
        assertEquals("c,b", names(window));

        double exclusive = query("jobs");
        extension.FirebaseFirestoreQueryOrderByField(exclusive, "points", 0);
        // Ascending order gives a,c,b,d; after a and before d leaves c,b, and the last 1 of those
        // is b.
        extension.FirebaseFirestoreQueryStartAfter(exclusive, docs[0]);
        extension.FirebaseFirestoreQueryEndBefore(exclusive, docs[3]);
        extension.FirebaseFirestoreQueryLimitToLast(exclusive, 1);
        assertEquals("b", names(exclusive));

        double named = query("jobs");
        // Equality on "n" finds e even though e has no points.
        extension.FirebaseFirestoreQueryWhereStingIsEqual(named, "n", "e");
        assertEquals("e", names(named));

        assertEquals(4, extension.FirebaseFirestoreQueryReferanceCount(), 0);
        extension.FirebaseFirestoreQueryReferanceCleanUp(top);
        // A query that has been cleaned up returns -1 instead of a request id.
        assertEquals(-1, extension.FirebaseFirestoreQueryGetDocuments(top), 0);
        assertEquals(3, extension.FirebaseFirestoreQueryReferanceCount(), 0);
        extension.FirebaseFirestoreQueryReferanceCleanUpAll();
        assertEquals(0, extension.FirebaseFirestoreQueryReferanceCount(), 0);
    }

    @Test
    public void listenersReportEachChangeUntilCleanedUp()
    {
        double doc = document("watch/chore", "{\"n\":\"sweep\"}");
        double onDocument = extension.FirebaseFirestoreListenerCreateFromDocumentReferance(doc);
        double onQuery = extension.FirebaseFirestoreListenerCreateFromQuery(query("watch"));
        assertEquals(2, extension.FirebaseFirestoreListenerCount(), 0);

        extension.FirebaseFirestoreDocumentFieldUpdateString(doc, "n", "mop");
        // Each listener reports once on creation with the current data, then once for the update.
        assertEquals(List.of("1.0 {\"n\":\"sweep\"}", "1.0 {\"n\":\"mop\"}"), listened(onDocument));
        assertEquals(List.of("1.0 [{\"n\":\"sweep\"}]", "1.0 [{\"n\":\"mop\"}]"), listened(onQuery));

        extension.FirebaseFirestoreListenerCleanUp(onDocument);
        extension.FirebaseFirestoreDocumentFieldUpdateString(doc, "n", "dust");
        // The document listener stays at 2 entries while the query listener gets the "dust" change
        // as its third.
        assertEquals(2, listened(onDocument).size());
        assertEquals(3, listened(onQuery).size());

        extension.FirebaseFirestoreListenerCleanUpAll();
        extension.FirebaseFirestoreDocumentFieldUpdateString(doc, "n", "wash");
        assertEquals(3, listened(onQuery).size());
        assertEquals(0, extension.FirebaseFirestoreListenerCount(), 0);
    }

    @Test
    public void writeRulesForNestedFieldsSentinelsAndBadInput()
    {
        // The set merges nested maps, so stats keeps best and gains week. "stats.score" writes
        // inside stats. The increment on the absent streak starts from 0, giving 1. Adding an
        // existing "b" changes nothing, and removing "a" drops every copy: ["a","b","a"] becomes
        // ["b"]. Deleting an absent field is no error.
        double doc = document("rules/write", "{\"stats\":{\"best\":1},\"tags\":[\"a\",\"b\",\"a\"]}");
        extension.FirebaseFirestoreDocumentSetValues(doc, "{\"stats\":{\"week\":2}}");
        extension.FirebaseFirestoreDocumentFieldUpdateNumber(doc, "stats.score", 5);
        extension.FirebaseFirestoreDocumentFieldIncrement(doc, "streak", 1);
        extension.FirebaseFirestoreDocumentFieldArrayAddString(doc, "tags", "b");
        extension.FirebaseFirestoreDocumentFieldArrayRemoveString(doc, "tags", "a");
        extension.FirebaseFirestoreDocumentFieldDelete(doc, "absent");
        assertRead("{\"stats\":{\"best\":1.0,\"week\":2.0,\"score\":5.0},\"tags\":[\"b\"],\"streak\":1.0}", doc);

        // Handle 99 was never created. Both an empty string and malformed text are reported as
        // invalid json.
        Map<String, Object> badReference = event("DocumentSetResult", extension.FirebaseFirestoreDocumentSetValues(99, "{}"));
        assertEquals("Invalid document reference", badReference.get("error"));
        Map<String, Object> badJson = event("DocumentSetResult", extension.FirebaseFirestoreDocumentSetValues(doc, ""));
        assertEquals("Invalid json", badJson.get("error"));
        Map<String, Object> notJson = event("DocumentSetResult", extension.FirebaseFirestoreDocumentSetValues(doc, "{points"));
        assertEquals("Invalid json", notJson.get("error"));
    }

    @Test
    public void transactionConditionsAndFailuresWriteNothing()
    {
        double doc = document("rules/bank", "{\"coins\":5}");
        // Condition types: 0 equal, 1 not equal, 3 greater or equal, 4 less than; 9 is none of them.
        double[][] cases = {{0, 6, 1}, {0, 8, 0}, {1, 7, 0}, {3, 7, 1}, {4, 8, 0}, {9, 8, 0}};
        // The condition is tested on the value after adding 1, starting at 5. 6 equals 6 passes
        // (coins 6); 7 equals 8 fails; 7 not equal to 7 fails; 7 ≥ 7 passes (coins 7); 8 < 8
        // fails; the unknown type fails.
        for (double[] test : cases)
        {
            double id = extension.FirebaseFirestoreRunTransactionWithCondition(doc, "coins", 1, test[0], test[1]);
            assertEquals("condition " + test[0] + " against " + test[1], test[2], (Double) event("TransactionResult", id).get("status"), 0);
        }
        // A transaction on an absent field fails, unlike an increment, and so does one on unknown
        // handle 99.
        assertEquals(0.0, event("TransactionResult", extension.FirebaseFirestoreRunTransaction(doc, "missing", 1)).get("status"));
        assertEquals(0.0, event("TransactionResult", extension.FirebaseFirestoreRunTransaction(99, "coins", 1)).get("status"));
        // Only the two passing cases wrote, so 5 + 2 = 7.
        assertRead("{\"coins\":7.0}", doc);
    }

    @Test
    public void queryRulesForMissingFieldsTiesAndBadHandles()
    {
        seed("ranks");
        document("ranks/f", "{\"n\":\"f\",\"points\":20}");
        double ordered = query("ranks");
        extension.FirebaseFirestoreQueryOrderByField(ordered, "points", 0);
        extension.FirebaseFirestoreQueryStartAt(ordered, 99);
        // The unknown start handle 99 has no effect. e, which has no points, drops out, and the
        // tied c and f (both 20) come out c before f.
        assertEquals("a,c,f,b,d", names(ordered));

        double equal = query("ranks");
        extension.FirebaseFirestoreQueryWhereNumberIsEqual(equal, "points", 20);
        extension.FirebaseFirestoreQueryWhereNumberLessThanOrEqualTo(equal, "points", 20);
        extension.FirebaseFirestoreQueryWhereNumberGreaterThan(equal, "points", 10);
        // The three filters combine: equal to 20, at most 20 and above 10 leave c and f.
        assertEquals("c,f", names(equal));

        // The query is made before its document exists and still finds it when run. It sees only
        // documents directly under ranks/a/history, not those in ranks.
        double sub = extension.FirebaseFirestoreQueryStartWithCollection(extension.FirebaseFirestoreCollectionReferanceCreate("ranks/a/history"));
        document("ranks/a/history/h1", "{\"n\":\"h1\"}");
        assertEquals("h1", names(sub));
        assertEquals(-1, extension.FirebaseFirestoreQueryStartWithCollection(99), 0);
    }

    @Test
    public void listenerRulesForMissingDocumentsAndEmptyQueries()
    {
        double missing = extension.FirebaseFirestoreListenerCreateFromDocumentReferance(document("quiet/none", null));
        double empty = extension.FirebaseFirestoreListenerCreateFromQuery(query("quiet"));
        // A missing document reports status 0 with "Data was null", while an empty collection
        // reports success with an empty list.
        assertEquals(List.of("0.0 Data was null"), listened(missing));
        assertEquals(List.of("1.0 []"), listened(empty));
        assertEquals(-1, extension.FirebaseFirestoreListenerCreateFromDocumentReferance(99), 0);
        assertEquals(-1, extension.FirebaseFirestoreListenerCreateFromQuery(99), 0);
    }
}
