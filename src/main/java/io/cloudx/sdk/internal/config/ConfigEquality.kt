package io.cloudx.sdk.internal.config

import java.util.concurrent.ConcurrentHashMap

/**
 * Object-level deep equality for structurally nested config payloads.
 *
 * Semantics:
 *
 *  - Primitives / strings / enums / sets compare via `Any.equals`.
 *  - `Map` and `List` compare entry-by-entry through this same walker.
 *  - Arrays compare element-by-element; `Bundle`s compare key-by-key.
 *  - Classes in the `io.cloudx.sdk.` namespace compare field-by-field by
 *    reflection, including inherited non-static, non-synthetic fields.
 *  - Objects outside the SDK namespace fall back to their own `Any.equals`.
 */
object ConfigEquality {

    fun deepEquals(a: Any?, b: Any?): Boolean {
        if (a === b) return true
        if (a == null || b == null) return false

        // Bundles are matched before the class check because their contents are compared key by
        // key instead of by Bundle.equals.
        if (a is android.os.Bundle && b is android.os.Bundle) return bundleEquals(a, b)

        if (a is Map<*, *> && b is Map<*, *>) {
            @Suppress("UNCHECKED_CAST")
            val ma = a as Map<Any?, Any?>
            @Suppress("UNCHECKED_CAST")
            val mb = b as Map<Any?, Any?>
            if (ma.size != mb.size) return false
            // Keys are compared with plain equals. Only the values go through the deep walk.
            if (ma.keys != mb.keys) return false
            return ma.keys.all { deepEquals(ma[it], mb[it]) }
        }

        if (a is List<*> && b is List<*>) {
            if (a.size != b.size) return false
            return a.indices.all { deepEquals(a[it], b[it]) }
        }
        // Sets use their own equals, so SDK objects inside a set are not compared field by field.
        if (a is Set<*> && b is Set<*>) return a == b

        // Type mismatch below the Map/List level (e.g. Int vs String) can
        // never be equal.
        if (a::class.java != b::class.java) return false

        // Array.get boxes primitive elements, so int[] and Object[] arrays both reach the
        // recursive comparison.
        if (a::class.java.isArray) {
            val len = java.lang.reflect.Array.getLength(a)
            if (len != java.lang.reflect.Array.getLength(b)) return false
            return (0 until len).all {
                deepEquals(
                    java.lang.reflect.Array.get(a, it),
                    java.lang.reflect.Array.get(b, it)
                )
            }
        }

        if (a is Enum<*>) return a == b

        // The trailing dot in the prefix keeps a package such as `io.cloudx.sdkx` out of the
        // reflective path.
        if (!a::class.java.name.startsWith(SDK_PACKAGE_PREFIX)) {
            return a == b
        }

        // SDK-owned types compare field by field, including inherited fields.
        return fieldsOf(a::class.java).all { field -> deepEquals(field.get(a), field.get(b)) }
    }

    private fun bundleEquals(a: android.os.Bundle, b: android.os.Bundle): Boolean {
        val ka = a.keySet()
        val kb = b.keySet()
        if (ka != kb) return false
        return ka.all { deepEquals(a.get(it), b.get(it)) }
    }

    /**
     * Field lists are cached per class. Under a race, two threads may both compute a list, but the
     * lists are identical.
     */
    private fun fieldsOf(type: Class<*>): List<java.lang.reflect.Field> =
        fieldCache.getOrPut(type) {
            var current: Class<*>? = type
            val out = mutableListOf<java.lang.reflect.Field>()
            // The walk stops at Any, so fields of every SDK superclass are included.
            while (current != null && current != Any::class.java) {
                out += current.declaredFields.filterNot {
                    java.lang.reflect.Modifier.isStatic(it.modifiers) || it.isSynthetic
                }
                current = current.superclass
            }
            // Private fields must be made accessible, or the reflective Field.get calls in
            // deepEquals would fail.
            out.onEach { field -> field.isAccessible = true }
        }

    private const val SDK_PACKAGE_PREFIX = "io.cloudx.sdk."
    private val fieldCache = ConcurrentHashMap<Class<*>, List<java.lang.reflect.Field>>()
}
