// Part of the in-memory replacement for Cloud Firestore (see FirebaseFirestore): a write that
// depends on the field's current value, applied where the field is written.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class FieldValue
{
    private enum Kind { DELETE, INCREMENT, ARRAY_UNION, ARRAY_REMOVE }

    private final Kind kind;
    private final List<Object> operands;

    private FieldValue(Kind kind, Object... operands)
    {
        this.kind = kind;
        this.operands = Arrays.asList(operands);
    }

    public static FieldValue delete()
    {
        return new FieldValue(Kind.DELETE);
    }

    /**
     * Only a double overload exists, so increment(1) adds a double and the field turns into a
     * Double. The library also has increment(long), which keeps an integer field an integer when
     * the step is one.
     */
    public static FieldValue increment(double value)
    {
        return new FieldValue(Kind.INCREMENT, value);
    }

    public static FieldValue arrayUnion(Object... elements)
    {
        return new FieldValue(Kind.ARRAY_UNION, elements);
    }

    public static FieldValue arrayRemove(Object... elements)
    {
        return new FieldValue(Kind.ARRAY_REMOVE, elements);
    }

    /** The field's new value, given its current one (null where it is missing); null deletes it. */
    Object applyTo(Object current)
    {
        if (kind == Kind.DELETE) return null;
        if (kind == Kind.INCREMENT)
        {
            double base = current instanceof Number ? ((Number) current).doubleValue() : 0;
            return base + ((Number) operands.get(0)).doubleValue();
        }
        List<Object> elements = current instanceof List ? new ArrayList<Object>((List<?>) current) : new ArrayList<Object>();
        for (Object operand : operands)
        {
            boolean present = false;
            for (int i = elements.size() - 1; i >= 0; i--)
            {
                if (!same(elements.get(i), operand)) continue;
                present = true;
                if (kind == Kind.ARRAY_REMOVE) elements.remove(i);
            }
            if (kind == Kind.ARRAY_UNION && !present) elements.add(operand);
        }
        return elements;
    }

    private static boolean same(Object first, Object second)
    {
        if (first instanceof Number && second instanceof Number)
        {
            return ((Number) first).doubleValue() == ((Number) second).doubleValue();
        }
        return Objects.equals(first, second);
    }
}
