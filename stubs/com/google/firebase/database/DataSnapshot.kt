// Part of the Firebase Realtime Database stand-in: a value read at a reference.
package com.google.firebase.database

class DataSnapshot internal constructor(val ref: DatabaseReference, internal val data: Any?) {
    val key: String? get() = ref.key

    /** Long, Double, String, Boolean, a HashMap of the children, or an ArrayList where the keys are 0..n-1. */
    val value: Any? get() = plain(data)

    private fun plain(node: Any?): Any? = when {
        node !is Map<*, *> -> node
        node.keys.withIndex().all { (i, k) -> k == i.toString() } -> node.values.mapTo(ArrayList()) { plain(it) }
        else -> node.entries.associateTo(HashMap()) { (k, v) -> k as String to plain(v) }
    }

    fun getValue(): Any? = value

    fun <T> getValue(type: Class<T>): T? = Values.convert(data, type)

    fun exists() = data != null

    fun child(path: String): DataSnapshot {
        var node = data
        for (key in path.split('/').filter { it.isNotEmpty() }) node = (node as? Map<*, *>)?.get(key)
        return DataSnapshot(ref.child(path), node)
    }

    val children: Iterable<DataSnapshot>
        get() = (data as? Map<*, *>)?.map { (k, v) -> DataSnapshot(ref.child(k as String), v) } ?: emptyList()

    val childrenCount: Long get() = (data as? Map<*, *>)?.size?.toLong() ?: 0

    override fun toString() = "DataSnapshot { key = $key, value = $data }"
}
