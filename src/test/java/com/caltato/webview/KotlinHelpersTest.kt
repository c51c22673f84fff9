/*
 * Tests the small collection, range and pair helpers that the code imports from its own
 * collections, ranges and tuples packages rather than from the Kotlin standard library.
 */
package com.caltato.webview

import collections.asList
import collections.lastIndex
import collections.toSingletonList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ranges.IntRange
import tuples.Pair

class KotlinHelpersTest {
    @Test
    fun collectionsHelpers() {
        val array = arrayOf("a", "b")
        // asList wraps the array without copying it, so writing array[0] afterwards shows through
        // the list.
        val list = array.asList()
        array[0] = "z"
        assertEquals(listOf("z", "b"), list)
        assertEquals(2, listOf(1, 2, 3).lastIndex)
        // For an empty list, lastIndex is size - 1, which is -1.
        assertEquals(-1, emptyList<Int>().lastIndex)
        assertEquals(listOf("x"), "x".toSingletonList())
    }

    @Test
    fun intRange() {
        val range = IntRange(1, 3)
        // The hash of a non-empty range is 31 * start + endInclusive, so 31 * 1 + 3 = 34.
        assertEquals(listOf(1, 3, 34), listOf(range.start, range.endInclusive, range.hashCode()))
        assertEquals("1..3", range.toString())
        assertFalse(range.isEmpty())
        assertNotEquals(IntRange(1, 4), range)
        assertTrue(IntRange(5, 2).isEmpty())
        // Every empty range equals EMPTY, whatever its bounds, and every empty range hashes to -1.
        assertEquals(IntRange.EMPTY, IntRange(5, 2))
        assertEquals(-1, IntRange(5, 2).hashCode())
    }

    @Test
    fun pair() {
        assertEquals(Pair("a", 1), Pair("a", 1))
        assertNotEquals(Pair("a", 1), Pair("a", 2))
        assertEquals("(a, 1)", Pair("a", 1).toString())
    }
}
