/*
 * Maps each key to an ArrayList of distinct values and creates the list on first put. get returns
 * the live internal list, and the class does no locking of its own, so callers that share it must
 * guard it, as EventObservable does.
 */
package com.baidu.pass.gid.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MultiValueMap<K, V> {

    private HashMap<K, ArrayList<V>> map;

    public MultiValueMap() {
        this(16);
    }

    public MultiValueMap(int capacity) {
        // A capacity below 8 is raised to 8, so 4 becomes 8 and 12 stays 12.
        capacity = capacity < 8 ? 8 : capacity;
        map = new HashMap<K, ArrayList<V>>(capacity);
    }

    public ArrayList<V> get(K key) {
        return map.get(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public void put(final K key, final V value) {
        ArrayList<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            map.put(key, values);
        }
        // Equality uses equals, so a value already present under the key is not added again.
        if (!values.contains(value)) {
            values.add(value);
        }
    }

    public ArrayList<V> remove(K key) {
        return map.remove(key);
    }

    /**
     * Scans each key's list and removes every match. The index advances only when nothing was
     * removed, since a removal shifts the next element into slot i. A list emptied this way stays
     * in the map under its key.
     */
    public void removeValue(V value) {
        for (Map.Entry<K, ArrayList<V>> entry : map.entrySet()) {
            ArrayList<V> list = entry.getValue();
            int i = 0;
            while (i < list.size()) {
                V item = list.get(i);
                if (item == value
                        || (item != null && item.equals(value))) {
                    entry.getValue().remove(value);
                } else {
                    i++;
                }
            }
        }

    }
}
