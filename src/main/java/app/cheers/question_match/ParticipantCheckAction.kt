/*
 * A callback that calls adapter.rateParticipate(1) only when source equals
 * "questionMatchParticipant", and otherwise does nothing.
 */
package app.cheers.question_match

class ParticipantCheckAction(private val source: String, private val adapter: QuestionMatchAdapter): (() -> Unit) {
    override fun invoke() {
        checkParticipant()
    }

    fun checkParticipant(){
        if(source == "questionMatchParticipant"){
            adapter.rateParticipate(1)
        }

    }
}
