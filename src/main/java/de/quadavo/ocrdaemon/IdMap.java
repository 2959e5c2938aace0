/*
 * Treats two maps of the same runtime class as equal when their "id" values are equal, with both
 * absent counting as equal, and hashes on that value alone, so sets and map keys dedupe by id
 * whatever else they hold.
 */
package de.quadavo.ocrdaemon;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class IdMap<K, V> extends HashMap<K, V> {

    public IdMap() {
    }

    public IdMap(Map<K, V> m) {
        this();
        putAll(m);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(get("id"));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Map<String, Object> other = (Map) obj;
        if (!Objects.equals(get("id"), other.get("id"))) {
            return false;
        }
        return true;
    }
}
