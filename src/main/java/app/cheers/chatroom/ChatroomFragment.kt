/*
 * Shows the chatroom entries under DatabaseRefs.getUserChatroom() as a paged RecyclerView with
 * native ads mixed in, fed from the Firebase realtime database. A child listener on the single
 * newest room keeps the top of the list live and opens paging, and scrolling to the end pulls
 * older rooms through loadMoreChatrooms and loadListener. Both paths parse snapshots the same way,
 * push each room into chatroomAdapter, and share boldMap, which drives the MainActivity tab badge,
 * plus cursorTime and loading, which order the paging. onViewCreated wraps chatroomAdapter in an
 * ad adapter with a ten-minute refresh timer, and onDestroy releases both.
 */
package app.cheers.chatroom

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.cheers.AnalyticsLogger
import app.cheers.DividerDecoration
import app.cheers.R
import app.cheers.WrapContentLinearLayoutManager
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.data.model.ChatroomModel
import app.cheers.main.MainActivity
import app.cheers.main.MainPagerAdapter
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.mopub.nativeads.FacebookAdRenderer
import com.mopub.nativeads.GooglePlayServicesAdRenderer
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.mopub.nativeads.MoPubStaticNativeAdRenderer
import com.mopub.nativeads.RequestParameters
import com.mopub.nativeads.ViewBinder
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class ChatroomFragment : Fragment() {

    private lateinit var rootView: View
    /**
     * Wraps chatroomAdapter and is the adapter set on the RecyclerView, so ad rows are interleaved
     * with chatroom rows and item positions count both.
     */
    var adAdapter: MoPubRecyclerAdapter? = null
        private set
    /**
     * Handle of the ad refresh timer, kept so onDestroy and a later onViewCreated can stop it.
     */
    private var subscription: Subscription? = null
    /**
     * Captured on first access and not updated afterwards, so the first read must happen while the
     * fragment is attached or it stays null.
     */
    val appContext: Context? by lazy { context }
    /**
     * Built on first use with appContext!!, so that first use must also come while attached; it
     * shares boldMap by reference with this fragment.
     */
    val chatroomAdapter: ChatroomListAdapter by lazy { ChatroomListAdapter(appContext!!, boldMap) }
    /**
     * Keys are cids of rooms that are bold and not deleted; the tab badge is shown while any key
     * is present and hidden once a removal leaves it empty.
     */
    val boldMap = HashMap<String, Boolean>()
    /**
     * Keyed by chatroom id; onDestroyView detaches each listener from
     * DatabaseRefs.getChatroomData(key).
     */
    private val childListeners = HashMap<String, ValueEventListener>()
    /**
     * Keyed by user id; onDestroyView detaches each listener from
     * DatabaseRefs.getUserPublicProfile(key).
     */
    private val otherListeners = HashMap<String, ValueEventListener>()
    /**
     * Page size for older rooms; loadListener compares loadedCount with it to decide whether
     * paging may continue.
     */
    val pageSize = 60
    /**
     * Starts true so scrolling cannot page before the first room arrives; set true by the scroll
     * listener before each request and cleared by a full page or the first onChildAdded.
     */
    var loading = true
    /**
     * Smallest lastMessageTime seen so far, the upper bound for the next page; Double.MAX_VALUE
     * means nothing has been seen yet.
     */
    var cursorTime = Double.MAX_VALUE
    /**
     * Rooms counted in the current page, reset at the start of each request.
     */
    var loadedCount = 0
    /**
     * Lets only the first onChildAdded open paging.
     */
    var firstLoad = true

    companion object Factory {
        fun create(): ChatroomFragment {
            return ChatroomFragment()
        }
    }

    /**
     * Requests one page of rooms older than cursorTime, read once and handled by loadListener.
     * Example: if the oldest room seen has time 1000, endAt(999.0) with limitToLast(60) returns up
     * to the 60 newest rooms at or below 999, so the page holds only rooms strictly older than any
     * shown. Callers set loading to true first.
     */
    fun loadMoreChatrooms() {
        Log.v("ananan", "loadMoreChatroom")
        loadedCount = 0
        val query = DatabaseRefs.getUserChatroom()
                .orderByChild("lastMessageTime")
                .endAt(cursorTime - 1.0)
                .limitToLast(pageSize)
        query.addListenerForSingleValueEvent(loadListener)
    }

    /**
     * Applies one page of results to the adapter and bold state, and moves cursorTime down to the
     * oldest time in the page.
     */
    private val loadListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // A child whose whole value is the Boolean false is skipped; any other value, such as
            // a map of fields, counts as visible.
            dataSnapshot.children?.forEach {
                val visible = it?.value as? Boolean ?: true
                if (visible != false) {
                    val chatroom = ChatroomModel(it?.key!!)
                    chatroom.lastMessage = it?.child("lastMessage")?.value as? String ?: ""
                    // A missing time, or one not delivered as a Long, reads as Long.MIN_VALUE and
                    // the entry is dropped below before it affects the badge, cursor or list.
                    chatroom.lastMessageTime = it?.child("lastMessageTime")?.value as? Long ?: Long.MIN_VALUE
                    chatroom.isMute = it?.child("mute")?.value as? Boolean ?: false
                    chatroom.displayName = it?.child("displayName")?.value as? String ?: ""
                    chatroom.friendGender = it?.child("gender")?.value as? String ?: "male"
                    chatroom.isBold = it?.child("bold")?.value as? Boolean ?: false
                    chatroom.deletedAt = it?.child("deletedAt")?.value as? Long ?: Long.MIN_VALUE
                    if(chatroom.lastMessageTime == Long.MIN_VALUE){
                        return@forEach
                    }
                    // Badge state is updated before the Christmas flag and adapter update, so a
                    // room counts toward the badge as soon as it parses.
                    if (chatroom.isBold && chatroom.deletedAt == Long.MIN_VALUE) {
                        boldMap.put(chatroom.cid, true)
                        (activity as? MainActivity)?.setTabBadgeVisibility(MainPagerAdapter.TabId.chatroomList, View.VISIBLE)
                    } else {
                        boldMap.remove(chatroom.cid)
                        if (boldMap.size == 0) {
                            (activity as? MainActivity)?.setTabBadgeVisibility(MainPagerAdapter.TabId.chatroomList, View.GONE)
                        }
                    }
                    val type = it?.child("type")?.value
                    if (type.toString() == "2017Christmas") {
                        chatroom.isChristmas = true
                    }
                    if (chatroom.lastMessageTime != Long.MIN_VALUE) {
                        if (chatroom.lastMessageTime < cursorTime) {
                            cursorTime = chatroom.lastMessageTime.toDouble()
                        }
                        // Only rooms that reach this point count toward the page, so skipped
                        // entries can make a page fall short of pageSize.
                        loadedCount++
                    }
                    chatroomAdapter.updateChatroom(chatroom)
                    // A full page means more chatrooms may follow
                    if (loadedCount == pageSize) {
                        // A short page leaves loading true, so the scroll listener makes no
                        // further requests after the oldest rooms have arrived.
                        loading = false
                    }

                }
            }
        }

        override fun onCancelled(p0: DatabaseError) {

        }

    }

    /**
     * Attached to a query limited to the newest room, so it sees the most recent room, its later
     * changes, and each room that becomes newest.
     */
    private val childListener = object : ChildEventListener {

        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
        }

        // Same parsing and badge handling as onChildAdded, but it only updates the adapter and
        // leaves the paging state unchanged.
        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val visible = dataSnapshot.value as? Boolean ?: true
            if (visible != false) {
                val chatroom = ChatroomModel(dataSnapshot.key!!)
                chatroom.lastMessage = dataSnapshot.child("lastMessage")?.value as? String ?: ""
                chatroom.lastMessageTime = dataSnapshot.child("lastMessageTime")?.value as? Long ?: Long.MIN_VALUE
                chatroom.isMute = dataSnapshot.child("mute")?.value as? Boolean ?: false
                chatroom.displayName = dataSnapshot.child("displayName")?.value as? String ?: ""
                chatroom.friendGender = dataSnapshot.child("gender")?.value as? String ?: "male"
                chatroom.isBold = dataSnapshot.child("bold")?.value as? Boolean ?: false
                chatroom.deletedAt = dataSnapshot.child("deletedAt")?.value as? Long ?: Long.MIN_VALUE
                if(chatroom.lastMessageTime == Long.MIN_VALUE){
                    return
                }
                if (chatroom.isBold && chatroom.deletedAt == Long.MIN_VALUE) {
                    boldMap.put(chatroom.cid, true)
                    (activity as? MainActivity)?.setTabBadgeVisibility(MainPagerAdapter.TabId.chatroomList, View.VISIBLE)
                } else {
                    boldMap.remove(chatroom.cid)
                    if (boldMap.size == 0) {
                        (activity as? MainActivity)?.setTabBadgeVisibility(MainPagerAdapter.TabId.chatroomList, View.GONE)
                    }
                }
                val type = dataSnapshot.child("type")?.value
                if (type.toString() == "2017Christmas") {
                    chatroom.isChristmas = true
                }
                chatroomAdapter.updateChatroom(chatroom)
            }
        }

        // Any added child hides the empty-list hint, even one that is then skipped as invisible or
        // lacking a time.
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            view?.findViewById<LinearLayout>(R.id.uiChatroomHint)?.visibility = View.INVISIBLE

            val visible = dataSnapshot.value as? Boolean ?: true
            if (visible != false) {
                val chatroom = ChatroomModel(dataSnapshot.key!!)
                chatroom.lastMessage = dataSnapshot.child("lastMessage")?.value as? String ?: ""
                chatroom.lastMessageTime = dataSnapshot.child("lastMessageTime")?.value as? Long ?: Long.MIN_VALUE
                chatroom.isMute = dataSnapshot.child("mute")?.value as? Boolean ?: false
                chatroom.displayName = dataSnapshot.child("displayName")?.value as? String ?: ""
                chatroom.friendGender = dataSnapshot.child("gender")?.value as? String ?: "male"
                chatroom.isBold = dataSnapshot.child("bold")?.value as? Boolean ?: false
                chatroom.deletedAt = dataSnapshot.child("deletedAt")?.value as? Long ?: Long.MIN_VALUE
                if(chatroom.lastMessageTime == Long.MIN_VALUE){
                    return
                }
                if (chatroom.isBold && chatroom.deletedAt == Long.MIN_VALUE) {
                    boldMap.put(chatroom.cid, true)
                    (activity as? MainActivity)?.setTabBadgeVisibility(MainPagerAdapter.TabId.chatroomList, View.VISIBLE)
                } else {
                    boldMap.remove(chatroom.cid)
                    if (boldMap.size == 0) {
                        (activity as? MainActivity)?.setTabBadgeVisibility(MainPagerAdapter.TabId.chatroomList, View.GONE)
                    }
                }
                val type = dataSnapshot.child("type")?.value
                if (type.toString() == "2017Christmas") {
                    chatroom.isChristmas = true
                }
                // The first room to arrive opens paging for the scroll listener.
                if (firstLoad) {
                    firstLoad = false
                    loading = false
                }
                // Keeps cursorTime at the oldest time seen; a newer room arriving later leaves it
                // unchanged.
                if (chatroom.lastMessageTime < cursorTime) {
                    cursorTime = chatroom.lastMessageTime.toDouble()
                }
                chatroomAdapter.updateChatroom(chatroom)
                // If the adapter still reports no rooms after the update, a page is requested
                // right away instead of waiting for a scroll.
                if (chatroomAdapter.chatrooms.size == 0) {
                    loadMoreChatrooms()
                }
            }
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
        }

        override fun onCancelled(databaseError: DatabaseError) {
        }
    }

    /**
     * Only inflates the layout; views are found and wired in onViewCreated once this view is
     * attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_chatroom, container, false)

        return rootView
    }

    /**
     * The timer and ad adapter live until the fragment itself is destroyed, not just its view.
     */
    override fun onDestroy() {
        subscription?.unsubscribe()
        adAdapter?.destroy()
        super.onDestroy()
    }

    /**
     * Detaches every database listener this fragment tracks; any exception is swallowed so
     * super.onDestroyView always runs.
     */
    override fun onDestroyView() {
        try {
            DatabaseRefs.getUserChatroom().removeEventListener(childListener)
            for (childListener in childListeners) {
                DatabaseRefs.getChatroomData(childListener.key).removeEventListener(childListener.value)
            }

            for (otherListener in otherListeners) {
                DatabaseRefs.getUserPublicProfile(otherListener.key).removeEventListener(otherListener.value)
            }
        } catch (e: Exception) {
        }

        super.onDestroyView()
    }

    /**
     * Starts the live listener first; if attaching it throws, the app restarts and no ads or list
     * wiring are set up. Then it builds the ad adapter around chatroomAdapter, loads ads, attaches
     * the adapter, divider and scroll listener to uiChatrooms, and starts the refresh timer.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            DatabaseRefs.getUserChatroom().orderByChild("lastMessageTime").limitToLast(1).addChildEventListener(childListener)
        }catch(e:Exception){
            (activity as MainActivity).restartApp()
            return
        }
        val viewBinder = ViewBinder.Builder(R.layout.item_native)
                .titleId(R.id.native_ad_title)
                .iconImageId(R.id.native_ad_icon_image)
                .callToActionId(R.id.my_call_to_action)
                .mainImageId(R.id.native_ad_main_image)
                .textId(R.id.native_ad_text)
                .privacyInformationIconImageId(R.id.native_ad_privacy_image_view)
                .build()

        // Same layout as viewBinder, with the main image slot used as the media view and the
        // privacy slot as the sponsored name.
        val facebookViewBinder = FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.item_native)
                .titleId(R.id.native_ad_title)
                .adIconViewId(R.id.native_ad_icon_image)
                .callToActionId(R.id.my_call_to_action)
                .mediaViewId(R.id.native_ad_main_image)
                .textId(R.id.native_ad_text)
                .sponsoredNameId(R.id.native_ad_privacy_image_view)
                .build()

        val moPubStaticNativeAdRenderer = MoPubStaticNativeAdRenderer(viewBinder)
        // Ad slots in the list are placed by positions fetched from the server rather than fixed
        // here.
        val positioning = MoPubNativeAdPositioning.serverPositioning()
        // A view made again replaces the previous view's ad adapter and timer, so both are released.
        adAdapter?.destroy()
        subscription?.unsubscribe()
        // Wraps the lazy chatroomAdapter, so this is normally where the adapter is first built and
        // appContext captured.
        adAdapter = MoPubRecyclerAdapter(activity!!, chatroomAdapter, positioning)
        val facebookAdRenderer = FacebookAdRenderer(facebookViewBinder)
        adAdapter?.registerAdRenderer(facebookAdRenderer)

        val adViewBinder = ViewBinder.Builder(R.layout.item_native)
                .titleId(R.id.native_ad_title)
                .iconImageId(R.id.native_ad_icon_image)
                .callToActionId(R.id.my_call_to_action)
                .mainImageId(R.id.native_ad_main_image)
                .textId(R.id.native_ad_text)
                .build()
        val adMobNativeAdRenderer = GooglePlayServicesAdRenderer(adViewBinder, null)
        adAdapter?.registerAdRenderer(adMobNativeAdRenderer)

        adAdapter?.registerAdRenderer(moPubStaticNativeAdRenderer)
        // Ad targeting keywords from the user's gender and age
        var keywords = ""
        val myProfile = UserSession.profile

        if (myProfile?.gender != null) {
            if (myProfile.gender == "female")
                keywords += "m_gender:f"
            else
                keywords += "m_gender:m"
        } else
            keywords += "m_gender:m"

        // Example: a female profile aged 25 gives "m_gender:f,m_age:25"; with no profile only
        // "m_gender:m" is sent.
        if (myProfile != null) keywords += ",m_age:${myProfile.age}"

        val requestParameters = RequestParameters.Builder().keywords(keywords).build()

        adAdapter?.loadAds("YOUR_MOPUB_AD_UNIT_ID", requestParameters)

        val wrapContentLinearLayoutManager = WrapContentLinearLayoutManager(appContext)
        // The same manager instance goes to the scroll listener, so its positions and counts match
        // what is on screen, ads included.
        this.view?.findViewById<RecyclerView>(R.id.uiChatrooms)?.layoutManager = wrapContentLinearLayoutManager
        this.view?.findViewById<RecyclerView>(R.id.uiChatrooms)?.adapter = adAdapter
        this.view?.findViewById<RecyclerView>(R.id.uiChatrooms)?.addItemDecoration(DividerDecoration(appContext))
        this.view?.findViewById<RecyclerView>(R.id.uiChatrooms)?.addOnScrollListener(ChatroomScrollListener(wrapContentLinearLayoutManager, this))

        // Refresh ads every 10 minutes
        subscription = Observable.interval(10, TimeUnit.MINUTES)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ refreshAdsOnTick(it) }, { onLoadError(it) })

        this.view?.findViewById<Button>(R.id.uiStarted)?.setOnClickListener { onStartedClicked(it) }
    }

    /**
     * Rebuilds the keywords the same way as onViewCreated, so a profile change takes effect on the
     * next tick; the tick value is not used.
     */
    private fun refreshAdsOnTick(l: Long?) {
        var keywords = ""
        val myProfile = UserSession.profile

        if (myProfile?.gender != null) {
            if (myProfile.gender == "female")
                keywords += "m_gender:f"
            else
                keywords += "m_gender:m"
        } else
            keywords += "m_gender:m"

        if (myProfile != null) keywords += ",m_age:${myProfile.age}"

        val requestParameters = RequestParameters.Builder().keywords(keywords).build()
        adAdapter?.refreshAds("YOUR_MOPUB_AD_UNIT_ID", requestParameters)
    }

    /**
     * Errors from the timer are received and ignored, which ends the refresh timer.
     */
    private fun onLoadError(e: Throwable) {
    }

    /**
     * Needs the fragment attached, since context!! throws otherwise.
     */
    private fun onStartedClicked(view: View) {
        AnalyticsLogger.logEvent(context!!, "click chatroom list started")
        (activity as MainActivity).showOnboardingTab()
    }

    /**
     * Triggers paging when the last visible position reaches the final item. Example: with 61
     * items, including ad rows, a last visible position of 60 gives 61 >= 61 and requests a page
     * if none is in progress.
     */
    class ChatroomScrollListener(private val manager: WrapContentLinearLayoutManager, private val chatroom: ChatroomFragment) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Holds the last visible position, not the first, despite the variable name.
            val firstVisibleItem = manager.findLastVisibleItemPosition()
            val totalItems = manager.itemCount
            // Load the next page when the end of the list is reached
            if (firstVisibleItem + 1 >= totalItems) {
                // Setting loading before the request stops repeated scroll events from starting a
                // second request for the same page.
                if (!chatroom.loading) {
                    chatroom.loading = true
                    chatroom.loadMoreChatrooms()
                }
            }
        }
    }

}
