package com.garromex.app.companion.data

/** A hash map whose every call holds its lock, for caches shared between threads. */
class LockedMap<K, V> {
    private val map = HashMap<K, V>()

    val size: Int get() = synchronized(map) { map.size }

    operator fun get(key: K): V? = synchronized(map) { map[key] }

    operator fun set(key: K, value: V) {
        synchronized(map) { map[key] = value }
    }

    operator fun contains(key: K): Boolean = synchronized(map) { key in map }

    fun putIfAbsent(key: K, value: V): V? = synchronized(map) { map.putIfAbsent(key, value) }

    fun remove(key: K): V? = synchronized(map) { map.remove(key) }

    fun clear() = synchronized(map) { map.clear() }
}

/** A locked map that keeps at most [max] entries, dropping the least recently used. */
class LockedLru<K, V>(private val max: Int) {
    private val map = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > max
    }

    val size: Int get() = synchronized(map) { map.size }

    operator fun get(key: K): V? = synchronized(map) { map[key] }

    operator fun set(key: K, value: V) {
        synchronized(map) { map[key] = value }
    }

    operator fun contains(key: K): Boolean = synchronized(map) { key in map }

    fun remove(key: K): V? = synchronized(map) { map.remove(key) }

    fun clear() = synchronized(map) { map.clear() }
}
