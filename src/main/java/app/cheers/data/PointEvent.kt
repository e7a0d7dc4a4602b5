/*
 * Lists the events that can earn points. RewardManager uses each constant's name as the Remote
 * Config key for its point value, and as the event label in each point record it writes.
 */
package app.cheers.data

import app.cheers.R

enum class PointEvent constructor(resId: Int, initResId: String = "all") {
    CALL_ESTABLISHED(R.string.point_reward_when_call_established),
    CALL_FRIEND_REFRESH(R.string.refresh_friends_point),
    OFFLINE_MATCH_TICKET(R.string.offline_match_ticket_reward_point),
    QUESTION_MATCH_INTEREST(R.string.question_match_random_point),
    EVERYDAY(R.string.everyday),
    REWARDED_VIDEO(0),
    INTERSTITIAL_AD(0),
    NEW_USER(0),
    CALL_FRIEND(0),
    CALL_REFUND(0),
    EVENT_0314(0),
    FREE_POINT_IN_QUEUE(0),
    DIAMOND_COIN_EXCHANGE_RATE(0),
    MATCH_CHATROOM(0),
    SPIN_WHEEL(0)
}
