// Part of the in-memory replacement for Cloud Firestore (see FirebaseFirestore): a collection,
// which is also the query that returns all of its documents.
package com.google.firebase.firestore;

public class CollectionReference extends Query
{
    CollectionReference(FirebaseFirestore firestore, String path)
    {
        super(firestore, path);
    }

    /**
     * No path check here; Firestore rejects an invalid document path.
     */
    public DocumentReference document(String documentPath)
    {
        return new DocumentReference(firestore, path + "/" + documentPath);
    }

    public String getPath()
    {
        return path;
    }
}
