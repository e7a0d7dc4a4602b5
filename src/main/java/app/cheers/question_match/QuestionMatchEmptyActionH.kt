/*
 * A no-argument callback whose invocation does nothing.
 */
package app.cheers.question_match

class QuestionMatchEmptyActionH(): (() -> Unit) {
    override fun invoke() {
        doNothing()
    }

    fun doNothing(){
        //do nothing
    }
}
