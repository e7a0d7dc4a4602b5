// Stand-in for Firebase Auth, a sign-in service that is not rebuilt here: a credential from the
// Facebook or Google SDK signs in at once, as a user whose uid comes from that credential.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.MessageDigest

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        internal set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = FirebaseUser(this, credential.uid())
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String) {
    val providers = mutableListOf<String>()

    /** Links another provider to this user; a credential that signs in as another user collides. */
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> {
        val other = credential.uid()
        if (other != uid && other in linked) return Tasks.forException(FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE", "already linked to another account"))
        linked += other
        providers += credential.provider
        return Tasks.forResult(AuthResult(this))
    }

    private companion object {
        val linked = mutableSetOf<String>()
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(val provider: String, private val token: String?) {
    internal fun uid(): String = MessageDigest.getInstance("SHA-1").digest("$provider:$token".toByteArray())
        .joinToString("") { "%02x".format(it) }.take(28)
}

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential("facebook.com", accessToken)
}

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com", idToken ?: accessToken)
}

class FirebaseAuthUserCollisionException(val errorCode: String, message: String) : Exception(message)
