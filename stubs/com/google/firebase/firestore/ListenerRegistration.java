// Part of the in-memory replacement for Cloud Firestore (see FirebaseFirestore).
package com.google.firebase.firestore;

public interface ListenerRegistration
{
    void remove();
}
