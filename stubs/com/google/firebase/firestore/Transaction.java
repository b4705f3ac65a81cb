// Part of the in-memory replacement for Cloud Firestore (see FirebaseFirestore): reads the current
// documents and holds the updates until the transaction's function returns.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

public class Transaction
{
    public interface Function<TResult>
    {
        TResult apply(@NonNull Transaction transaction) throws FirebaseFirestoreException;
    }

    final Map<String, Map<String, Object>> updates = new LinkedHashMap<>();

    Transaction()
    {
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException
    {
        // Reads after updates are allowed here; Firestore fails them.
        return documentRef.snapshot();
    }

    public Transaction update(DocumentReference documentRef, String field, Object value)
    {
        updates.computeIfAbsent(documentRef.getPath(), path -> new LinkedHashMap<>()).put(field, value);
        return this;
    }
}
