// Part of the Firebase Realtime Database stand-in: how values are stored and mapped onto classes.
package com.google.firebase.database

import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.TreeMap

object Values {
    /** Firebase's key order: keys that are 32-bit integers first, by value, then the rest as text. */
    val keyOrder = Comparator<String> { a, b ->
        val x = a.toIntOrNull()
        val y = b.toIntOrNull()
        when {
            x != null && y != null -> x.compareTo(y)
            x != null -> -1
            y != null -> 1
            else -> a.compareTo(b)
        }
    }

    /** The stored form: Long, Double, String, Boolean or a sorted map; null for nothing. */
    fun normalize(value: Any?): Any? = when (value) {
        null -> null
        is String, is Boolean -> value
        is Double, is Float -> (value as Number).toDouble().let { if (it % 1.0 == 0.0 && Math.abs(it) < 1e15) it.toLong() else it }
        is Number -> value.toLong()
        is Enum<*> -> value.name
        is Map<*, *> ->
            if (value == ServerValue.TIMESTAMP) System.currentTimeMillis()
            else TreeMap<String, Any?>(keyOrder).apply {
                value.forEach { (k, v) -> normalize(v)?.let { put(k.toString(), it) } }
            }.takeIf { it.isNotEmpty() }
        is Iterable<*> -> normalize(value.withIndex().associate { it.index.toString() to it.value })
        is Array<*> -> normalize(value.toList())
        is android.net.Uri -> value.toString()
        else -> normalize(fields(value.javaClass).associate { it.name to it.get(value) })
    }

    fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    /** The stored value as the given type, as Firebase maps it onto the app's model classes. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> convert(value: Any?, type: Type): T? {
        if (value == null) return null
        val raw = (if (type is ParameterizedType) type.rawType else type) as Class<*>
        return when {
            // Any stored value becomes text here, numbers and maps included, while Firebase
            // converts only a stored string to String.
            raw == String::class.java -> value.toString()
            raw == java.lang.Long::class.java || raw == Long::class.javaPrimitiveType -> (value as Number).toLong()
            raw == Integer::class.java || raw == Int::class.javaPrimitiveType -> (value as Number).toInt()
            raw == java.lang.Double::class.java || raw == Double::class.javaPrimitiveType -> (value as Number).toDouble()
            raw == java.lang.Float::class.java || raw == Float::class.javaPrimitiveType -> (value as Number).toFloat()
            raw == java.lang.Boolean::class.java || raw == Boolean::class.javaPrimitiveType -> value as Boolean
            raw == Object::class.java -> DataSnapshot.plain(value)
            Map::class.java.isAssignableFrom(raw) -> {
                val valueType = (type as? ParameterizedType)?.actualTypeArguments?.get(1) ?: Object::class.java
                (value as Map<String, Any?>).mapValuesTo(HashMap()) { convert<Any>(it.value, valueType) }
            }
            List::class.java.isAssignableFrom(raw) || Collection::class.java.isAssignableFrom(raw) -> {
                val itemType = (type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Object::class.java
                (value as Map<String, Any?>).values.mapTo(ArrayList()) { convert<Any>(it, itemType) }
            }
            raw.isEnum -> raw.enumConstants.first { (it as Enum<*>).name == value }
            else -> {
                val instance = raw.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
                // A stored value that is not a map gives null here, where Firebase throws a
                // DatabaseException saying it can't convert it.
                val map = value as? Map<String, Any?> ?: return null
                for (field in fields(raw)) if (field.name in map) field.set(instance, convert<Any>(map[field.name], field.genericType))
                instance
            }
        } as T?
    }

    private fun fields(type: Class<*>) = generateSequence(type) { it.superclass }
        .takeWhile { it != Object::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
        .toList()
}
