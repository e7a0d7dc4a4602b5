/*
 * Runs a paged sign-up flow that collects a new user's profile. The activity hosts a ViewPager
 * whose fragments each gather one or more values, hand them to the activity through its setters,
 * and then move the pager to the next page by index. Which pages appear, and in what order,
 * depends on MyApplication.region, so the target indexes hard-coded in the fragments must match
 * the adapter's position mapping. The last page calls submit, which builds a Profile from the
 * collected fields, stores it in ProfileStateHolder, and opens MainActivity or
 * FacebookLoginActivity. The photo page picks or shoots an image, runs face detection on a
 * background thread, and only then opens the cropper.
 */
package app.cheers.profile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context.INPUT_METHOD_SERVICE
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
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import app.cheers.BaseActivity
import app.cheers.AnalyticsLogger
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.correctOrientation
import app.cheers.model.Profile
import app.cheers.dpToPx
import app.cheers.getRealPathFromUri
import app.cheers.defaultPreferences
import app.cheers.init.FacebookLoginActivity
import app.cheers.main.MainActivity
import app.cheers.showCustomOkDialog
import app.cheers.showToast

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import com.jakewharton.rxbinding.widget.RxTextView
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

import kotlinx.android.synthetic.main.activity_init_profile.*

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Holds the values entered so far. Each field keeps its default below for any page the current
 * region never shows: question1 and question2 stay empty unless the us Question page runs, and
 * safeMode stays null unless the Safety page is answered.
 */
class InitProfileActivity : BaseActivity() {
    private var nickname: String = ""
    private var age: Int = 25
    private var gender: String = "male"
    private var location: String = "other"
    private var photoUri: Uri? = null
    private var job: String = ""
    private var hobbies: String = ""
    private var dream: String = ""
    private var introduction: String = ""
    /**
     * Null means no safety choice was made, and it is passed to Profile as null.
     */
    private var safeMode: Boolean? = null
    private var question1: String = ""
    private var question2: String = ""
    /**
     * Guards submit: it is cleared on the first call and never set back in this class, so later
     * calls to submit do nothing.
     */
    private var canSubmit = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsLogger.logEvent(ctx, "init profile activity")
        setContentView(R.layout.activity_init_profile)
        // The adapter decides which fragment sits at each position.
        uiViewPager.adapter = InitProfilePagerAdapter(supportFragmentManager)
        // A limit of 8 is above the most positions any region gets (7), so every page is created
        // up front and kept while the user moves between pages.
        uiViewPager.offscreenPageLimit = 8
    }

    fun setNickname(nickname: String) {
        this.nickname = nickname
    }

    fun setAge(age: Int) {
        this.age = age
    }

    fun setGender(gender: String) {
        this.gender = gender
    }

    fun setLocation(location: String) {
        this.location = location
    }

    fun setSafetyMode(isHalfBodyPhoto: Boolean) {
        this.safeMode = isHalfBodyPhoto
    }

    fun setQuestion1(question1: String) {
        this.question1 = question1
    }

    fun setQuestion2(question2: String) {
        this.question2 = question2
    }

    fun setPhotoUri(photoUri: Uri?) {
        this.photoUri = photoUri
    }

    fun setJob(job: String) {
        this.job = job
    }

    fun setHobbies(hobbies: String) {
        this.hobbies = hobbies
    }

    fun setDream(dream: String) {
        this.dream = dream
    }

    fun setIntroduction(introduction: String) {
        this.introduction = introduction
    }

    /**
     * Called from the Photo page in the us flow and the About page in the tw flow. canSubmit is
     * cleared before saveProfile runs, so the progress bar and save happen at most once per
     * activity instance.
     */
    fun submit() {
        if (canSubmit) {
            canSubmit = false
            progressBar.visibility = View.VISIBLE
            AnalyticsLogger.logEvent(ctx, "init profile activity click done")
            saveProfile()
        }
    }

    fun saveProfile() {
        AnalyticsLogger.logEvent(ctx, "init profile activity done")

        // Builds the Profile by position from the collected fields, with fixed values in the other
        // slots, so this argument order must match Profile's constructor. A null photoUri becomes
        // an empty string, and a null safeMode is passed through as null.
        ProfileStateHolder.state = (Profile(
                nickname,
                gender,
                age,
                null,
                introduction,
                0,
                true,
                location,
                "",
                "",
                job,
                "",
                "",
                hobbies,
                dream,
                question1,
                question2,
                photoUri?.toString() ?: "",
                0L,
                safeMode,
                0L))
        // Set after state is assigned, so the flag is never true while state still holds an older
        // value.
        ProfileStateHolder.isLoaded = true

        Log.d("initProfile1", ProfileStateHolder.state.nickname)

        navigateAfterProfile()
    }

    /**
     * For region us the user goes straight to MainActivity with onboarding extras; for any other
     * region a preference flag is written and FacebookLoginActivity is started. In both branches
     * finishAffinity first closes this activity and those below it with the same affinity in the
     * task, so Back cannot return to the sign-up pages. startActivity still works afterwards
     * because the activity is only finishing, not yet destroyed.
     */
    fun navigateAfterProfile() {
        if (MyApplication.region == "us") {
            androidx.core.app.ActivityCompat.finishAffinity(ctx)
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("from", "initProfile")
            intent.putExtra("isOnboarding", true)
            startActivity(intent)
        } else {
            this.defaultPreferences(ctx).getBoolean("completedTutorial", false)

            androidx.core.app.ActivityCompat.finishAffinity(ctx)

            // commit writes synchronously, so the flag is stored before FacebookLoginActivity is
            // started; apply would write in the background.
            this.defaultPreferences(ctx).edit().putBoolean("needGoFacebookLogin", true).commit()
            val intent = Intent(this, FacebookLoginActivity::class.java)
            intent.putExtra("isOnboarding", true)
            startActivity(intent)
        }
    }

    /**
     * Maps pager positions to pages by region. For tw the six positions are Nickname, Age, Gender,
     * Location, Safety and About. For us the seven are Nickname, Age, Gender, Location, About,
     * Question and Photo. Any other region gets seven positions, with About at 4, 5 and 6.
     */
    private class InitProfilePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return pageCount
        }

        override fun getItem(position: Int): Fragment {
            if (position == 0) {
                return NicknameFragment()
            } else if (position == 1) {
                return AgeFragment()
            } else if (position == 2) {
                return GenderFragment()
            } else if (position == 3) {
                return LocationFragment()
            } else if (position == 4 && MyApplication.region == "tw") {
                return SafetyFragment()
            } else if (position == 5 && MyApplication.region == "us") {
                return QuestionFragment()
            } else if (position == 6 && MyApplication.region == "us") {
                return PhotoFragment()
            } else {
                // Fallback for every position not matched above; this is how About lands at index
                // 4 for us and index 5 for tw.
                return AboutFragment2()
            }
        }

        companion object {
            /**
             * Evaluated once, when the companion object is first used, so a later change of region
             * does not resize the pager.
             */
            private val pageCount = (if (MyApplication.region == "tw") 6 else 7)
        }
    }

    /**
     * Page 0 collects the nickname. Continue is enabled only while the field holds at least one
     * character, so an empty nickname cannot be saved from here.
     */
    class NicknameFragment : Fragment() {
        @SuppressLint("CheckResult")
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val uiNickname = view.findViewById<EditText>(R.id.uiNickname)


            // Reactive Button State
            uiNickname.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    view.findViewById<TextView>(R.id.uiContinue).isEnabled = (s != null && s.isNotEmpty())
                }
            })

            // Deferred by 200 ms rather than run during onViewCreated, so the keyboard request
            // comes after the page's view has been added to the window.
            uiNickname.postDelayed({ focusNicknameInput(uiNickname) }, 200)

            // Button Clicked Action
            view.findViewById<TextView>(R.id.uiContinue).setOnClickListener {
                onNicknameContinue(uiNickname, it)
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_profile_nickname, container, false)
        }

        /**
         * Shows the soft keyboard for uiNickname; flag 0 requests no extra show options.
         */
        private fun focusNicknameInput(uiNickname: EditText) {
            val imm = context?.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(uiNickname, 0)
        }

        /**
         * Saves the text exactly as typed, with no trimming, so a nickname of only spaces is
         * accepted. Then moves to Age at index 1.
         */
        private fun onNicknameContinue(uiNickname: EditText, view: View) {
            AnalyticsLogger.logEvent(context!!,"init profile nickname continue")
            (activity as InitProfileActivity).setNickname(uiNickname.text.toString())
            (activity as InitProfileActivity).uiViewPager.currentItem = 1
        }
    }

    /**
     * Page 1 accepts a whole number from the config_minimum_age resource up to 60, inclusive at
     * both ends.
     */
    class AgeFragment : Fragment() {
        @SuppressLint("CheckResult")
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val uiAge = view.findViewById<EditText>(R.id.uiAge)
            // Every text change updates Continue at once: the text is parsed with toIntOrNull, and
            // anything unparsable counts as Int.MAX_VALUE, so it fails the upper bound. The stream
            // is then debounced by one second, and only non-empty, out-of-range values pass the
            // filter and set the field error on the main thread. observeOn is needed because
            // debounce emits on another scheduler. With a minimum of 18, typing 17 disables
            // Continue at once and shows the error after one idle second; 18 to 60 enable it; an
            // empty field disables it with no error.
            uiAge.setRawInputType(InputType.TYPE_CLASS_NUMBER)

            // Reactive Button State, then Reactive Error once typing pauses
            RxTextView.textChanges(uiAge)
                    .doOnNext { view.findViewById<TextView>(R.id.uiContinue).isEnabled = !it.isNullOrEmpty() && (it.toString().toIntOrNull() ?: Int.MAX_VALUE) >= context!!.resources.getInteger(R.integer.config_minimum_age) && (it.toString().toIntOrNull() ?: Int.MAX_VALUE) <= 60 }
                    .debounce(1, TimeUnit.SECONDS)
                    .filter { !it.isNullOrEmpty() && ((it.toString().toIntOrNull() ?: Int.MAX_VALUE) < context!!.resources.getInteger(R.integer.config_minimum_age) || (it.toString().toIntOrNull() ?: Int.MAX_VALUE) > 60) }
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe({ view.findViewById<EditText>(R.id.uiAge).error = context?.getString(R.string.error_invalid_age) }, { error ->

                    })

            // Button Clicked Action
            view.findViewById<TextView>(R.id.uiContinue).setOnClickListener {
                onAgeContinue(uiAge, view)
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_profile_age, container, false)
        }

        /**
         * Parses with toInt, so it depends on Continue being enabled only for text that parses
         * within range. Then moves to Gender at index 2 and hides the soft keyboard.
         */
        private fun onAgeContinue(uiAge: EditText, root: View) {
            AnalyticsLogger.logEvent(context!!,"init profile age continue")
            (activity as InitProfileActivity).setAge(uiAge.text.toString().toInt())
            (activity as InitProfileActivity).uiViewPager.currentItem = 2
            val imm = context?.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(root.windowToken, 0)
        }
    }

    /**
     * Page 2: checking any radio button enables Continue, but only uiMale and uiFemale change the
     * stored gender. Any other checked id keeps the previous value, initially male.
     */
    class GenderFragment : Fragment() {
        @SuppressLint("CheckResult")
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            view.findViewById<RadioGroup>(R.id.uiGenderGroup).setOnCheckedChangeListener { _, checkedId ->
                onGenderChecked(view, checkedId)
            }

            view.findViewById<TextView>(R.id.uiContinue).setOnClickListener {
                onGenderContinue(it)
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_profile_gender, container, false)
        }

        private fun onGenderChecked(view: View, checkedId: Int) {
            when (checkedId) {
                R.id.uiMale -> (activity as InitProfileActivity).setGender("male")
                R.id.uiFemale -> (activity as InitProfileActivity).setGender("female")
                else -> {
                    // Nothing to do
                }
            }

            view.findViewById<TextView>(R.id.uiContinue).isEnabled = true
        }

        /**
         * Goes to Location at index 3; the gender was already stored when the button was checked.
         */
        private fun onGenderContinue(view: View) {
            AnalyticsLogger.logEvent(context!!,"init profile gender continue")
            (activity as InitProfileActivity).uiViewPager.currentItem = 3
        }
    }

    /**
     * Page 3 fills the spinner from config_profile_locations and treats entry 0 as a placeholder
     * that cannot be chosen.
     */
    class LocationFragment : Fragment() {
        @SuppressLint("CheckResult")
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val uiLocation = view.findViewById<Spinner>(R.id.uiLocation)

            val locationList = context!!.resources.getStringArray(R.array.config_profile_locations)
            val adapter = ArrayAdapter(context!!, R.layout.item_current_spinner, locationList)
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)

            uiLocation.adapter = adapter

            uiLocation.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {}

                override fun onItemSelected(parent: AdapterView<*>?, root: View?, position: Int, id: Long) {

                    // Position 0 disables Continue and shows the gray border. A spinner reports
                    // its initial selection once it is laid out, so the page normally opens in
                    // this state.
                    if (position == 0) {
                        uiLocation.setBackgroundResource(R.drawable.shape_rectangle_gray_border)
                        view.findViewById<TextView>(R.id.uiContinue).isEnabled = false
                    } else {

                        // Stores the selected string, not its index, replacing the default other.
                        val location = adapter.getItem(position) as String
                        (activity as InitProfileActivity).setLocation(location)
                        uiLocation.setBackgroundResource(R.drawable.shape_rectangle_primary)

                        view.findViewById<TextView>(R.id.uiContinue).isEnabled = true
                    }
                }
            }

            view.findViewById<TextView>(R.id.uiContinue).setOnClickListener {
                onLocationContinue(it)
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_profile_location, container, false)
        }

        /**
         * Index 4 is Safety in the tw flow and About in the us flow.
         */
        private fun onLocationContinue(view: View) {
            AnalyticsLogger.logEvent(context!!,"init profile location continue")
            (activity as InitProfileActivity).uiViewPager.currentItem = 4
        }
    }

    /**
     * Page 4, for tw only, records the user's safety choice.
     */
    class SafetyFragment : Fragment() {
        @SuppressLint("CheckResult")
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            view.findViewById<RadioGroup>(R.id.uiSafetyGroup).setOnCheckedChangeListener { _, checkedId ->
                onSafetyChecked(view, checkedId)
            }

            view.findViewById<TextView>(R.id.uiContinue).setOnClickListener {
                onSafetyContinue(it)
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_profile_safety, container, false)
        }

        private fun onSafetyChecked(view: View, checkedId: Int) {
            when (checkedId) {
                // The both option stores false and the full-body option stores true. Any other id
                // leaves safeMode unchanged, but Continue is still enabled below.
                R.id.uiSafetyBoth -> (activity as InitProfileActivity).setSafetyMode(false)
                R.id.uiSafetyFullBody -> (activity as InitProfileActivity).setSafetyMode(true)
            }

            view.findViewById<TextView>(R.id.uiContinue).isEnabled = true
        }

        /**
         * Goes to index 5, the About page in the tw flow.
         */
        private fun onSafetyContinue(view: View) {
            AnalyticsLogger.logEvent(context!!,"init profile safe continue")
            (activity as InitProfileActivity).uiViewPager.currentItem = 5
        }
    }

    /**
     * Page 5, for us: two free-text questions that can also be filled from a list. Continue
     * performs no check, so empty answers are saved as empty strings.
     */
    class QuestionFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_profile_question, container, false)
        }

        @SuppressLint("CheckResult")
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val uiQuestion1 = view.findViewById<EditText>(R.id.uiQuestion1)
            val uiQuestion2 = view.findViewById<EditText>(R.id.uiQuestion2)
            val uiQuestion1Options = view.findViewById<TextView>(R.id.uiQuestion1Options)
            val uiQuestion2Options = view.findViewById<TextView>(R.id.uiQuestion2Options)

            // Turning off horizontal scrolling lets the text wrap, up to five visible lines per
            // field.
            uiQuestion1.setHorizontallyScrolling(false)
            uiQuestion1.setMaxLines(5)
            uiQuestion2.setHorizontallyScrolling(false)
            uiQuestion2.setMaxLines(5)

            // ORs the underline flag into the existing paint flags, keeping any flags the layout
            // already set.
            uiQuestion1Options.paintFlags = uiQuestion1Options.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            uiQuestion1Options.setOnClickListener {
                showQuestion1Options(uiQuestion1, it)
            }

            uiQuestion2Options.paintFlags = uiQuestion2Options.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            uiQuestion2Options.setOnClickListener {
                showQuestion2Options(uiQuestion2, it)
            }

            view.findViewById<TextView>(R.id.uiContinue).setOnClickListener {
                onQuestionContinue(uiQuestion1, uiQuestion2, it)
            }
        }

        /**
         * Lists config_questions and copies the tapped entry into the field, replacing any typed
         * text; which is the tapped index into the same array. Nothing is shown while the activity
         * is finishing, so no dialog opens on a closing window.
         */
        private fun showQuestion1Options(uiQuestion1: EditText, v: View) {
            if (!activity!!.isFinishing) {
                AlertDialog.Builder(context!!)
                        .setTitle(context!!.getString(R.string.init_question_question))
                        .setItems(R.array.config_questions) { _, which ->
                            uiQuestion1.setText(context!!.resources.getStringArray(R.array.config_questions)[which])
                        }
                        .show()
            }
        }

        /**
         * Same as showQuestion1Options, but writes into the second field.
         */
        private fun showQuestion2Options(uiQuestion2: EditText, v: View) {
            if (!activity!!.isFinishing) {
                AlertDialog.Builder(context!!)
                        .setTitle(context!!.getString(R.string.init_question_question))
                        .setItems(R.array.config_questions) { _, which ->
                            uiQuestion2.setText(context!!.resources.getStringArray(R.array.config_questions)[which])
                        }
                        .show()
            }
        }

        /**
         * Stores both answers as typed and moves to the Photo page at index 6.
         */
        private fun onQuestionContinue(uiQuestion1: EditText, uiQuestion2: EditText, view: View) {
            AnalyticsLogger.logEvent(context!!,"init profile question done")
            (activity as InitProfileActivity).setQuestion1(uiQuestion1.text.toString())
            (activity as InitProfileActivity).setQuestion2(uiQuestion2.text.toString())
            (activity as InitProfileActivity).uiViewPager.currentItem = 6
        }
    }

    /**
     * Page 6, for us: lets the user pick or shoot a photo, requires at least one detected face
     * before cropping, and shows the cropped result. Continue submits whether or not a photo was
     * set.
     */
    class PhotoFragment : Fragment() {
        /**
         * Fixed file in the public DCIM folder that the camera writes to. It is read back when the
         * chooser result carries no data Uri, and each new shot overwrites it.
         */
        val photoUri = Uri.fromFile(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "cheers.png"))!!
        /**
         * Request code for the chooser. 15 is used for the permission request, and 203 is handled
         * as the crop result.
         */
        val requestCode = 8369

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_profile_photo, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            view.findViewById<ImageView>(R.id.uiProfilePhoto).setOnClickListener {
                openImagePicker(it)
            }

            view.findViewById<TextView>(R.id.uiContinue).setOnClickListener {
                onPhotoContinue(it)
            }
        }

        private fun openImagePicker(v: View) {
            // On Android 6 and above, the picker does not open without write permission. The
            // answer arrives in onRequestPermissionsResult with code 15, which opens the same
            // chooser if permission is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && androidx.core.content.ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 15)
                return
            }

            val photoPickerIntent = Intent(Intent.ACTION_PICK)
            photoPickerIntent.type = "image/*"
            val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)

            // The gallery pick is the chooser's main intent and the camera is added as an extra
            // choice, so either result returns to onActivityResult with this.requestCode.
            val chooser = Intent.createChooser(photoPickerIntent, context!!.getString(R.string.pick_a_photo))
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))

            startActivityForResult(chooser, requestCode)
        }

        /**
         * Only code 15 is handled. A denial does nothing, and any exception, such as an empty
         * grantResults when the request is cancelled, is caught and ignored. this.requestCode is
         * used because the parameter shadows the field.
         */
        @SuppressLint("MissingSuperCall")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            when (requestCode) {
                15 -> try {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    } else {

                        val photoPickerIntent = Intent(Intent.ACTION_PICK)
                        photoPickerIntent.type = "image/*"
                        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)

                        val chooser = Intent.createChooser(photoPickerIntent, context!!.getString(R.string.pick_a_photo))
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))

                        startActivityForResult(chooser, this.requestCode)
                    }
                } catch (e: Exception) {
                }
                else -> {
                }
            }
        }

        /**
         * Handles two results: the chooser's (this.requestCode) and the cropper's (203).
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == 203) {
                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    // On success, the cropped Uri becomes the activity's photoUri, and the photo
                    // view is resized to 150 dp square before Picasso loads into it.
                    val resultUri = result.uri
                    (activity as InitProfileActivity).setPhotoUri(resultUri)
                    val uiProfilePhoto = view!!.findViewById<ImageView>(R.id.uiProfilePhoto)
                    val uiProgressBar = view!!.findViewById<ProgressBar>(R.id.uiProgressBar)

                    uiProfilePhoto.layoutParams.height = dpToPx(150f, context!!).toInt()
                    uiProfilePhoto.layoutParams.width = dpToPx(150f, context!!).toInt()

                    val picasso = Picasso.get()
                    val requestCreator = picasso.load(resultUri)
                    // Rounds the corners with radius 48 and margin 0. onSuccess hides the progress
                    // bar, and onError leaves the view as it is.
                    requestCreator.transform(RoundedCornersTransformation(48, 0))
                    requestCreator.into(uiProfilePhoto, object : Callback {
                        override fun onSuccess() {
                            uiProgressBar.visibility = View.GONE
                        }

                        override fun onError(e: Exception) {}
                    })
                } else if (resultCode == 204) {
                    // A result code of 204 from the cropper ends with the send_failed toast.
                    result.error
                    context?.showToast(getString(R.string.send_failed))
                }
            } else if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
                // A chooser result shows progress, then decodes and detects faces on a worker
                // thread, because decoding a full-size bitmap on the main thread would block the
                // UI.
                val uiProgressBar = view!!.findViewById<ProgressBar>(R.id.uiProgressBar)
                uiProgressBar.visibility = View.VISIBLE

                Thread(Runnable {
                    // A non-null data Uri means a gallery pick; otherwise the camera was used, and
                    // the image is read from photoUri.
                    val imageUri = data?.data
                    if (imageUri != null) {
                        val bmOrg = MediaStore.Images.Media.getBitmap(context!!.contentResolver, imageUri)
                        // FaceDetector accepts only RGB_565 bitmaps, hence the copy.
                        // correctOrientation is then given that copy and the file path resolved
                        // from the Uri.
                        val bm = bmOrg.copy(Bitmap.Config.RGB_565, true)
                        val path = getRealPathFromUri(context!!,imageUri!!)
                        val newBm = correctOrientation(bm, path!!)

                        // Looks for at most one face, so fd_count is 0 or 1, and a single face is
                        // enough to accept the photo.
                        val fd = FaceDetector(newBm.width, newBm.height, 1)
                        val fArray = arrayOfNulls<FaceDetector.Face>(1)
                        val fd_count = fd.findFaces(newBm, fArray)

                        if (fd_count > 0) {
                            // With a face found, opens the cropper on the original Uri, not the
                            // corrected bitmap, and asks for a 400 by 400 result. Passing this
                            // fragment returns the result to this fragment's onActivityResult,
                            // where code 203 is handled.
                            CropImage.activity(imageUri)
                                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                                    .setRequestedSize(400, 400)
                                    .setAutoZoomEnabled(true)
                                    .setCropMenuCropButtonTitle("Done")
                                    .start(context!!, this)
                        } else {
                            // With no face found, the photo is rejected with dialog_photo_text,
                            // and the activity's photoUri is left unchanged. The dialog is posted
                            // to the UI thread because this code runs on the worker thread.
                            activity?.runOnUiThread {
                                showCustomOkDialog(context!!, context!!.getString(R.string.dialog_photo_text), {})
                            }
                        }

                    } else {
                        // Camera branch: the same steps as the gallery branch, applied to the file
                        // at photoUri.
                        val bmOrg = MediaStore.Images.Media.getBitmap(context!!.contentResolver, photoUri)
                        val bm = bmOrg.copy(Bitmap.Config.RGB_565, true)
                        val path = getRealPathFromUri(context!!,photoUri!!)
                        val newBm = correctOrientation(bm, path!!)

                        val fd = FaceDetector(newBm.width, newBm.height, 1)
                        val fArray = arrayOfNulls<FaceDetector.Face>(1)
                        val fd_count = fd.findFaces(newBm, fArray)

                        if (fd_count > 0) {
                            CropImage.activity(photoUri)
                                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                                    .setRequestedSize(400, 400)
                                    .setAutoZoomEnabled(true)
                                    .setCropMenuCropButtonTitle("Done")
                                    .start(context!!, this)
                        } else {
                            activity?.runOnUiThread {
                                showCustomOkDialog(context!!, context!!.getString(R.string.dialog_photo_text), {})
                            }
                        }
                    }

                    // Runs after either branch, so the progress bar is hidden once detection ends,
                    // even while the cropper is opening.
                    activity?.runOnUiThread {
                        uiProgressBar.visibility = View.GONE
                    }
                }).start()
            }
        }

        /**
         * Last page of the us flow: submits whatever was collected, with an empty photo string if
         * no crop succeeded.
         */
        private fun onPhotoContinue(view: View) {
            AnalyticsLogger.logEvent(context!!,"init profile photo done")
            (activity as InitProfileActivity).submit()
        }
    }

    /**
     * Collects job, hobbies, dream and introduction, with each field wrapping onto up to ten
     * lines. It is the last page for tw and index 4 for us.
     */
    class AboutFragment2 : Fragment() {
        @SuppressLint("CheckResult")
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val uiJob = view.findViewById<EditText>(R.id.uiJob)
            val uiHobbies = view.findViewById<EditText>(R.id.uiHobbies)
            val uiDream = view.findViewById<EditText>(R.id.uiDream)
            val uiIntroduction = view.findViewById<EditText>(R.id.uiIntroduction)

            uiJob.setHorizontallyScrolling(false)
            uiJob.setMaxLines(10)
            uiHobbies.setHorizontallyScrolling(false)
            uiHobbies.setMaxLines(10)
            uiDream.setHorizontallyScrolling(false)
            uiDream.setMaxLines(10)
            uiIntroduction.setHorizontallyScrolling(false)
            uiIntroduction.setMaxLines(10)

            // Button Clicked Action
            view.findViewById<TextView>(R.id.uiContinue).setOnClickListener {
                onAboutContinue(uiJob, uiHobbies, uiDream, uiIntroduction)
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_profile_about, container, false)
        }

        /**
         * Stores all four texts, then branches by region: tw submits here, us moves on to Question
         * at index 5, and any other region stays on this page.
         */
        private fun onAboutContinue(uiJob: EditText, uiHobbies: EditText, uiDream: EditText, uiIntroduction: EditText) {
            (activity as InitProfileActivity).setJob(uiJob.text.toString())
            (activity as InitProfileActivity).setHobbies(uiHobbies.text.toString())
            (activity as InitProfileActivity).setDream(uiDream.text.toString())
            (activity as InitProfileActivity).setIntroduction(uiIntroduction.text.toString())
            if (MyApplication.region == "tw") {
                (activity as InitProfileActivity).submit()
            } else if (MyApplication.region == "us") {
                (activity as InitProfileActivity).uiViewPager.currentItem = 5
            }
        }
    }
}
