// Part of the in-memory replacement for Cloud Firestore (see FirebaseFirestore): a document that a
// query returned, which always exists.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot
{
    QueryDocumentSnapshot(String id, Map<String, Object> data)
    {
        super(id, data);
    }
}
