package collections

/**
 * Returns a [List] that wraps the original array.
 *
 */
@JvmName("asList")
public fun <T> Array<out T>.asList(): List<T> = ArraysUtilJVM.asList(this)
