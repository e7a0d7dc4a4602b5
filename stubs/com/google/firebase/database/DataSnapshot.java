// Part of the Firebase Realtime Database stand-in: a value read at a reference. Written in Java, as
// Firebase's own is, so that callers can use both getValue() and the value property.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    final Object data;

    DataSnapshot(DatabaseReference ref, Object data) {
        this.ref = ref;
        this.data = data;
    }

    @NonNull
    public DatabaseReference getRef() { return ref; }

    @Nullable
    public String getKey() { return ref.getKey(); }

    /** Long, Double, String, Boolean, a HashMap of the children, or an ArrayList where the keys are 0..n-1. */
    @Nullable
    public Object getValue() { return plain(data); }

    @Nullable
    public <T> T getValue(@NonNull Class<T> type) { return Values.convert(data, type); }

    public boolean exists() { return data != null; }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        Object node = data;
        for (String key : path.split("/")) {
            if (key.isEmpty()) continue;
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(ref.child(path), node);
    }

    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        }
        return children;
    }

    public long getChildrenCount() { return data instanceof Map ? ((Map<?, ?>) data).size() : 0; }

    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int i = 0;
        boolean list = true;
        for (Object k : map.keySet()) if (!k.equals(String.valueOf(i++))) { list = false; break; }
        if (list) {
            List<Object> out = new ArrayList<>();
            for (Object v : map.values()) out.add(plain(v));
            return out;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    @Override
    public String toString() { return "DataSnapshot { key = " + getKey() + ", value = " + data + " }"; }
}
