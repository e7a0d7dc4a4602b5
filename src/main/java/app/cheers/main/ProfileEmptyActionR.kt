/*
 * A no-argument callback whose invocation does nothing.
 */
package app.cheers.main

class ProfileEmptyActionR(): (() -> Unit) {
    override fun invoke() {
        doNothing()
    }

    fun doNothing(){
        //do nothing
    }
}
