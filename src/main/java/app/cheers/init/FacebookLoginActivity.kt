/*
 * Login screen where the user signs in with Google or Facebook, and either account is turned into
 * a Firebase credential. onCreate builds the Google client, Firebase auth and the Facebook
 * callback manager, so it must run before any sign-in path, and those paths dereference auth with
 * !!. Google sign-in comes back through onActivityResult under its own request code, while every
 * other result is handed to the Facebook callback manager, which calls the callback registered in
 * onCreate. A successful Firebase sign-in writes login flags to default preferences, then
 * onLoginComplete records the device, may grant the daily point and restarts the app.
 */
package app.cheers.init

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import app.cheers.BaseActivity
import app.cheers.AnalyticsLogger
import app.cheers.R
import app.cheers.data.DatabaseRefs
import app.cheers.data.PointEvent
import app.cheers.data.RewardManager
import app.cheers.data.UserSession
import app.cheers.defaultPreferences
import app.cheers.showCancelOkDialog
import app.cheers.showToast

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

class FacebookLoginActivity : BaseActivity() {
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Lets onActivityResult tell the Google sign-in result apart from results meant for Facebook.
     */
    private val googleSignInRequestCode = 502
    private var auth: FirebaseAuth? = null
    private var callbackManager: CallbackManager? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The outer catch only logs, so an exception while handling any result does not crash the
        // screen.
        try {
            if (requestCode == googleSignInRequestCode) { // google sign in
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)

                try {
                    // getResult throws ApiException when sign-in failed; a null account is
                    // ignored, leaving the progress bar visible.
                    val account = task.getResult(ApiException::class.java)
                    if (account != null) {
                        firebaseAuthWithGoogle(account)
                    }
                } catch (e: ApiException) {
                    Log.w("ananan", "Google sign in failed "+getString(R.string.default_web_client_id), e)
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    this.showToast("Google failed: ${e.statusCode}")
                    // Only for this status code is a dialog offered that opens the store page for
                    // Google Play services; the cancel action does nothing.
                    if (e.statusCode == 12500) {
                        val url = "https://play.google.com/store/apps/details?id=com.google.android.gms"
                        showCancelOkDialog(this, getString(R.string.go_update_gms_text),
                            {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                startActivity(intent)
                            },
                            {}
                        )
                    }
                }
            } else { // fb sign in
                Log.w("ananan", "dog")
                // Every request code other than the Google one ends up here.
                callbackManager?.onActivityResult(requestCode, resultCode, data)
            }
        } catch (e: Exception) {
            Log.w("ananan", "cat", e)
        }
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // Authenticate with Firebase, signing the user in
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)

        // A failed sign-in hides the progress bar and shows a toast; a successful one saves the
        // Google login state, which leads to onLoginComplete and a restart.
        auth!!.signInWithCredential(credential)
            .addOnCompleteListener(this) { task: Task<AuthResult> ->
                if (!task.isSuccessful) {
                    Log.w("Gg login", "failed", task.exception)
                    Toast.makeText(this@FacebookLoginActivity, "Authentication failed.",
                        Toast.LENGTH_SHORT).show()
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                } else { // ok
                    saveGoogleLoginState()
                    AnalyticsLogger.logEvent(this.ctx, "onboarding login google sign in")
                }
            }
    }

    /**
     * setContentView has to come first, because everything below looks up views in that layout.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facebook_login)
        AnalyticsLogger.logEvent(this.ctx, "onboarding login activity")
        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        // FIREBASE code
        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance()
        findViewById<LinearLayout>(R.id.uiGoogleButton).setOnClickListener{
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            startGoogleSignIn()
        }
        // fb callback manager
        callbackManager = CallbackManager.Factory.create()

        // fb
        findViewById<LoginButton>(R.id.uiFacebookLoginButton).setReadPermissions("email", "public_profile")

        // Callback registration
        val activity = this
        // On success the button is disabled to block a second attempt while the Firebase exchange
        // runs. Cancel only logs, and error only shows a toast.
        findViewById<LoginButton>(R.id.uiFacebookLoginButton).registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                Log.d("fb login", "facebook:onSuccess:$result")
                signInWithFacebookToken(result.accessToken)
                findViewById<LoginButton>(R.id.uiFacebookLoginButton).isEnabled = false
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }

            override fun onCancel() {
                Log.d("fb login", "facebook:onCancel:")
            }

            override fun onError(error: FacebookException) {
                Log.d("fb login", "facebook:onError:$error")
                activity.showToast("Fb failed: $error")
            }
        })

        val mAuthListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            if (user != null) { // User is signed in
                Log.d("fb login", "onAuthStateChanged:signed_in:" + user.uid)
            } else { // User is signed out
                Log.d("fb login", "onAuthStateChanged:signed_out")
            }
        }
    }

    fun startGoogleSignIn() {
        startActivityForResult(googleSignInClient?.signInIntent, googleSignInRequestCode)
    }

    /**
     * fbLogin and needGoFacebookLogin are written with commit, which returns after the write,
     * while shouldShowOnboarding uses apply, which writes in the background.
     */
    fun saveFacebookLoginState() {
        this.defaultPreferences(this.ctx).edit().putBoolean("fbLogin", true).commit()
        this.defaultPreferences(this.ctx).edit().putBoolean("shouldShowOnboarding", false).apply()

        this.defaultPreferences(this.ctx).edit().putBoolean("needGoFacebookLogin", false).commit()
        onLoginComplete()
    }

    /**
     * Same sequence as the Facebook path, except that it sets googleLogin.
     */
    fun saveGoogleLoginState() {
        this.defaultPreferences(this.ctx).edit().putBoolean("googleLogin", true).commit()
        this.defaultPreferences(this.ctx).edit().putBoolean("shouldShowOnboarding", false).apply()

        this.defaultPreferences(this.ctx).edit().putBoolean("needGoFacebookLogin", false).commit()
        onLoginComplete()
    }

    /**
     * Stores the device ANDROID_ID as uuid in the user's private profile and, if a user is signed
     * in, marks that user's uid true under the device-login entry keyed by the same id.
     */
    fun onLoginComplete() {
        DatabaseRefs.getUserPrivateProfile().child("uuid").setValue(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))

        // keep it as phone data
        if (UserSession.getCurrentUser() != null) {
            DatabaseRefs.getDeviceLoginUser(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)).child(UserSession.getCurrentUser()!!.uid).setValue(true)
        }

        android.util.Log.v("LOGIN", RewardManager.getPointValue(PointEvent.EVERYDAY).toString())

        // The daily point is granted at most once per appConfig.days value. With a stored -1 and
        // days 120, 120 is saved and EVERYDAY is recorded; a later login while days is still 120
        // fails 120 > 120 and is skipped. A null days skips the grant.
        if (DatabaseRefs.appConfig?.days != null && DatabaseRefs.appConfig?.days!! > defaultPreferences(ctx).getInt("lastTimeOfEverydayPoint", -1)) {
            defaultPreferences(ctx).edit().putInt("lastTimeOfEverydayPoint", DatabaseRefs.appConfig?.days!!).apply()
            RewardManager.recordPointEvent(PointEvent.EVERYDAY)
            println("EVERYDAY FROM LOGIN")
        }

        // Runs on every call, whether or not a point was granted.
        this.restartApp()
    }

    companion object {
        //fb
        private fun onFacebookSignInFailure(activity: FacebookLoginActivity, e: java.lang.Exception) {
            activity.showToast("FbSignFail $e")
        }
    }

    // FACEBOOK functions
    private fun signInWithFacebookToken(token: AccessToken) {
        Log.d("fb login", "handleFacebookAccessToken:$token")
        val credential = FacebookAuthProvider.getCredential(token.token)
        val activity = this
        // The complete listener is tied to this activity's lifecycle, but the failure listener is
        // not. A failed sign-in triggers both of them, so it shows the "Authentication failed."
        // toast and the FbSignFail toast.
        auth!!.signInWithCredential(credential)
            .addOnCompleteListener(this, OnCompleteListener { task: Task<AuthResult> ->
                if (!task.isSuccessful) {
                    Log.w("fb login", "failed", task.exception)
                    Toast.makeText(activity, "Authentication failed.",
                        Toast.LENGTH_SHORT).show()
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                } else { // ok
                    AnalyticsLogger.logEvent(activity.ctx, "onboarding login facebook sign in")
                    activity.saveFacebookLoginState()
                }
            })
            .addOnFailureListener { e: java.lang.Exception -> onFacebookSignInFailure(activity, e) }
    }
}
