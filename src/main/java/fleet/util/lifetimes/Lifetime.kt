package fleet.util.lifetimes

/**
 * Lives until [terminate]; then ends all that was started under it, nested lifetimes included,
 * the latest first.
 */
class Lifetime : Lifetimed {
    override val lifetime: Lifetime get() = this

    private var terminated = false
    private val onTerminate = ArrayList<() -> Unit>()

    fun isTerminated(): Boolean = terminated

    /**
     * Runs [action] when this lifetime ends, or at once if it has ended already.
     */
    fun add(action: () -> Unit) {
        if (terminated) action() else onTerminate.add(action)
    }

    /**
     * A lifetime that ends with this one, or earlier; ended earlier, it is forgotten here.
     */
    fun nested(): Lifetime {
        val child = Lifetime()
        val end: () -> Unit = child::terminate
        add(end)
        child.add { onTerminate.remove(end) }
        return child
    }

    fun terminate() {
        if (terminated) return
        terminated = true
        val actions = onTerminate.toList()
        onTerminate.clear()
        actions.asReversed().forEach { it() }
    }
}
