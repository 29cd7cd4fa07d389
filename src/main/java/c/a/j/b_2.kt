package c.a.j

import io.reactivex.functions.Action

// Wraps a Kotlin function as an Action
internal class b_2(private val function: () -> Any) : Action {
    /**
     * The function's result is discarded; only its side effects matter here.
     */
    override fun run() {
        function.invoke()
    }
}
