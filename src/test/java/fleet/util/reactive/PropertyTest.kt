/*
 * Tests the helpers that derive properties from other properties. Each test makes mutable
 * properties and derives new ones under the shared lifetime. It then changes the sources and
 * checks either the recorded notifications or the current values. Derived sources are watched
 * through seen, which records every notification while that lifetime lives. The last test ends the
 * lifetime first and then expects every derived value to stay as it was.
 */
package fleet.util.reactive

import fleet.util.lifetimes.Lifetime
import fleet.util.lifetimes.Lifetimed
import kotlin.test.*

class PropertyTest {
    // Ending this lifetime inside a test stops every follower that seen or a helper registered
    // under it.
    private val lifetime = Lifetime()

    // Property.forEach calls the handler at once, so the list starts with the current value and
    // then gets each change.
    private fun <T> Source<T>.seen(): List<T> = ArrayList<T>().also { seen -> forEach(lifetime) { seen.add(it) } }

    @Test
    fun `followers see the current value and each change`() {
        val p = mutableProperty(1)
        val seen = p.seen()
        p.setter()(2)
        p.value = 3
        assertEquals(listOf(1, 2, 3), seen)
        assertEquals(5, property(5).value)
    }

    @Test
    fun `wrap gives the shared null property or a fresh default`() {
        val none: Property<String>? = null
        assertSame(NULL_PROPERTY, none.wrap())
        assertNotSame(none.wrap("a"), none.wrap("a"))
        assertEquals("a", none.wrap("a").value)
        val p = property("b")
        assertSame(p, p.wrap())
        assertSame(p, p.wrap("a"))
    }

    @Test
    fun `map over one, two and three properties recomputes once per change`() {
        val a = mutableProperty(1)
        val b = mutableProperty(10)
        val c = mutableProperty(100)
        val one = lifetime.map(a) { it * 2 }.seen()
        val two = lifetime.map(a, b) { x, y -> x + y }.seen()
        // For three, the list starts at 111, then a=2 gives 112, b=20 gives 122 and c=200 gives
        // 222, which is one entry per change.
        val three = lifetime.map(a, b, c) { x, y, z -> x + y + z }.seen()
        a.value = 2
        b.value = 20
        c.value = 200
        assertEquals(listOf(2, 4), one)
        assertEquals(listOf(11, 12, 22), two)
        assertEquals(listOf(111, 112, 122, 222), three)
    }

    @Test
    fun `seqMap ends each computation's lifetime when the next value comes`() {
        val p = mutableProperty(1)
        val lifetimes = ArrayList<Lifetimed>()
        val result = lifetime.seqMap(p) { lt, v -> lifetimes.add(lt); v + 1 }
        p.value = 2
        assertEquals(3, result.value)
        // The lifetime given for value 1 ended when 2 came; the one given for 2 still lives.
        assertEquals(listOf(true, false), lifetimes.map { it.lifetime.isTerminated() })
    }

    @Test
    fun `mapTo writes into the given property`() {
        val a = mutableProperty(1)
        val b = mutableProperty(2)
        val one = mutableProperty(0)
        val two = mutableProperty(0)
        lifetime.mapTo(a, one) { it * 10 }
        lifetime.mapTo(a, b, two) { x, y -> x * y }
        a.value = 3
        b.value = 4
        // Here 3 * 10 gives 30 and 3 * 4 gives 12.
        assertEquals(listOf(30, 12), listOf(one.value, two.value))
    }

    @Test
    fun `flatten follows the current inner property only`() {
        val first = mutableProperty("a")
        val second = mutableProperty("b")
        val outer = mutableProperty(first)
        val seen = lifetime.flatten(outer).seen()
        outer.value = second
        first.value = "a2"
        second.value = "b2"
        // "a2" is missing because first is no longer followed once outer has switched to second.
        assertEquals(listOf("a", "b", "b2"), seen)
        lifetime.terminate()
        assertSame(first, lifetime.flatMap(outer) { first })
    }

    @Test
    fun `listMap and toProperty follow their sources`() {
        val a = mutableProperty(1)
        val list = lifetime.listMap(listOf(a, property(2)))
        // skip(1) drops the immediate notification of the current value 1, so p keeps its default
        // 0 until a changes.
        val p = a.skip(1).toProperty(lifetime, 0)
        assertEquals(0, p.value)
        a.value = 3
        assertEquals(listOf(3, 2), list.value)
        assertEquals(3, p.value)
    }

    @Test
    fun `nothing derived follows once the lifetime ends`() {
        val a = mutableProperty(1)
        val b = mutableProperty(1)
        val c = mutableProperty(1)
        val into = mutableProperty(1)
        lifetime.mapTo(a, b, into) { x, y -> x * y }
        val derived = listOf(
            lifetime.map(a, b, c) { x, y, z -> x * y * z },
            lifetime.seqMap(a) { _, x -> x },
            lifetime.flatMap(a) { b },
            lifetime.listMap(listOf(a)),
            a.toProperty(lifetime, 0),
            into,
        )
        lifetime.terminate()
        a.value = 9
        b.value = 9
        c.value = 9
        // Each value keeps what it had when the lifetime ended, even though the sources were set
        // to 9 afterwards.
        assertEquals(listOf(1, 1, 1, listOf(1), 1, 1), derived.map { it.value })
    }
}
