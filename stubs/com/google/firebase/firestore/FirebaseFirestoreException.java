// Part of the in-memory replacement for Cloud Firestore (see FirebaseFirestore): a failed request.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception
{
    /**
     * Only two codes here; Firestore's Code enum has many more.
     */
    public enum Code { ABORTED, NOT_FOUND }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code)
    {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode()
    {
        return code;
    }
}
