/*
 * Lets the signed-in user view and edit their profile. onCreate loads the stored public profile
 * once into the form, and a reactive stream enables the done button only while the required fields
 * are valid. saveProfile then writes the form to the database, rebuilds UserSession.profile and
 * moves on according to the isOnboarding extra. Changing the photo runs from launchPhotoPicker or
 * onRequestPermissionsResult to a chooser, then to onActivityResult, which looks for a face on a
 * background thread, starts the cropper and uploads the cropped result. When no login flag is
 * stored, the Facebook button links its credential to the current Firebase user. The spinner
 * listeners and the profile load fill location, constellation, relation and pornographic, which
 * saveProfile reads.
 */
package app.cheers.profile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Paint
import android.media.FaceDetector
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.cheers.BaseActivity
import app.cheers.AnalyticsLogger
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.defaultPreferences
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.model.Profile
import app.cheers.rotateBitmap
import app.cheers.getExifRotation
import app.cheers.init.FacebookLoginActivity
import app.cheers.main.MainActivity
import app.cheers.toCompressedStream
import app.cheers.showCustomOkDialog
import app.cheers.showToast
import app.cheers.utils.AutoResizeTextView

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.jakewharton.rxbinding.widget.checkedChanges
import com.jakewharton.rxbinding.widget.textChanges
import com.mikepenz.iconics.view.IconicsImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.BehaviorSubject

import java.io.File
import java.util.concurrent.TimeUnit

class ProfileActivity : BaseActivity() {

    /**
     * Assigned only in the onCreate branch that sets up the Facebook button, and stays null
     * otherwise, so handleFacebookAccessToken runs only after that branch.
     */
    var firebaseAuth: FirebaseAuth? = null
        private set

    /**
     * Created in the same onCreate branch. onActivityResult forwards every result that is neither
     * a crop nor a picker result to it, and the safe call does nothing while it is null.
     */
    private var facebookCallbackManager: CallbackManager? = null

    /**
     * Copied from the loaded profile when it is present and written back unchanged by saveProfile,
     * so a save keeps the stored value instead of resetting it to 0.
     */
    var pornographic: Long = 0

    /**
     * These hold the chosen spinner entries, and an empty string means the placeholder at position
     * 0 was chosen. saveProfile writes them exactly as they are.
     */
    var location = ""
    var constellation = ""
    var relation = ""

    /**
     * Request code for the gallery/camera chooser. It is matched in onActivityResult, and both
     * launchPhotoPicker and onRequestPermissionsResult pass it.
     */
    val requestCode = 8369
    /**
     * One fixed file in the public DCIM folder is passed to the camera as EXTRA_OUTPUT. The camera
     * branch of onActivityResult reads the photo back from the same Uri, and each capture
     * overwrites it.
     */
    val photoUri = Uri.fromFile(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "cheers.png"))

    /**
     * Holds the required inputs from one combineLatest emission. The values cannot change
     * afterwards, so each check reads the form as it was at that moment.
     */
    class ProfileFormState(private val nickname: CharSequence, private val genderId: Int, private val age: CharSequence, private val safeModeId: Int, private val locationSelected: Boolean) {

        fun isNicknameFilled() = !nickname.isBlank()

        fun isGenderChecked() = genderId != -1

        // Parses the age text as an Int and calls it invalid when it is below the min_age integer
        // resource or above 60. Blank text is not invalid, so an empty field shows no error. For
        // example, "70" gives 70 > 60, so it is invalid, while "" gives false.
        fun isAgeInvalid() = (!age.isBlank() &&
                age.toString().toInt() < MyApplication.getContext().resources.getInteger(R.integer.min_age)
                )|| (!age.isBlank() && age.toString().toInt() > 60)

        // A blank age fails here even though isAgeInvalid returns false for it, so the form needs
        // an age that is both present and in range.
        fun isAgeValid() = !age.isBlank() && !isAgeInvalid()

        // In the "us" region onCreate hides the safe-mode group, so no choice is needed there. In
        // any other region, -1 (no radio checked) fails.
        fun isSafeModeValid() = MyApplication.region == "us" || safeModeId != -1

        // All five conditions must hold. This result drives both the enabled state and the label
        // of the done button.
        fun isFormValid() = isNicknameFilled() && isGenderChecked() && isAgeValid() && locationSelected && isSafeModeValid()
    }

    /**
     * Turns the Facebook token into a Firebase credential and links it to the signed-in user. On
     * success it stores fbLogin and swaps the button for the done text. If the credential already
     * belongs to another account, a dialog's OK action signs in with that credential and then
     * calls onFacebookLoginDone. Other errors leave the screen as it was.
     */
    private fun handleFacebookAccessToken(token: AccessToken) {
        Log.d("fb login", "handleFacebookAccessToken:$token")

        val credential = FacebookAuthProvider.getCredential(token.token)

        firebaseAuth?.currentUser?.linkWithCredential(credential)!!.addOnCompleteListener(this
        ) { task ->
            if (task.isSuccessful) {
                // apply writes in the background. Here the user stays on this screen, unlike the
                // sign-in path below.
                defaultPreferences(ctx).edit().putBoolean("fbLogin", true).apply()

                findViewById<LoginButton>(R.id.uiFacebookLogin).visibility = View.GONE
                findViewById<TextView>(R.id.uiLoginDoneText).visibility = View.VISIBLE
            } else {
                if (task.exception is FirebaseAuthUserCollisionException) {
                    val errorCode = (task.exception as FirebaseAuthUserCollisionException)
                            .errorCode

                    // Only this collision code starts the fallback, which switches the app to the
                    // Firebase user that already owns this Facebook account.
                    if (errorCode == "ERROR_CREDENTIAL_ALREADY_IN_USE") {
                        showCustomOkDialog(this, ctx.getString(R.string.dialog_already_link_facebook),
                                {

                                    // Signing in replaces the current Firebase user instead of
                                    // linking to it.
                                    firebaseAuth?.signInWithCredential(credential)!!
                                            .addOnCompleteListener(this
                                            ) { task2 ->
                                                if (task2.isSuccessful) {
                                                    onFacebookLoginDone()
                                                } else {
                                                    // If sign in fails, display a message to the user.
                                                    Log.w("fb login", "signInWithCredential", task2.exception)
                                                    Toast.makeText(this, "Authentication failed.",
                                                            Toast.LENGTH_SHORT).show()

                                                }
                                            }
                                }
                        )
                    }
                }

            }
        }

    }

    /**
     * Runs after signing in as another user. commit writes the flag synchronously before
     * restartApp, so the restarted app finds fbLogin already stored.
     */
    fun onFacebookLoginDone() {
        defaultPreferences(ctx).edit().putBoolean("fbLogin", true).commit()
        findViewById<LoginButton>(R.id.uiFacebookLogin).visibility = View.GONE
        findViewById<TextView>(R.id.uiLoginDoneText).visibility = View.VISIBLE

        restartApp()
    }

    /**
     * Picks one of three routes by request code: a crop result is uploaded, a picker result is
     * checked for a face and then cropped, and anything else goes to the Facebook callback
     * manager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {


            // Shown for every crop result code. On success, each branch below hides it after the
            // upload succeeds or fails; on any other outcome, it is hidden at once.
            findViewById<ProgressBar>(R.id.uiProgressBar).visibility = View.VISIBLE
            val result = CropImage.getActivityResult(data)
            when (resultCode) {
                Activity.RESULT_OK -> {

                    // toCompressedStream turns the cropped Uri into a stream. A null stream is
                    // handled the same way as a failed upload.
                    val uri = result.uri!!
                    val bos = uri.toCompressedStream(ctx)

                    if (bos != null) {
                        // The same storage reference is fetched twice. The upload uses one, and
                        // filePath is then asked for the download URL.
                        val filePath = DatabaseRefs.getProfilePhotoRef()

                        DatabaseRefs.getProfilePhotoRef().putStream(bos)
                                .addOnSuccessListener { task
                                    ->
                                    filePath.downloadUrl.addOnSuccessListener { url ->
                                        DatabaseRefs.getUserPublicProfile().child("profilePhoto").setValue(url.toString())
                                        UserSession.profile?.profilePhoto = url.toString()
                                    }
                                    // The spinner hides once the upload succeeds, without waiting
                                    // for the download-URL lookup.
                                    findViewById<ProgressBar>(R.id.uiProgressBar).visibility = View.GONE
                                }
                                .addOnFailureListener {
                                    findViewById<ProgressBar>(R.id.uiProgressBar).visibility = View.GONE
                                    ctx.showToast(getString(R.string.send_failed))
                                }
                    } else {
                        findViewById<ProgressBar>(R.id.uiProgressBar).visibility = View.GONE
                        ctx.showToast(getString(R.string.send_failed))
                    }
                    // Shows the local cropped file right away with 48px rounded corners, whether
                    // or not the upload succeeds. Both callbacks are empty.
                    Picasso.get().load(uri).transform(RoundedCornersTransformation(48, 0)).into(findViewById<ImageView>(R.id.uiPhoto), object : Callback {
                        override fun onSuccess() {
                        }

                        override fun onError(e: Exception?) {
                        }
                    })

                }
                // When the cropper reports an error, the user gets the send_failed toast and the
                // spinner hides.
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                    result.error
                    ctx.showToast(getString(R.string.send_failed))
                    findViewById<ProgressBar>(R.id.uiProgressBar).visibility = View.GONE
                }
                else -> {
                    // A cancelled crop, or any other result code, only hides the spinner.
                    findViewById<ProgressBar>(R.id.uiProgressBar).visibility = View.GONE
                }
            }

        } else if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            // This branch handles a successful return from the chooser started with
            // this.requestCode.
            findViewById<ProgressBar>(R.id.uiProgressBar).visibility = View.VISIBLE

            // Decoding, rotating and face detection run on a new thread. Dialogs and the spinner
            // change are posted back with runOnUiThread.
            Thread {

                // A non-null data Uri means the user picked an image from the gallery. A camera
                // capture written to EXTRA_OUTPUT leaves it null, and the image is then at
                // photoUri.
                if (data != null && data.data != null) {
                    // it's from photo album
                    val bitmap = MediaStore.Images.Media.getBitmap(ctx!!.getContentResolver(), data.data).copy(Bitmap.Config.RGB_565, true)
                    // The bitmap above is copied to RGB_565, the format android.media.FaceDetector
                    // accepts. It is then turned by its EXIF rotation so that faces are upright
                    // before detection.
                    var tempDegree = getExifRotation(ctx!!, data.data)!!
                    val degreeBitmap = rotateBitmap(bitmap, tempDegree.toFloat())
                    // The detector is sized to the rotated bitmap and limited to one face. Only
                    // whether the count is above zero matters.
                    val faceDetector = FaceDetector(degreeBitmap.width, degreeBitmap.height, 1)
                    val numberOfFaceDetected = faceDetector.findFaces(degreeBitmap, arrayOfNulls(1))

                    // Cropping starts only when a face is found. The cropper asks for a 400x400
                    // rectangle, and its result comes back to onActivityResult under
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    if (numberOfFaceDetected > 0) {
                        CropImage.activity(data.data)
                                .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                                .setCropShape(CropImageView.CropShape.RECTANGLE)
                                .setRequestedSize(400, 400)
                                .setAutoZoomEnabled(true)
                                .setCropMenuCropButtonTitle("Done")
                                .start(ctx)
                    } else {
                        // With no face found, the dialog_photo_text dialog is shown and nothing is
                        // cropped or uploaded.
                        ctx?.runOnUiThread {
                            showCustomOkDialog(ctx!!, ctx!!.getString(R.string.dialog_photo_text), {})
                        }
                    }
                } else {
                    // it's from camera
                    val bitmap = MediaStore.Images.Media.getBitmap(ctx!!.getContentResolver(), photoUri).copy(Bitmap.Config.RGB_565, true)
                    // The camera image goes through the same pipeline, read from photoUri instead
                    // of the returned data.
                    var tempDegree = getExifRotation(ctx!!, photoUri)!!
                    val degreeBitmap = rotateBitmap(bitmap, tempDegree.toFloat())
                    val faceDetector = FaceDetector(degreeBitmap.width, degreeBitmap.height, 1)
                    val numberOfFaceDetected = faceDetector.findFaces(degreeBitmap, arrayOfNulls(1))

                    if (numberOfFaceDetected > 0) {
                        CropImage.activity(photoUri)
                                .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                                .setCropShape(CropImageView.CropShape.RECTANGLE)
                                .setRequestedSize(400, 400)
                                .setAutoZoomEnabled(true)
                                .setCropMenuCropButtonTitle("Done")
                                .start(ctx)
                    } else {
                        ctx?.runOnUiThread {
                            showCustomOkDialog(ctx!!, ctx!!.getString(R.string.dialog_photo_text), {})
                        }
                    }

                }

                // Hides the spinner once detection ends, whatever the outcome. If cropping
                // started, the crop branch shows it again when the result arrives.
                ctx?.runOnUiThread {
                    findViewById<ProgressBar>(R.id.uiProgressBar).visibility = View.GONE
                }

            }.start()


        } else {
            // Passes the result on so that the LoginButton callback registered in onCreate
            // receives the Facebook login outcome.
            facebookCallbackManager?.onActivityResult(requestCode, resultCode, data)

        }
    }

    /**
     * Sets up the form in this order: region layout, field limits, validation stream, a one-time
     * profile load, photo and question handlers, the three spinners, the done button and the login
     * section. locationSelected is created before the location listener that feeds it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The "us" region uses its own layout variant. Every other region uses activity_register.
        if (MyApplication.region == "us") {
            setContentView(R.layout.activity_register_us)
        } else {
            setContentView(R.layout.activity_register)
        }

        // Each free-text field wraps its text instead of scrolling sideways and shows at most 5
        // lines.
        findViewById<EditText>(R.id.uiIntroduction).setHorizontallyScrolling(false)
        findViewById<EditText>(R.id.uiIntroduction).maxLines = 5

        findViewById<EditText>(R.id.uiPersonality).setHorizontallyScrolling(false)
        findViewById<EditText>(R.id.uiPersonality).maxLines = 5

        findViewById<EditText>(R.id.uiLooks).setHorizontallyScrolling(false)
        findViewById<EditText>(R.id.uiLooks).maxLines = 5

        findViewById<EditText>(R.id.uiHobbies).setHorizontallyScrolling(false)
        findViewById<EditText>(R.id.uiHobbies).maxLines = 5

        findViewById<EditText>(R.id.uiJob).setHorizontallyScrolling(false)
        findViewById<EditText>(R.id.uiJob).maxLines = 5

        findViewById<EditText>(R.id.uiDream).setHorizontallyScrolling(false)
        findViewById<EditText>(R.id.uiDream).maxLines = 5

        findViewById<EditText>(R.id.uiQuestion1).setHorizontallyScrolling(false)
        findViewById<EditText>(R.id.uiQuestion1).maxLines = 5

        findViewById<EditText>(R.id.uiQuestion2).setHorizontallyScrolling(false)
        findViewById<EditText>(R.id.uiQuestion2).maxLines = 5

        // Hiding safe mode for "us" matches isSafeModeValid, which skips that check there. The
        // "tw" region hides the photo view instead.
        if (MyApplication.region == "us") {

            findViewById<LinearLayout>(R.id.uiSafeModeRl).visibility = View.GONE

        } else if(MyApplication.region == "tw") {

            findViewById<ImageView>(R.id.uiPhoto).visibility = View.GONE
        }

        findViewById<IconicsImageView>(R.id.uiSafeModeHint).setOnClickListener {
            showCustomOkDialog(ctx, ctx!!.getString(R.string.safe_hint), {})
        }

        AnalyticsLogger.logEvent(ctx, "profile activity")

        // The flag is written to false only when it is still at its default of true.
        if (defaultPreferences(ctx).getBoolean("onBoardingToProfileActivity", true)) {
            defaultPreferences(ctx).edit().putBoolean("onBoardingToProfileActivity", false).apply()
        }

        val activity = this

        // RxBinding emits the current value on subscribe, and the BehaviorSubject starts at false.
        // So combineLatest emits at once, and the done button starts disabled until a location
        // counts as selected.
        val nicknameChanged = findViewById<EditText>(R.id.uiNickname).textChanges()
        val genderCheckedChanged = findViewById<RadioGroup>(R.id.uiGender).checkedChanges()
        val ageChanged = findViewById<EditText>(R.id.uiAge).textChanges()
        val safeModeChanged = findViewById<RadioGroup>(R.id.uiSafeMode).checkedChanges()
        val locationSelected = BehaviorSubject.create(false)

        // Update the done button on every change; show the age error once typing settles
        Observable.combineLatest(nicknameChanged, genderCheckedChanged, ageChanged, safeModeChanged, locationSelected) { nickname, genderId, age, safeModeId, hasLocation ->
            ProfileFormState(nickname, genderId, age, safeModeId, hasLocation)
        }
                .doOnNext { form ->
                    findViewById<AutoResizeTextView>(R.id.uiDone).isEnabled = form.isFormValid()

                    // A valid form reveals the introduction section and relabels the button to
                    // save. An invalid one shows the open_constellation label.
                    if (form.isFormValid()) {
                        findViewById<LinearLayout>(R.id.uiIntroductionRl).visibility = View.VISIBLE
                        findViewById<AutoResizeTextView>(R.id.uiDone).text = ctx.getString(R.string.save)
                    } else {
                        findViewById<AutoResizeTextView>(R.id.uiDone).text = ctx.getString(R.string.open_constellation)
                    }

                    findViewById<AutoResizeTextView>(R.id.uiDone).refresh()
                }
                .debounce(1, TimeUnit.SECONDS)
                .filter { it.isAgeInvalid() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // After doOnNext, debounce passes on only the form state that stays unchanged
                    // for one second, and filter keeps only invalid ages. The error is set on the
                    // main thread. For example, typing "7" and then "70" within a second drops the
                    // "7" state and flags "70" because it is above 60.
                    findViewById<EditText>(R.id.uiAge).error = ctx.getString(R.string.invalid_age)
                }, { ignoreError(it) })

        // Outside onboarding the introduction section shows at once. During onboarding the app bar
        // hides and only a valid form reveals the section.
        if (!intent.getBooleanExtra("isOnboarding", false)) {
            findViewById<LinearLayout>(R.id.uiIntroductionRl).visibility = View.VISIBLE
        } else {
            findViewById<AppBarLayout>(R.id.appBarLayout).visibility = View.GONE
        }

        val locations = ctx.resources.getStringArray(R.array.locations)
        val constellations = ctx.resources.getStringArray(R.array.constellations)
        val relations = ctx.resources.getStringArray(R.array.relations)
        // Reads the public profile once and stores it in UserSession.profile, which saveProfile
        // later relies on. Setting field text and spinner selections here triggers the validation
        // stream and the spinner listeners, so location, constellation and relation fill in too.
        DatabaseRefs.getUserPublicProfile().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val user = dataSnapshot.getValue(Profile::class.java)

                UserSession.profile = (user)

                // A stored gender of "male" or "female" disables every gender radio button,
                // locking the choice. A null or other stored value leaves them enabled.
                val isMM = UserSession.profile?.gender == "male" || UserSession.profile?.gender == "female"

                for (i in (0..findViewById<RadioGroup>(R.id.uiGender).childCount - 1)) {
                    findViewById<RadioGroup>(R.id.uiGender).getChildAt(i).isEnabled = !isMM
                }

                findViewById<EditText>(R.id.uiNickname).setText(UserSession.profile?.nickname)

                if (UserSession.profile?.gender == "male") {
                    findViewById<RadioGroup>(R.id.uiGender).check(R.id.uiMale)
                } else if (UserSession.profile?.gender == "female") {
                    findViewById<RadioGroup>(R.id.uiGender).check(R.id.uiFemale)
                }

                if (UserSession.profile?.safeMode == true) {
                    findViewById<RadioGroup>(R.id.uiSafeMode).check(R.id.uiSafeModeYes)
                } else if (UserSession.profile?.safeMode == false) {
                    findViewById<RadioGroup>(R.id.uiSafeMode).check(R.id.uiSafeModeNo)
                }

                findViewById<EditText>(R.id.uiAge).setText(UserSession.profile?.age?.toString())

                // Loads the remote photo only when the stored URL is not blank.
                if (UserSession.profile?.profilePhoto != null && !UserSession.profile?.profilePhoto!!.isBlank()) {
                    Picasso.get().load(UserSession.profile?.profilePhoto).transform(RoundedCornersTransformation(48, 0)).into(findViewById<ImageView>(R.id.uiPhoto))
                }

                if (UserSession.profile?.introduction != null) {
                    findViewById<EditText>(R.id.uiIntroduction)?.setText(UserSession.profile?.introduction)
                }

                // Stored values are matched to the resource arrays by exact string equality. With
                // no match, the spinner stays where it was and its listener decides the field
                // value.
                if (UserSession.profile?.location != null) {
                    for ((index, value) in locations.withIndex()) {
                        if (value == UserSession.profile?.location) {
                            findViewById<Spinner>(R.id.uiLocation).setSelection(index)
                            break
                        }
                    }

                }

                if (UserSession.profile?.constellation != null) {
                    for ((index, value) in constellations.withIndex()) {
                        if (value == UserSession.profile?.constellation) {
                            findViewById<Spinner>(R.id.uiConstellations).setSelection(index)
                            break
                        }
                    }

                }

                if (UserSession.profile?.relation != null) {
                    for ((index, value) in relations.withIndex()) {
                        if (value == UserSession.profile?.relation) {
                            findViewById<Spinner>(R.id.uiRelations).setSelection(index)
                            break
                        }
                    }
                }

                // Only a non-null stored value replaces the default of 0, and saveProfile sends it
                // back unchanged.
                if (UserSession.profile?.pornographic != null) {
                    pornographic = UserSession.profile?.pornographic!!
                }

                findViewById<EditText>(R.id.uiPersonality)?.setText(UserSession.profile?.personality)
                findViewById<EditText>(R.id.uiLooks)?.setText(UserSession.profile?.looks)
                findViewById<EditText>(R.id.uiHobbies)?.setText(UserSession.profile?.hobbies)
                findViewById<EditText>(R.id.uiDream)?.setText(UserSession.profile?.dream)
                findViewById<EditText>(R.id.uiJob)?.setText(UserSession.profile?.job)

                findViewById<EditText>(R.id.uiQuestion1)?.setText(UserSession.profile?.question1)
                findViewById<EditText>(R.id.uiQuestion2)?.setText(UserSession.profile?.question2)
            }

            // A cancelled read leaves the form empty and UserSession.profile unchanged.
            override fun onCancelled(databaseError: DatabaseError) {

            }

        })


        // Tapping the photo goes through the storage-permission check in launchPhotoPicker.
        findViewById<ImageView>(R.id.uiPhoto).setOnClickListener {
            launchPhotoPicker(activity, it)
        }

        // OR-ing the underline flag keeps the paint flags the view already has.
        findViewById<TextView>(R.id.uiQuestion1Suggestion).paintFlags = findViewById<TextView>(R.id.uiQuestion1Suggestion).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.uiQuestion1Suggestion).setOnClickListener {
            showQuestion1Options(activity, it)
        }

        findViewById<TextView>(R.id.uiQuestion2Suggestion).paintFlags = findViewById<TextView>(R.id.uiQuestion2Suggestion).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.uiQuestion2Suggestion).setOnClickListener {
            showQuestion2Options(activity, it)
        }

        // The adapter is built from the same locations array the listener indexes, so a spinner
        // position is also an array index.
        val adapter = ArrayAdapter(this, R.layout.profile_region_spinner_layout, locations)
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        findViewById<Spinner>(R.id.uiLocation).adapter = adapter

        findViewById<Spinner>(R.id.uiLocation).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 means no location only in the "tw" region. Elsewhere every position
                // counts as a choice: in "us", position 0 sets location to locations[0] and pushes
                // true.
                if (position == 0 && MyApplication.region == "tw") {
                    findViewById<Spinner>(R.id.uiLocation).setBackgroundResource(R.drawable.bg_menu_notify)
                    locationSelected.onNext(false)
                    location = ""
                } else {
                    findViewById<Spinner>(R.id.uiLocation).setBackgroundResource(R.drawable.bg_menu_active)
                    locationSelected.onNext(true)
                    location = locations[position]
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }


        val constellationAdapter = ArrayAdapter(this, R.layout.profile_region_spinner_layout, constellations)
        constellationAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        findViewById<Spinner>(R.id.uiConstellations).adapter = constellationAdapter

        findViewById<Spinner>(R.id.uiConstellations).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // Constellation is optional. Position 0 clears the value and changes the
                // background, but does not affect form validity.
                if (position == 0) {
                    findViewById<Spinner>(R.id.uiConstellations).setBackgroundResource(R.drawable.bg_menu_notify)

                    constellation = ""
                } else {
                    findViewById<Spinner>(R.id.uiConstellations).setBackgroundResource(R.drawable.bg_menu_active)

                    constellation = constellations[position]
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        val relationAdapter = ArrayAdapter(this, R.layout.profile_region_spinner_layout, relations)
        relationAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        findViewById<Spinner>(R.id.uiRelations).adapter = relationAdapter

        findViewById<Spinner>(R.id.uiRelations).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Relation works the same way: position 0 gives an empty string that saveProfile
                // writes as is.
                if (position == 0) {
                    findViewById<Spinner>(R.id.uiRelations).setBackgroundResource(R.drawable.bg_menu_notify)

                    relation = ""

                } else {
                    findViewById<Spinner>(R.id.uiRelations).setBackgroundResource(R.drawable.bg_menu_active)

                    relation = relations[position]
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Clicks reach saveProfile only while the validation stream keeps the button enabled.
        findViewById<AutoResizeTextView>(R.id.uiDone).setOnClickListener {
            saveProfile(activity, it)
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = ""
        findViewById<TextView>(R.id.uiToolbarTitle).text = ctx.getString(R.string.profile)

        // The login section has three cases. During onboarding both views hide. If a Google or
        // Facebook login is already stored, the done text shows. Otherwise the Facebook button is
        // wired up.
        if (intent.getBooleanExtra("isOnboarding", false)) {
            findViewById<LoginButton>(R.id.uiFacebookLogin).visibility = View.GONE
            findViewById<TextView>(R.id.uiLoginDoneText).visibility = View.GONE
        } else if (defaultPreferences(ctx).getBoolean("fbLogin", false) || defaultPreferences(ctx).getBoolean("googleLogin", false)) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            // Google is checked first, so when both flags are set, the Google tips text is shown.
            if (defaultPreferences(ctx).getBoolean("googleLogin", false)) {
                findViewById<LoginButton>(R.id.uiFacebookLogin).visibility = View.GONE
                findViewById<TextView>(R.id.uiLoginDoneText).visibility = View.VISIBLE
                findViewById<TextView>(R.id.uiLoginDoneText).text = ctx!!.getString(R.string.google_login_binding_tips)
            } else if (defaultPreferences(ctx).getBoolean("fbLogin", false)) {
                findViewById<LoginButton>(R.id.uiFacebookLogin).visibility = View.GONE
                findViewById<TextView>(R.id.uiLoginDoneText).visibility = View.VISIBLE
            }

        } else {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            // Only this branch creates the auth instance and callback manager that
            // handleFacebookAccessToken and onActivityResult use.
            firebaseAuth = FirebaseAuth.getInstance()
            facebookCallbackManager = CallbackManager.Factory.create()


            // The login asks only for the email and public_profile read permissions.
            findViewById<LoginButton>(R.id.uiFacebookLogin).setReadPermissions("email", "public_profile")
            findViewById<LoginButton>(R.id.uiFacebookLogin).registerCallback(facebookCallbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    Log.d("fb login", "facebook:onSuccess:$result")
                    handleFacebookAccessToken(result.accessToken)
                }

                override fun onCancel() {
                    Log.d("fb login", "facebook:onCancel:")
                }

                override fun onError(error: FacebookException) {
                    Log.d("fb login", "facebook:onError:$error")
                }
            })
        }

    }

    /**
     * Code 15 matches the request sent by launchPhotoPicker. Once permission is granted, the same
     * chooser opens. An interrupted request delivers an empty array, so indexing it throws, and
     * the catch ends the call without a chooser.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 15) {
            try {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val photoPickerIntent = Intent(Intent.ACTION_PICK)
                    photoPickerIntent.type = "image/*"

                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)


                    val chooserIntent = Intent.createChooser(photoPickerIntent, ctx!!.getString(R.string.select_profile_photo))
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intent))

                    startActivityForResult(chooserIntent, this.requestCode)
                }
            } catch (e: Exception) {
            }
        }


    }
}

/**
 * Error handler for the age-error subscription. It discards the throwable so the stream's error
 * does not propagate.
 */
private fun ignoreError(it: Throwable) {}

/**
 * Reads every value from the activity's views and fields, writes the device id and profile to the
 * database without waiting for the writes, replaces UserSession.profile, and then navigates.
 * Parsing the age with toInt assumes the button was enabled, which requires a valid age.
 */
private fun saveProfile(activity: ProfileActivity, view: View) {

    // The flag is written to false only while it still has its default of true.
    if (activity.defaultPreferences(activity.ctx).getBoolean("firstTimeProfile", true)) {
        activity.defaultPreferences(activity.ctx).edit().putBoolean("firstTimeProfile", false).apply()
    }

    // Stores the device's ANDROID_ID under uuid in the private profile.
    DatabaseRefs.getUserPrivateProfile().child("uuid").setValue(Settings.Secure.getString(activity.contentResolver,
            Settings.Secure.ANDROID_ID))

    // Marks the current uid as having logged in on this device. The step is skipped when no user
    // is signed in.
    if (UserSession.getCurrentUser() != null) {
        DatabaseRefs.getDeviceLoginUser(Settings.Secure.getString(activity.contentResolver,
                Settings.Secure.ANDROID_ID)).child(UserSession.getCurrentUser()!!.uid).setValue(true)
    }

    // updateChildren replaces only the listed keys, so other keys in the public profile stay as
    // they are. Gender becomes "male", "female" or "none", and safeMode is true only when Yes is
    // checked. lastOnlineTime is filled in by the server. loginApiVersion is at least 2: a stored
    // 5 stays 5, while null (read as 0) or 1 becomes 2.
    DatabaseRefs.getUserPublicProfile().updateChildren(mapOf<String, Any?>(
            Pair("nickname", activity.findViewById<EditText>(R.id.uiNickname).text.toString()),
            Pair("gender", when (activity.findViewById<RadioGroup>(R.id.uiGender).checkedRadioButtonId) {
                R.id.uiMale -> "male"
                R.id.uiFemale -> "female"
                else -> "none"
            }),
            Pair("safeMode", activity.findViewById<RadioGroup>(R.id.uiSafeMode).checkedRadioButtonId == R.id.uiSafeModeYes),
            Pair("age", activity.findViewById<EditText>(R.id.uiAge).text.toString().toInt()),
            Pair("isOnline", true),
            Pair("version", 1359),
            Pair("platform", "Android"),
            Pair("introduction", activity.findViewById<EditText>(R.id.uiIntroduction)?.text.toString()),
            Pair("location", activity.location),
            Pair("constellation", activity.constellation),
            Pair("personality", activity.findViewById<EditText>(R.id.uiPersonality)?.text.toString()),
            Pair("looks", activity.findViewById<EditText>(R.id.uiLooks)?.text.toString()),
            Pair("hobbies", activity.findViewById<EditText>(R.id.uiHobbies)?.text.toString()),
            Pair("relation", activity.relation),
            Pair("question1", activity.findViewById<EditText>(R.id.uiQuestion1)?.text.toString()),
            Pair("question2", activity.findViewById<EditText>(R.id.uiQuestion2)?.text.toString()),
            Pair("job", activity.findViewById<EditText>(R.id.uiJob)?.text.toString()),
            Pair("dream", activity.findViewById<EditText>(R.id.uiDream)?.text.toString()),
            Pair("profilePhoto", UserSession.profile?.profilePhoto),
            Pair("lastOnlineTime", ServerValue.TIMESTAMP),
            Pair("showLastOnlineTime", UserSession.profile?.showLastOnlineTime),
            Pair("loginApiVersion", if ((UserSession.profile?.loginApiVersion
                            ?: 0) > 2) UserSession.profile!!.loginApiVersion else 2),
            Pair("pornographic", activity.pornographic),
            Pair("createdVersion", UserSession.profile?.createdVersion)
    ))

    // Read before setData replaces UserSession.profile, because the new User built below has no other
    // source for this value.
    val randomUserType = UserSession.profile?.randomUserType

    // Rebuilds the in-memory profile from the form. profilePhoto falls back to "",
    // showLastOnlineTime falls back to true, and pornographic comes from the activity field.
    UserSession.profile = (Profile(gender = when (activity.findViewById<RadioGroup>(R.id.uiGender).checkedRadioButtonId) {
        R.id.uiMale -> "male"
        R.id.uiFemale -> "female"
        else -> "none"
    }, age = activity.findViewById<EditText>(R.id.uiAge).text.toString().toInt(),
            location = activity.location,
            constellation = activity.constellation,
            personality = activity.findViewById<EditText>(R.id.uiPersonality)?.text.toString(),
            looks = activity.findViewById<EditText>(R.id.uiLooks)?.text.toString(),
            hobbies = activity.findViewById<EditText>(R.id.uiHobbies)?.text.toString(),
            dream = activity.findViewById<EditText>(R.id.uiDream)?.text.toString(),
            introduction = activity.findViewById<EditText>(R.id.uiIntroduction)?.text.toString(),
            question1 = activity.findViewById<EditText>(R.id.uiQuestion1)?.text.toString(),
            question2 = activity.findViewById<EditText>(R.id.uiQuestion2)?.text.toString(),
            relation = activity.relation,
            job = activity.findViewById<EditText>(R.id.uiJob)?.text.toString(),
            nickname = activity.findViewById<EditText>(R.id.uiNickname).text.toString(),
            profilePhoto = UserSession.profile?.profilePhoto ?: "",
            showLastOnlineTime = UserSession.profile?.showLastOnlineTime ?: true, safeMode = activity.findViewById<RadioGroup>(R.id.uiSafeMode).checkedRadioButtonId == R.id.uiSafeModeYes, pornographic = activity.pornographic,
            randomUserType = randomUserType))
    // After any save, shouldShowOnboarding is set to false.
    activity.defaultPreferences(activity.ctx).edit().putBoolean("shouldShowOnboarding", false).apply()

    // During onboarding, finishAffinity clears this task first. The "us" region then goes to
    // MainActivity, marked as coming from profile, and every other region goes to
    // FacebookLoginActivity.
    if (activity.intent.getBooleanExtra("isOnboarding", false)) {

        if (MyApplication.region == "us") {
            ActivityCompat.finishAffinity(activity.ctx)
            val intent = Intent(activity, MainActivity::class.java)
            intent.putExtra("isOnboarding", true)
            intent.putExtra("from", "profile")
            activity.startActivity(intent)
        } else {
            val hasCompletedTutorial = activity.defaultPreferences(activity.ctx).getBoolean("completedTutorial", false)

            ActivityCompat.finishAffinity(activity.ctx)
            // commit writes the flag synchronously, before the next activity starts.
            activity.defaultPreferences(activity.ctx).edit().putBoolean("needGoFacebookLogin", true).commit()

            val intent = Intent(activity, FacebookLoginActivity::class.java)
            intent.putExtra("isOnboarding", true)
            activity.startActivity(intent)
        }


    } else {
        // When editing an existing profile, the save is logged and this screen closes.
        AnalyticsLogger.logEvent(activity, "modifyProfile")
        activity.finish()
    }
}

/**
 * Shows the question_options list only while the activity is not finishing. The chosen index is
 * looked up in the same array, and that text goes into the second question field.
 */
private fun showQuestion2Options(activity: ProfileActivity, view: View) {
    if (!activity.ctx!!.isFinishing) {
        val builder = AlertDialog.Builder(activity.ctx!!)
        builder.setTitle(activity.ctx!!.getString(R.string.choose_one_question))
                .setItems(R.array.question_options, DialogInterface.OnClickListener { dialog, which ->
                    // The 'which' argument contains the index position
                    // of the selected item
                    activity.findViewById<EditText>(R.id.uiQuestion2).setText(activity.ctx!!.resources.getStringArray(R.array.question_options)[which])
                })
                .show()
    }

}

/**
 * Does the same as showQuestion2Options but fills the first question field.
 */
private fun showQuestion1Options(activity: ProfileActivity, view: View) {
    if (!activity.ctx!!.isFinishing) {
        val builder = AlertDialog.Builder(activity.ctx!!)
        builder.setTitle(activity.ctx!!.getString(R.string.choose_one_question))
                .setItems(R.array.question_options, DialogInterface.OnClickListener { dialog, which ->
                    // The 'which' argument contains the index position
                    // of the selected item
                    activity.findViewById<EditText>(R.id.uiQuestion1).setText(activity.ctx!!.resources.getStringArray(R.array.question_options)[which])
                })
                .show()
    }

}

/**
 * Below API 23 storage permission is granted at install, so hasPermission stays true. Otherwise a
 * missing permission is requested with code 15, and onRequestPermissionsResult opens the chooser
 * after the user grants it. The chooser offers gallery picking first and adds a camera capture
 * that writes to photoUri.
 */
private fun launchPhotoPicker(activity: ProfileActivity, view: View) {
    var hasPermission = true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        hasPermission = ContextCompat.checkSelfPermission(activity.ctx!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    if (!hasPermission) {
        ActivityCompat.requestPermissions(activity.ctx, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 15)
    } else {
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/*"

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.photoUri)


        val chooserIntent = Intent.createChooser(photoPickerIntent, activity.ctx!!.getString(R.string.select_profile_photo))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intent))

        activity.startActivityForResult(chooserIntent, activity.requestCode)
    }
}
