package emds.util.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that several threads read while another changes it: each change makes a new copy,
 * so a reader always sees a whole state.
 */
public class ContextBoundMap<K, V> {

	private volatile Map<K, V> map = new HashMap<>();

	public Set<K> keySet() {
		return Collections.unmodifiableSet(map.keySet());
	}

	public Collection<V> values() {
		return Collections.unmodifiableCollection(map.values());
	}

	public boolean contains(Object key) {
		return map.containsKey(key);
	}

	/**
	 * @return the value of the key, or null for none (also for a null key)
	 */
	public V get(Object key) {
		return map.get(key);
	}

	public synchronized void put(K key, V value) {
		Map<K, V> copy = new HashMap<>(map);
		copy.put(key, value);
		map = copy;
	}

	public synchronized void remove(Object key) {
		Map<K, V> copy = new HashMap<>(map);
		copy.remove(key);
		map = copy;
	}

	public synchronized void putAll(ContextBoundMap<? extends K, ? extends V> other) {
		Map<K, V> copy = new HashMap<>(map);
		copy.putAll(other.map);
		map = copy;
	}

	public synchronized void clear() {
		map = new HashMap<>();
	}
}
