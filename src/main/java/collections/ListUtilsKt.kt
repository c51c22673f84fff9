package collections

/**
 * Returns the last valid index for the list.
 */
public val List<*>.lastIndex: Int
    get() = size - 1
