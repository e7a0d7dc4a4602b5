/*
 * Shows a swipeable onboarding tour of image pages, then hands off to the profile wizard. The
 * pager adapter creates one fragment per position and hands it its image through the fragment
 * arguments. The page count is four in the "tw" region and three elsewhere. Tapping OK closes the
 * task's activities and starts InitProfileActivity with isOnboarding set.
 */
package app.cheers.init

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.cheers.AnalyticsLogger
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.profile.InitProfileActivity

class onBoardingActivity : AppCompatActivity() {

    /**
     * FragmentPagerAdapter keeps the fragments it has created, so getItem runs once per position
     * while they stay attached.
     */
    private class OnboardingPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return pageCount
        }

        override fun getItem(position: Int): Fragment {
            // Positions 0 to 2 map to the first three images; position 3, reachable only with four
            // pages, falls to the fourth.
            val fr = OnboardingPageFragment().apply {
                setIconResId(
                    when (position) {
                        0 -> R.drawable.ob_image_1
                        1 -> R.drawable.ob_image_2
                        2 -> R.drawable.ob_image_3
                        else -> R.drawable.ob_image_4
                    }
                )
            }

            return fr
        }

        companion object {
            /**
             * Evaluated once when the companion is first initialised, so the region read at that
             * moment holds from then on.
             */
            private val pageCount = if (MyApplication.region == "tw") 4 else 3
        }

        class OnboardingPageFragment : Fragment() {

            /**
             * Set through setIconResId before the view is created; kept in the arguments so a
             * restored page shows it too.
             */
            private val iconResId: Int get() = arguments?.getInt("iconResId") ?: 0

            /**
             * Replaces the whole arguments bundle, so it has to run before the fragment is
             * attached.
             */
            fun setIconResId(id: Int) {
                arguments = Bundle().apply { putInt("iconResId", id) }
            }

            override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
                return inflater.inflate(R.layout.onboarding_page, container, false)
            }

            override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                super.onViewCreated(view, savedInstanceState)

                val icon = view.findViewById<ImageView>(R.id.uiIcon)
                // A page without arguments gets resource id 0.
                icon.setImageResource(iconResId)
            }
        }
    }

    /**
     * The unused view parameter lets this be passed as a click listener method reference.
     */
    private fun openInitProfile(view: View) {
        ActivityCompat.finishAffinity(this)
        startActivity(Intent(this, InitProfileActivity::class.java).also { it.putExtra("isOnboarding", true) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_onboarding)
        AnalyticsLogger.logScreen(this, "onboarding activity")

        findViewById<ViewPager>(R.id.uiViewPager).adapter = OnboardingPagerAdapter(supportFragmentManager)
        // With at most four pages, a limit of 4 keeps every page alive, so swiping back does not
        // rebuild them.
        findViewById<ViewPager>(R.id.uiViewPager).offscreenPageLimit = 4

        findViewById<TextView>(R.id.uiOk).setOnClickListener(this@onBoardingActivity::openInitProfile)
        findViewById<ViewPager>(R.id.uiViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {

            }
        })
    }
}
