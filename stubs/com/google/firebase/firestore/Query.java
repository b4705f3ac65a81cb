// Part of the in-memory replacement for Cloud Firestore (see FirebaseFirestore): a query on one
// collection. Each builder returns a new query. A query keeps the documents that pass every filter
// and have every ordered field, sorts them by its orderBy fields and then by id, cuts them at its
// cursors, then keeps the first (limit) or last (limitToLast) ones.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class Query
{
    public enum Direction { ASCENDING, DESCENDING }

    private enum Operator { EQUAL, GREATER, GREATER_OR_EQUAL, LESS, LESS_OR_EQUAL }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> filters;
    private final List<Object[]> orders;
    private long limit = -1;
    private boolean limitToLast;
    private DocumentReference start;
    private boolean startInclusive;
    private DocumentReference end;
    private boolean endInclusive;

    Query(FirebaseFirestore firestore, String path)
    {
        this.firestore = firestore;
        this.path = path;
        filters = new ArrayList<>();
        orders = new ArrayList<>();
    }

    private Query(Query query)
    {
        firestore = query.firestore;
        path = query.path;
        filters = new ArrayList<>(query.filters);
        orders = new ArrayList<>(query.orders);
        limit = query.limit;
        limitToLast = query.limitToLast;
        start = query.start;
        startInclusive = query.startInclusive;
        end = query.end;
        endInclusive = query.endInclusive;
    }

    public Query whereEqualTo(String field, Object value)
    {
        return where(field, Operator.EQUAL, value);
    }

    public Query whereGreaterThan(String field, Object value)
    {
        return where(field, Operator.GREATER, value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value)
    {
        return where(field, Operator.GREATER_OR_EQUAL, value);
    }

    public Query whereLessThan(String field, Object value)
    {
        return where(field, Operator.LESS, value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value)
    {
        return where(field, Operator.LESS_OR_EQUAL, value);
    }

    public Query orderBy(String field, Direction direction)
    {
        Query query = new Query(this);
        query.orders.add(new Object[] {field, direction});
        return query;
    }

    /**
     * The library throws for a limit that is not positive. Here zero gives no documents and a
     * negative value means no limit.
     */
    public Query limit(long limit)
    {
        Query query = new Query(this);
        query.limit = limit;
        query.limitToLast = false;
        return query;
    }

    /**
     * The library rejects a limitToLast query with no orderBy when it runs. Here such a query
     * runs, sorted by id alone.
     */
    public Query limitToLast(long limit)
    {
        Query query = new Query(this);
        query.limit = limit;
        query.limitToLast = true;
        return query;
    }

    /**
     * Cursors here take a DocumentReference and read that document each time the query runs. The
     * library takes a DocumentSnapshot or field values, fixed when the cursor is set.
     */
    public Query startAt(DocumentReference document)
    {
        return start(document, true);
    }

    public Query startAfter(DocumentReference document)
    {
        return start(document, false);
    }

    public Query endBefore(DocumentReference document)
    {
        return end(document, false);
    }

    public Query endAt(DocumentReference document)
    {
        return end(document, true);
    }

    public Task<QuerySnapshot> get()
    {
        return Tasks.forResult(snapshot());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener)
    {
        return firestore.listen(this::snapshot, listener);
    }

    private Query where(String field, Operator operator, Object value)
    {
        Query query = new Query(this);
        query.filters.add(new Object[] {field, operator, value});
        return query;
    }

    private Query start(DocumentReference document, boolean inclusive)
    {
        Query query = new Query(this);
        query.start = document;
        query.startInclusive = inclusive;
        return query;
    }

    private Query end(DocumentReference document, boolean inclusive)
    {
        Query query = new Query(this);
        query.end = document;
        query.endInclusive = inclusive;
        return query;
    }

    private QuerySnapshot snapshot()
    {
        synchronized (firestore)
        {
            List<QueryDocumentSnapshot> found = new ArrayList<>();
            for (QueryDocumentSnapshot document : firestore.documentsIn(path))
            {
                if (accepts(document)) found.add(document);
            }
            found.sort(this::compare);
            // A cursor stands where its document would stand in this order.
            DocumentSnapshot from = start == null ? null : start.snapshot();
            DocumentSnapshot to = end == null ? null : end.snapshot();
            found.removeIf(document -> (from != null && compare(document, from) < (startInclusive ? 0 : 1))
                    || (to != null && compare(document, to) > (endInclusive ? 0 : -1)));
            if (limit >= 0 && found.size() > limit)
            {
                int size = found.size();
                found = limitToLast ? found.subList(size - (int) limit, size) : found.subList(0, (int) limit);
            }
            return new QuerySnapshot(new ArrayList<>(found));
        }
    }

    private boolean accepts(DocumentSnapshot document)
    {
        for (Object[] filter : filters)
        {
            Object value = document.field((String) filter[0]);
            // A filter on null matches nothing here, because a stored null reads the same as a
            // missing field. The library matches fields that hold null.
            if (value == null || rank(value) != rank(filter[2])) return false;
            int comparison = compareValues(value, filter[2]);
            switch ((Operator) filter[1])
            {
                case EQUAL: if (comparison != 0) return false; break;
                case GREATER: if (comparison <= 0) return false; break;
                case GREATER_OR_EQUAL: if (comparison < 0) return false; break;
                case LESS: if (comparison >= 0) return false; break;
                case LESS_OR_EQUAL: if (comparison > 0) return false; break;
            }
        }
        for (Object[] order : orders)
        {
            if (document.field((String) order[0]) == null) return false;
        }
        return true;
    }

    private int compare(DocumentSnapshot first, DocumentSnapshot second)
    {
        for (Object[] order : orders)
        {
            int comparison = compareValues(first.field((String) order[0]), second.field((String) order[0]));
            if (comparison != 0) return order[1] == Direction.DESCENDING ? -comparison : comparison;
        }
        return first.getId().compareTo(second.getId());
    }

    /** Values of different kinds sort by kind; numbers compare by value, Long or Double alike. */
    @SuppressWarnings("unchecked")
    private static int compareValues(Object first, Object second)
    {
        int comparison = Integer.compare(rank(first), rank(second));
        if (comparison != 0) return comparison;
        if (first instanceof Number) return Double.compare(((Number) first).doubleValue(), ((Number) second).doubleValue());
        if (first instanceof Boolean || first instanceof String) return ((Comparable<Object>) first).compareTo(second);
        // Every other kind, such as lists, maps or timestamps, ranks after strings and compares
        // equal here. The library orders those kinds among the others and compares their contents.
        return 0;
    }

    private static int rank(Object value)
    {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }
}
