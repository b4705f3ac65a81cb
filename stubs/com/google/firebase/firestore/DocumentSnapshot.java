// Part of the in-memory replacement for Cloud Firestore (see FirebaseFirestore): a document's id and
// a copy of its fields as they were read; no fields when the document does not exist.
package com.google.firebase.firestore;

import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot
{
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data)
    {
        this.id = id;
        this.data = data;
    }

    public boolean exists()
    {
        return data != null;
    }

    public Map<String, Object> getData()
    {
        return FirebaseFirestore.copy(data);
    }

    public Double getDouble(String field)
    {
        Object value = field(field);
        return value == null ? null : ((Number) value).doubleValue();
    }

    public String getId()
    {
        return id;
    }

    /** The value at a field path such as "stats.score", or null where there is none. */
    Object field(String path)
    {
        Object value = data;
        for (String name : path.split("\\."))
        {
            if (!(value instanceof Map)) return null;
            value = ((Map<?, ?>) value).get(name);
        }
        return value;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof DocumentSnapshot && id.equals(((DocumentSnapshot) other).id)
                && Objects.equals(data, ((DocumentSnapshot) other).data);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, data);
    }
}
