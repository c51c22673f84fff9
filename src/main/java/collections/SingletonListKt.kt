package collections

import java.util.Collections

/**
 * Returns a list containing only the specified object [element].
 *
 * The returned list is serializable (JVM).
 */
public inline fun <T> T.toSingletonList(): List<T> = Collections.singletonList(this)
