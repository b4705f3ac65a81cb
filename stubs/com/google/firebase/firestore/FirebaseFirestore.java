// Replacement for Cloud Firestore, whose Android SDK no registry here serves and whose server can't
// be had. It keeps the database in memory for the life of the app: each document's fields under
// its path, collection and document names taking turns ("users/alice/chores/c1"). Tasks complete
// at once, and their listeners and snapshot listeners run on the main thread, as with the service.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

public class FirebaseFirestore
{
    private static FirebaseFirestore instance;

    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch<?>> watches = new ArrayList<>();

    public static synchronized FirebaseFirestore getInstance()
    {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath)
    {
        return new CollectionReference(this, collectionPath);
    }

    /** Runs the function once under the database's lock; its updates are written when it returns. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function)
    {
        // Runs the function once, on the calling thread; Firestore runs it off the main thread and
        // retries it when documents change underneath.
        synchronized (this)
        {
            try
            {
                Transaction transaction = new Transaction();
                TResult result = function.apply(transaction);
                update(transaction.updates);
                return Tasks.forResult(result);
            }
            catch (Exception e)
            {
                return Tasks.forException(e);
            }
        }
    }

    synchronized DocumentSnapshot snapshot(String path)
    {
        return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), copy(documents.get(path)));
    }

    /** The documents directly in the collection at this path, in order of their ids. */
    synchronized List<QueryDocumentSnapshot> documentsIn(String collectionPath)
    {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet())
        {
            String path = document.getKey();
            int slash = path.lastIndexOf('/');
            if (path.substring(0, slash).equals(collectionPath))
            {
                found.add(new QueryDocumentSnapshot(path.substring(slash + 1), copy(document.getValue())));
            }
        }
        return found;
    }

    /** Creates the document or merges the fields into it, nested maps included. */
    synchronized void set(String path, Map<String, Object> data)
    {
        Map<String, Object> fields = documents.get(path);
        if (fields == null) documents.put(path, fields = new LinkedHashMap<>());
        merge(fields, data);
        changed();
    }

    /**
     * Writes each document's fields, keyed by field paths ("stats.score"), or none of them when one
     * of the documents does not exist.
     */
    synchronized void update(Map<String, Map<String, Object>> updates) throws FirebaseFirestoreException
    {
        for (String path : updates.keySet())
        {
            if (!documents.containsKey(path))
            {
                throw new FirebaseFirestoreException("No document to update: " + path,
                        FirebaseFirestoreException.Code.NOT_FOUND);
            }
        }
        for (Map.Entry<String, Map<String, Object>> update : updates.entrySet())
        {
            Map<String, Object> fields = documents.get(update.getKey());
            for (Map.Entry<String, Object> field : update.getValue().entrySet())
            {
                String[] names = field.getKey().split("\\.");
                Map<String, Object> parent = fields;
                for (int i = 0; i < names.length - 1; i++)
                {
                    Object child = parent.get(names[i]);
                    if (!(child instanceof Map)) parent.put(names[i], child = new LinkedHashMap<String, Object>());
                    parent = asMap(child);
                }
                put(parent, names[names.length - 1], field.getValue());
            }
        }
        changed();
    }

    /** Calls the listener with what the reader gives now, and again whenever that changes. */
    synchronized <T> ListenerRegistration listen(Supplier<T> reader, EventListener<T> listener)
    {
        Watch<T> watch = new Watch<>(reader, listener);
        watches.add(watch);
        watch.check();
        return watch;
    }

    private void changed()
    {
        for (Watch<?> watch : watches) watch.check();
    }

    private static void merge(Map<String, Object> fields, Map<String, Object> data)
    {
        for (Map.Entry<String, Object> field : data.entrySet())
        {
            Object value = field.getValue();
            if (value instanceof Map)
            {
                Object current = fields.get(field.getKey());
                if (!(current instanceof Map)) fields.put(field.getKey(), current = new LinkedHashMap<String, Object>());
                merge(asMap(current), asMap(value));
            }
            else
            {
                put(fields, field.getKey(), value);
            }
        }
    }

    private static void put(Map<String, Object> fields, String name, Object value)
    {
        if (value instanceof FieldValue)
        {
            value = ((FieldValue) value).applyTo(fields.get(name));
            if (value == null)
            {
                fields.remove(name);
                return;
            }
        }
        fields.put(name, copy(value));
    }

    /** A deep copy of maps and lists, so that nothing outside shares the stored values. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value)
    {
        if (value instanceof Map)
        {
            Map<String, Object> copied = new LinkedHashMap<>();
            for (Map.Entry<String, Object> field : asMap(value).entrySet()) copied.put(field.getKey(), copy(field.getValue()));
            return (T) copied;
        }
        if (value instanceof List)
        {
            List<Object> copied = new ArrayList<>();
            for (Object element : (List<?>) value) copied.add(copy(element));
            return (T) copied;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value)
    {
        return (Map<String, Object>) value;
    }

    private final class Watch<T> implements ListenerRegistration
    {
        private final Supplier<T> reader;
        private final EventListener<T> listener;
        private T last;
        private volatile boolean removed;

        Watch(Supplier<T> reader, EventListener<T> listener)
        {
            this.reader = reader;
            this.listener = listener;
        }

        void check()
        {
            final T now = reader.get();
            if (now.equals(last)) return;
            last = now;
            TaskExecutors.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    if (!removed) listener.onEvent(now, null);
                }
            });
        }

        @Override
        public void remove()
        {
            removed = true;
            synchronized (FirebaseFirestore.this)
            {
                watches.remove(this);
            }
        }
    }
}
