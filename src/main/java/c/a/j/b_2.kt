package c.a.j

import c.a.f.a_2

// Wraps a Kotlin function as an a_2 action
internal class b_2(private val function: () -> Any) : a_2 {
    /**
     * The function's result is discarded; only its side effects matter here.
     */
    override fun run() {
        function.invoke()
    }
}
