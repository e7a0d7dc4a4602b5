/*
 * A voice screen that, when created, binds itself as the connection to SinchVoiceService, creating
 * the service if it is not running.
 */
package app.cheers.sinch

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.cheers.VoiceBaseActivity

class SinchVoiceActivity : VoiceBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, SinchVoiceService::class.java)
        bindService(intent, this@SinchVoiceActivity, Context.BIND_AUTO_CREATE)
    }

}
