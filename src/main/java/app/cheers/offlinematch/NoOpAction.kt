/*
 * A shared zero-argument action that does nothing, for callbacks that need one.
 */
package app.cheers.offlinematch

object NoOpAction : Function0<Unit> {

    private fun doNothing() {
    }

    override fun invoke() = doNothing()
}
