package app.cheers

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.TextView
import app.cheers.chatroom.MatchChatroomActivity
import app.cheers.sinch.SinchVoiceActivity

/**
 * Asks whether the user is ready for the match the queue found. Accept opens the call screen (a
 * voice match) or the match chat (a chatroom match) with the match's extras; decline leaves the
 * queue.
 */
class CheckIsReadyToCallDialogActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_ready)
        setFinishOnTouchOutside(false)
        intent.getStringExtra("nickname")?.let { findViewById<TextView>(R.id.uiNickname).text = it }
        findViewById<TextView>(R.id.uiOk).setOnClickListener { accept() }
        findViewById<TextView>(R.id.uiCancel).setOnClickListener { decline() }
    }

    private fun accept() {
        val screen = if (intent.getStringExtra("type") == "chatroom") MatchChatroomActivity::class.java else SinchVoiceActivity::class.java
        startActivity(Intent(this, screen).putExtras(intent).putExtra("fromActivity", "main"))
        finish()
    }

    private fun decline() {
        bindService(Intent(this, QueueService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                (binder as QueueService.LocalBinder).service.dequeue()
                unbindService(this)
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }, BIND_AUTO_CREATE)
        finish()
    }
}
