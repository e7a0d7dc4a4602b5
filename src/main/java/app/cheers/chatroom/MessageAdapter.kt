/*
 * Drives a chat room's RecyclerView: it holds the message list plus an optional trailing "typing"
 * row and renders each message as sent or received. Messages enter through addMessage or
 * insertMessage, which change the list and notify the view. getItemViewType then picks a row kind
 * by comparing the sender with the current user, onCreateViewHolder builds the matching holder,
 * and onBindViewHolder decides whether that row opens a new day. The holders share the adapter's
 * state: typing, lastReadTime, compact, friendGender and both formatters. Received images can be
 * blurred until tapped, and a clear received image offers saving through DownloadManager once
 * storage permission is granted.
 */
package app.cheers.chatroom

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.data.UserSession
import app.cheers.data.model.MessageModel
import app.cheers.dayOfMonth
import app.cheers.inflateLayout
import app.cheers.showCancelOkDialog
import app.cheers.showToast
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import jp.wasabeef.picasso.transformations.BlurTransformation
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import kotlinx.android.synthetic.main.item_received_msg.view.uiChatLinkHint
import kotlinx.android.synthetic.main.item_received_msg.view.uiMessagePhoto
import kotlinx.android.synthetic.main.item_received_msg.view.uiOverlayLinearLayout
import kotlinx.android.synthetic.main.item_send_msg.view.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * When compact is true, every message row hides its date header and its time label.
 */
class MessageAdapter(val context: Context, val friendGender: String, val compact: Boolean = false) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When true, the row count grows by one and the extra row sits at index messages.size. Setting
     * this field does not notify the RecyclerView on its own.
     */
    var typing: Boolean = false
    /**
     * Compared directly with createdAt, so it uses the same units. Any sent message created
     * strictly before this value shows the read marker.
     */
    var lastReadTime: Long = 0
    /**
     * Adapter position i maps to messages[i], except for the typing row at messages.size.
     */
    val messages: ArrayList<MessageModel> = ArrayList()
    /**
     * Month/day pattern in the default locale, used for the per-day header.
     */
    val dateFormat: SimpleDateFormat = SimpleDateFormat("MM/dd")
    /**
     * 12-hour time with AM/PM in US locale; bind lowercases it, giving for example "09:05 pm".
     */
    val timeFormat: SimpleDateFormat = SimpleDateFormat("hh:mm a", Locale.US)

    companion object {
        // Compared against MessageModel.type. Only IMAGE_TYPE triggers image loading; any other
        // value is shown as text only.
        private const val TEXT_TYPE = 1
        private const val IMAGE_TYPE = 2

        fun getImageType(): Int = IMAGE_TYPE

        fun getTextType(): Int = TEXT_TYPE

    }

    /**
     * Appends the message and notifies its new last index. If the typing row is visible, the new
     * message takes the typing row's old index and the typing row shifts down by one.
     */
    fun addMessage(message: MessageModel){
        synchronized(this, {
            messages.add(message)
            notifyItemInserted(messages.size - 1)
        })
    }

    /**
     * Position must be within 0..messages.size, or add throws. Row 0 is marked changed before the
     * insert so that the old first message rebinds after it moves down. That rebind recomputes its
     * date header, which may no longer be needed once a message precedes it.
     */
    fun insertMessage(message: MessageModel, position: Int) {
        synchronized(this, {
            notifyItemChanged(0)
            messages.add(position, message)
            notifyItemInserted(position)
        })
    }

    /**
     * Enqueues a background download to the public Pictures directory, on Wi-Fi or mobile data but
     * not while roaming. The request id returned by enqueue is discarded, so completion is never
     * tracked here.
     */
    fun downloadImage(url: String) {
        val myDir = File(Environment.getExternalStorageDirectory().absolutePath + "/Cheers")

        if (!myDir.exists()) {
            myDir.mkdirs()
        }

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setTitle("")
                .setDescription("")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "/cheers_${url.hashCode()}.jpeg")

        downloadManager.enqueue(request)

        // The toast appears as soon as the request is queued, not when the download finishes.
        context.showToast(context.getString(R.string.toast_copied))
    }

    /**
     * For example, 5 messages with typing set gives 6 rows.
     */
    override fun getItemCount(): Int = messages.size + if (typing) { 1 } else { 0 }


    /**
     * View types are MessageType ordinals, and onCreateViewHolder reads them back the same way, so
     * the two methods must stay in step.
     */
    override fun getItemViewType(position: Int): Int {
        return if (typing && position == messages.size) {
            MessageType.TYPE_TYPING.ordinal

        } else if (UserSession.getCurrentUser()?.uid == messages[position].from) {
            MessageType.TYPE_OUTER.ordinal
        } else {
            MessageType.TYPE_INNER.ordinal
        }
    }

    // The date is shown only on the first message of a day
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The date header shows at position 0 or whenever dayOfMonth differs from the previous
        // message. For example, a previous message on day 3 followed by one on day 4 gives true.
        // Only the day number is compared, so two adjacent messages on the same day number in
        // different months share a header. A null createdAt throws here.
        if (holder is ReceivedViewHolder) {
            if (position == 0 || (position != 0 && dayOfMonth(messages[position - 1].createdAt!!) != dayOfMonth(messages[position].createdAt!!))) {
                holder.bind(messages[position], true)
            } else {
                holder.bind(messages[position], false)
            }

        } else if (holder is SentViewHolder) {
            if (position == 0 || dayOfMonth(messages[position - 1].createdAt!!) != dayOfMonth(messages[position].createdAt!!)) {
                holder.bind(messages[position], true)
            } else {
                holder.bind(messages[position], false)
            }

        } else if (holder is TypingViewHolder) {
            holder.bind()
        }
    }

    /**
     * An unknown view type falls back to a received row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == MessageType.TYPE_OUTER.ordinal) {
            SentViewHolder(parent)

        } else if (viewType == MessageType.TYPE_INNER.ordinal) {
            ReceivedViewHolder(parent)

        } else if (viewType == MessageType.TYPE_TYPING.ordinal) {
            TypingViewHolder(parent)

        } else {
            ReceivedViewHolder(parent)
        }
    }


    /**
     * Renders the current user's messages. Holders are recycled, so bind first resets the image,
     * read marker and text before applying the new item.
     */
    inner class SentViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateLayout(R.layout.item_send_msg, false)) {

        fun bind(item: MessageModel, showDate: Boolean) {
            // Cancelling the pending load stops an image requested for an earlier item from
            // landing in this recycled view.
            Picasso.get().cancelRequest(itemView.uiMessageImage)
            itemView.uiMessageImage.visibility = View.GONE
            itemView.uiRead.visibility = View.GONE

            itemView.uiMessage.visibility = View.VISIBLE
            itemView.uiMessage.text = item.message

            // The long-press copies the text to the clipboard, labelled with the app name, and
            // returns true to consume the event.
            itemView.uiMessage.setOnLongClickListener {
                val clipboard = itemView.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(itemView.context.getString(R.string.app_name), itemView.uiMessage.text)
                clipboard.setPrimaryClip(clip)

                itemView.context.showToast(itemView.context.getString(R.string.toast_copied))
                true
            }

            if (item.createdAt != null) {
                if (lastReadTime > item.createdAt!!){
                    itemView.uiRead.visibility = View.VISIBLE
                }
            }

            // The header also depends on compact, so compact rows never show a date even when the
            // row opens a new day.
            if (showDate && !compact) {
                itemView.uiMessageDateTime.visibility = View.VISIBLE
                itemView.uiMessageDateTime.text = dateFormat.format(item.createdAt?.let { Date(it) })
            } else {
                itemView.uiMessageDateTime.visibility = View.GONE
            }

            if (compact) {
                itemView.uiMessageTime.visibility = View.GONE
            }

            itemView.uiMessageTime.text = timeFormat.format(item.createdAt?.let { Date(it) }).toLowerCase()

            // Loads the image with 48px rounded corners. The image replaces the text only in
            // onSuccess, so if loading fails the message text stays visible.
            if (item.type == getImageType() && item.imageUri != null) {
                val creator: RequestCreator = Picasso.get().load(item.imageUri)
                creator.transform(RoundedCornersTransformation(48, 0))
                creator.into(itemView.uiMessageImage, object : Callback {
                    override fun onSuccess() {
                        itemView.uiMessageImage.visibility = View.VISIBLE
                        itemView.uiMessage.visibility = View.GONE
                    }

                    override fun onError(e: Exception?) {}
                })
            }
        }
    }

    /**
     * Renders the friend's messages: gender avatar, optional blur overlay on images, save-on-tap
     * for clear images, and a region-specific hint line.
     */
    inner class ReceivedViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(parent.inflateLayout(R.layout.item_received_msg, false)) {

        /**
         * Returns true so the long-press is consumed and no click follows.
         */
        private fun copyMessage(adapter: MessageAdapter, view: TextView, v: View): Boolean {
            val clipboard = adapter.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(adapter.context.getString(R.string.app_name), view.text)
            clipboard.setPrimaryClip(clip)

            adapter.context.showToast(adapter.context.getString(R.string.toast_copied))
            return true
        }

        /**
         * Clears the blur flag on the model itself, then rebinds every row. This row then takes
         * the unblurred path in bind and reloads the image.
         */
        private fun revealImage(item: MessageModel, adapter: MessageAdapter, view: View) {
            item.needBlur = false
            adapter.notifyDataSetChanged()
        }

        /**
         * Used as the click listener on a blurred image so that a save-dialog listener left from
         * an earlier binding of this recycled view is replaced.
         */
        private fun doNothing(view: View) = Unit

        /**
         * After the user confirms, on API 23 and above a missing write permission is requested
         * with request code 14 and the download is skipped. The user must tap the image again
         * after granting. The adapter context must be an Activity, or the cast throws.
         */
        private fun showSaveDialog(adapter: MessageAdapter, item: MessageModel, view: View) {
            showCancelOkDialog(adapter.context, adapter.context.getString(R.string.dialog_save_photo), {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(adapter.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(adapter.context as Activity,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                14)
                        return@showCancelOkDialog
                    }
                }
                adapter.downloadImage(item.imageUri.toString())
            })
        }

        fun bind(item: MessageModel, showDate: Boolean) {
            val adapter = this@MessageAdapter

            // Cancel any pending load, then hide the image and overlay, so that leftovers from the
            // previous item never show.
            Picasso.get().cancelRequest(itemView.uiMessageImage)
            itemView.uiMessageImage.visibility = View.GONE
            itemView.uiOverlayLinearLayout.visibility = View.GONE

            itemView.uiMessage.visibility = View.VISIBLE
            itemView.uiMessage.text = item.message
            itemView.uiMessage.setOnLongClickListener { copyMessage(adapter, itemView.uiMessage, it) }

            if (showDate && !compact) {
                itemView.uiMessageDateTime.visibility = View.VISIBLE
                itemView.uiMessageDateTime.text = adapter.dateFormat.format(item.createdAt?.let { Date(it) })
            } else {
                itemView.uiMessageDateTime.visibility = View.GONE
            }

            if (compact) {
                itemView.uiMessageTime.visibility = View.GONE
            }
            itemView.uiMessageTime.text = adapter.timeFormat.format(item.createdAt?.let { Date(it) }).toLowerCase()

            // Only the exact string "male" selects the male avatar; any other value, including
            // empty, shows the female one.
            if (adapter.friendGender == "male") {
                itemView.uiMessagePhoto.setImageDrawable(adapter.context.resources.getDrawable(R.drawable.ic_male))

            } else {
                itemView.uiMessagePhoto.setImageDrawable(adapter.context.resources.getDrawable(R.drawable.ic_female))
            }

            // There are two image paths. A clear image uses 48px corners and opens the save dialog
            // on tap. A blurred image uses a blur with radius 25 and sampling 4, then 22px
            // corners, and is covered by an overlay that reveals it on tap.
            if (item.type == getImageType() && item.imageUri != null) {
                if (!item.needBlur) {
                    val creator: RequestCreator = Picasso.get().load(item.imageUri)
                    creator.transform(RoundedCornersTransformation(48, 0))
                    creator.into(itemView.uiMessageImage, object : Callback {
                        override fun onSuccess() {
                            itemView.uiMessageImage.visibility = View.VISIBLE
                            itemView.uiMessageImage.setOnClickListener {
                                showSaveDialog(adapter, item, it)
                            }
                            itemView.uiMessage.visibility = View.GONE
                        }

                        override fun onError(e: Exception?) {

                        }
                    })
                } else {
                    // If building the request throws synchronously, the catch still shows the
                    // overlay and reveal handler so the user can unblur. Asynchronous load
                    // failures reach the empty onError, which leaves the image hidden and the text
                    // visible.
                    try {
                        val creator: RequestCreator = Picasso.get().load(item.imageUri)
                        creator.transform(BlurTransformation(context, 25, 4))
                        creator.transform(RoundedCornersTransformation(22, 0))
                        creator.into(itemView.uiMessageImage, object : Callback {
                            override fun onSuccess() {
                                itemView.uiOverlayLinearLayout.visibility = View.VISIBLE
                                itemView.uiMessageImage.visibility = View.VISIBLE
                                itemView.uiMessageImage.setOnClickListener {
                                    doNothing(it)
                                }
                                itemView.uiMessage.visibility = View.GONE
                                itemView.uiOverlayLinearLayout.setOnClickListener {
                                    revealImage(item, adapter, it)
                                }
                            }

                            override fun onError(e: Exception?) {}
                        })
                    } catch (e: Exception) {
                        itemView.uiOverlayLinearLayout.visibility = View.VISIBLE
                        itemView.uiMessageImage.visibility = View.VISIBLE
                        itemView.uiMessage.visibility = View.GONE
                        itemView.uiOverlayLinearLayout.setOnClickListener {
                            revealImage(item, adapter, it)
                        }
                    }
                }
            }

            // In region "tw", a message matching any nickname takes priority over the link check.
            // For example, "Hello Bob" becomes "HelloBob", which contains "bob".
            if (MyApplication.region == "tw") {
                // Check whether the message, without spaces and ignoring case, contains any listed keyword
                var needDiscountHint = false
                MyApplication.recentNicknames?.forEach { nickName ->
                    item.message?.replace(" ", "")?.let {
                        if (it.toLowerCase().contains(nickName.toLowerCase())) {
                            needDiscountHint = true
                        }
                    }
                }
                if (needDiscountHint) {
                    itemView.uiChatLinkHint.visibility = View.VISIBLE
                    itemView.uiChatLinkHint.text = context.getString(R.string.discount_hint)
                } else if (Linkify.addLinks(itemView.uiMessage, Linkify.WEB_URLS)){
                    itemView.uiChatLinkHint.visibility = View.VISIBLE
                    itemView.uiChatLinkHint.text = context.getString(R.string.possible_link_hint)
                } else {
                    itemView.uiChatLinkHint.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The typing row's avatar follows the same rule as received rows: exactly "male" gives the
     * male icon, and anything else gives the female one.
     */
    inner class TypingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateLayout(R.layout.item_typing, false)) {

        fun bind() {
            if (friendGender == "male") {
                itemView.uiMessagePhoto.setImageDrawable(context.resources.getDrawable(R.drawable.ic_male))

            } else {
                itemView.uiMessagePhoto.setImageDrawable(context.resources.getDrawable(R.drawable.ic_female))
            }
        }
    }
}
