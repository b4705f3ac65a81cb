// Part of the in-memory replacement for Cloud Firestore (see FirebaseFirestore): the documents a
// query returned, in its order.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot>
{
    private final List<QueryDocumentSnapshot> documents;

    QuerySnapshot(List<QueryDocumentSnapshot> documents)
    {
        this.documents = documents;
    }

    public boolean isEmpty()
    {
        return documents.isEmpty();
    }

    public List<DocumentSnapshot> getDocuments()
    {
        return new ArrayList<DocumentSnapshot>(documents);
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator()
    {
        return documents.iterator();
    }

    @Override
    public boolean equals(Object other)
    {
        // Only the documents count here, while the library's equals also compares the query and
        // the snapshot's metadata.
        return other instanceof QuerySnapshot && documents.equals(((QuerySnapshot) other).documents);
    }

    @Override
    public int hashCode()
    {
        return documents.hashCode();
    }
}
