// Part of the Firebase Realtime Database stand-in: ordering, bounds and limits over a reference's
// children, and the listeners that follow them.
package com.google.firebase.database

open class Query internal constructor(
    internal val db: FirebaseDatabase,
    internal val path: List<String>,
    private val orderBy: String? = null,
    private val start: Any? = null,
    private val end: Any? = null,
    private val last: Int? = null,
) {
    open val ref: DatabaseReference get() = DatabaseReference(db, path)

    /** A listener comes off only the query it was added on, as in Firebase. */
    internal val spec get() = listOf(path, orderBy, start, end, last)

    private fun copy(orderBy: String? = this.orderBy, start: Any? = this.start, end: Any? = this.end, last: Int? = this.last) =
        Query(db, path, orderBy, start, end, last)

    fun orderByChild(child: String) = copy(orderBy = child)
    fun startAt(value: Number) = copy(start = Values.normalize(value))
    fun startAt(value: String?) = copy(start = value)
    fun endAt(value: Number) = copy(end = Values.normalize(value))
    fun endAt(value: String?) = copy(end = value)
    fun limitToLast(limit: Int) = copy(last = limit)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.register(this, listener, null, false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = db.register(this, listener, null, true)

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        db.register(this, null, listener, false)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = db.unregister(this, listener)
    fun removeEventListener(listener: ChildEventListener) = db.unregister(this, listener)

    internal fun snapshot(): DataSnapshot {
        val value = db.read(path)
        if (value !is Map<*, *> || (orderBy == null && start == null && end == null && last == null)) return DataSnapshot(ref, value)
        // Only a direct child key is looked up here; Firebase's orderByChild also accepts a deeper
        // path such as a/b.
        val sortValue = { v: Any? -> if (orderBy == null) null else (v as? Map<*, *>)?.get(orderBy) }
        var entries = value.entries.map { it.key as String to it.value }
            .sortedWith(compareBy<Pair<String, Any?>, Any?>(order) { sortValue(it.second) }.thenComparing({ it.first }, Values.keyOrder))
        val bound = { v: Any? -> if (orderBy == null) null else sortValue(v) }
        if (start != null) entries = entries.filter { order.compare(bound(it.second), start) >= 0 }
        if (end != null) entries = entries.filter { order.compare(bound(it.second), end) <= 0 }
        if (last != null) entries = entries.takeLast(last)
        return DataSnapshot(ref, entries.toMap(LinkedHashMap()).takeIf { it.isNotEmpty() })
    }

    private companion object {
        /** Firebase's value order: null, false, true, numbers, then text. */
        val order = Comparator<Any?> { a, b ->
            val rank = { v: Any? -> when (v) { null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5 } }
            val r = rank(a).compareTo(rank(b))
            when {
                r != 0 -> r
                a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
                a is String && b is String -> a.compareTo(b)
                else -> 0
            }
        }
    }
}
