/*
 * Supplies the main screen's tab pages to a ViewPager and finds pages it has already created. The
 * companion fixes every tab position once, from MyApplication.region, when the class is first
 * loaded. "us" gives four pages with no question-match tab, and any other region gives five.
 * getItem maps a position to a new fragment. The property getters look up the live fragment by the
 * tag FragmentPagerAdapter assigns it.
 */
package app.cheers.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.about.AboutFragment
import app.cheers.chatroom.ChatroomFragment
import app.cheers.offlinematch.OfflineMatchFragment
import app.cheers.question_match.QuestionMatchFragment

/**
 * fragmentManager must not be null, because the superclass call asserts it and throws during
 * construction.
 */
class MainPagerAdapter(
        private val fragmentManager: FragmentManager?,
        private val singlePane: Boolean
) : FragmentPagerAdapter(fragmentManager!!) {

    companion object {
        private var pageCount: Int = 0
        /**
         * Worked layout: for "us", chat is 0, profile 1, list 2, about 3 and question -1; for any
         * other region, profile is 0, chat 1, question 2, list 3 and about 4.
         */
        private var profileIndex: Int = if(MyApplication.region == "us" ) 1 else 0
        private var chatIndex: Int = if(MyApplication.region == "us" ) 0 else 1
        private var listIndex: Int = if(MyApplication.region == "us" ) 2 else 3
        private var aboutIndex: Int = if(MyApplication.region == "us" ) 3 else 4
        /**
         * The value -1 matches no pager position, so for "us" getItem never builds the question
         * page and questionFragment returns null.
         */
        private var questionMatchIndex: Int = if(MyApplication.region == "us" ) -1 else 2

        /**
         * This block runs after the property initializers above, so pageCount ends as 4 for "us"
         * and 5 otherwise, never 0.
         */
        init {
            val REGION : String? = MyApplication.region
            pageCount = if(REGION == "us" ) 4 else 5
        }

        fun getAboutIndex(): Int {
            return aboutIndex
        }

        fun getListIndex(): Int {
            return listIndex
        }

        fun getProfileIndex(): Int {
            return profileIndex
        }

        fun getChatIndex(): Int {
            return chatIndex
        }

        fun getQuestionMatchIndex(): Int{
            return questionMatchIndex
        }

        fun getPageCount(): Int {
            return pageCount
        }
    }

    /**
     * Each tab's position under the name callers use: the voice match (chat), offline match,
     * question match, chatroom list and about pages, and how many there are.
     */
    object TabId {
        val chat get() = profileIndex
        val offline get() = chatIndex
        val question get() = questionMatchIndex
        val chatroomList get() = listIndex
        val about get() = aboutIndex
        val size get() = pageCount
    }


    /**
     * Positions are tested in this order, and listIndex is never compared. Any unmatched position,
     * including the list position, therefore yields a ChatroomFragment; for example, non-us
     * position 3 fails all four tests and reaches the else.
     */
    override fun getItem(position: Int): Fragment {
        return if (position == profileIndex) {
            MatchFragment.ProfileFragmentFactory()
        } else if (position == chatIndex) {
            OfflineMatchFragment.create()
        } else if (position == aboutIndex) {
            AboutFragment.newInstance()
        } else if (position == questionMatchIndex) {
            QuestionMatchFragment.newInstance()
        } else {
            ChatroomFragment.create()
        }
    }

    /**
     * In single-pane mode only position 0 exists, which is the OfflineMatchFragment for "us" and
     * the MatchFragment page elsewhere.
     */
    override fun getCount(): Int {
        return if (singlePane) 1 else pageCount
    }

    val aboutFragment: AboutFragment?
        get() {
            // The tag follows FragmentPagerAdapter's "android:switcher:<viewId>:<itemId>" naming,
            // so the lookup only matches if the pager's id is R.id.uiViewPager. It returns null if
            // the page is not created yet or has a different type.
            return fragmentManager!!.findFragmentByTag("android:switcher:" + R.id.uiViewPager + ":" + getItemId(aboutIndex)) as? AboutFragment
        }

    val matchFragment: MatchFragment?
        get() {
            return fragmentManager!!.findFragmentByTag("android:switcher:" + R.id.uiViewPager + ":" + getItemId(profileIndex)) as? MatchFragment
        }

    val offlineFragment: OfflineMatchFragment?
        get() {
            return fragmentManager!!.findFragmentByTag("android:switcher:" + R.id.uiViewPager + ":" + getItemId(chatIndex)) as? OfflineMatchFragment
        }

    val questionFragment: QuestionMatchFragment?
        get() {
            return fragmentManager!!.findFragmentByTag("android:switcher:" + R.id.uiViewPager + ":" + getItemId(questionMatchIndex)) as? QuestionMatchFragment
        }
}
