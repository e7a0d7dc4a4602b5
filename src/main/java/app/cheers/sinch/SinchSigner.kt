package app.cheers.sinch

import android.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs a user registration for the voice service: the user id, application key and time, with an
 * HMAC-SHA256 of them under the application secret.
 */
object SinchSigner {
    fun sign(appKey: String, appSecret: String, userId: String?): String {
        val payload = "$userId:$appKey:${System.currentTimeMillis() / 1000}"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(appSecret.toByteArray(), "HmacSHA256")) }
        val signature = Base64.encodeToString(mac.doFinal(payload.toByteArray()), Base64.NO_WRAP)
        return "$payload:$signature"
    }
}
