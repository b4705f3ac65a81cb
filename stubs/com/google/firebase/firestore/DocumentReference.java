// Part of the in-memory replacement for Cloud Firestore (see FirebaseFirestore): a document's path.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public class DocumentReference
{
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path)
    {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath)
    {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public String getPath()
    {
        return path;
    }

    public Task<DocumentSnapshot> get()
    {
        return Tasks.forResult(snapshot());
    }

    /** Merges the fields into the document, creating it if need be: merge is the only option here. */
    public Task<Void> set(Map<String, Object> data, SetOptions options)
    {
        firestore.set(path, data);
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data)
    {
        try
        {
            firestore.update(Collections.singletonMap(path, data));
            return Tasks.forResult(null);
        }
        catch (FirebaseFirestoreException e)
        {
            return Tasks.forException(e);
        }
    }

    /**
     * The listener's error argument is always null here, while the library can call it with an
     * error, such as a denied read.
     */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener)
    {
        return firestore.listen(this::snapshot, listener);
    }

    DocumentSnapshot snapshot()
    {
        return firestore.snapshot(path);
    }
}
