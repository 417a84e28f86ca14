// Stand-in for the support library's SimpleArrayMap (not served here; Glide uses it): a map kept as parallel key/value arrays.
package android.support.v4.util;

import java.util.ArrayList;
import java.util.Objects;

public class SimpleArrayMap<K, V> {
    private final ArrayList<K> mKeys = new ArrayList<>();
    private final ArrayList<V> mValues = new ArrayList<>();

    int indexOfKey(Object key) {
        for (int i = 0; i < mKeys.size(); i++) {
            if (Objects.equals(mKeys.get(i), key)) return i;
        }
        return -1;
    }

    public V get(Object key) {
        int i = indexOfKey(key);
        return i < 0 ? null : mValues.get(i);
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public V put(K key, V value) {
        int i = indexOfKey(key);
        if (i >= 0) return mValues.set(i, value);
        mKeys.add(key);
        mValues.add(value);
        return null;
    }

    public void putAll(SimpleArrayMap<? extends K, ? extends V> map) {
        for (int i = 0; i < map.size(); i++) put(map.keyAt(i), map.valueAt(i));
    }

    public int size() {
        return mKeys.size();
    }

    public K keyAt(int index) {
        return mKeys.get(index);
    }

    public V valueAt(int index) {
        return mValues.get(index);
    }

    public V setValueAt(int index, V value) {
        return mValues.set(index, value);
    }

    public V removeAt(int index) {
        mKeys.remove(index);
        return mValues.remove(index);
    }

    public void clear() {
        mKeys.clear();
        mValues.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimpleArrayMap)) return false;
        SimpleArrayMap<?, ?> other = (SimpleArrayMap<?, ?>) o;
        if (other.size() != size()) return false;
        for (int i = 0; i < size(); i++) {
            if (!other.containsKey(keyAt(i)) || !Objects.equals(other.get(keyAt(i)), valueAt(i))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < size(); i++) hash += Objects.hashCode(keyAt(i)) ^ Objects.hashCode(valueAt(i));
        return hash;
    }
}
