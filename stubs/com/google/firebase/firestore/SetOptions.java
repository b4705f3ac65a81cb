// Part of the in-memory replacement for Cloud Firestore (see FirebaseFirestore): the merge option
// of a set, the only one this replacement offers.
package com.google.firebase.firestore;

public final class SetOptions
{
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions()
    {
    }

    public static SetOptions merge()
    {
        return MERGE;
    }
}
