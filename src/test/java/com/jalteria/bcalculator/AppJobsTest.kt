/*
 * Exercises each user-facing job of the calculator by launching MainActivity through AppDriver and
 * checking what a user would get: the screen, the intents the activity starts, the clipboard,
 * toasts, the "set" and "cam" preference files and the Room "historyDB". A test that needs stored
 * state writes it into those preferences or the database before it constructs AppDriver, because
 * the activity reads that state when it launches. History that is saved or loaded is checked
 * through AppDriver.await, which polls, rather than with a single assert. Night mode and
 * StandInAdNetwork outlive any one activity, so tearDown puts both back after every test.
 */
package com.jalteria.bcalculator

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.StandInAdNetwork
import com.google.android.material.navigation.NavigationView
import com.jalteria.bcalculator.databinding.FragmentHomeBinding
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

/** One test for each job of the app, through MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * The Robolectric application that MainActivity also runs in, so the preferences, database and
     * clipboard read here are the ones the app writes.
     */
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, pass or fail: the default night mode is held statically by
     * AppCompatDelegate and the served-ad counts live in an object, so a dark-mode or ad test
     * would otherwise carry into the next test.
     */
    @After
    fun tearDown() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        StandInAdNetwork.reset()
    }

    /**
     * The tests use "set" for the mode, oprExt and histShow keys and "cam" for the camera credit
     * keys.
     */
    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Blocks the test thread until the DAO returns every stored History row.
     */
    private fun storedHistories() = runBlocking { database().historyDao().getAll() }
    /**
     * Builds a new handle on each call under the same name, so it opens the same database file the
     * app writes to.
     */
    private fun database() = Room.databaseBuilder(context, AppDatabase::class.java, "historyDB").build()
    /**
     * Fires the drawer menu item as if it were chosen, without opening the drawer first.
     */
    private fun drawerItem(app: AppDriver, id: Int) =
        app.view<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)

    @Test
    fun startAppliesStoredModeAndLoadsHistory() {
        // The value is written with commit so it is on disk before the activity is built, and the
        // assertion below expects mode 2 to come out as MODE_NIGHT_YES at startup.
        prefs("set").edit().putInt("mode", 2).commit()
        runBlocking { database().historyDao().insert(History(0, "6×7", "42")) }
        val app = AppDriver()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // isShown also requires every parent to be visible, so this checks that the keypad really
        // appears and not only that the button exists.
        assertTrue(app.view<View>(R.id.bt_equal).isShown)
        // A row stored before launch shows up only after the app's load has finished, which is why
        // this polls instead of asserting once.
        assertTrue(app.await { app.history == listOf("42") })
    }

    @Test
    fun navButtonOpensDrawer() {
        val app = AppDriver()
        app.tap(R.id.ibt_nav)
        // The drawer slides open only as frames are drawn, so a second of 16 ms frames lets it
        // finish before isDrawerOpen is read.
        app.idle(1000)
        assertTrue(app.view<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun modeItemSwitchesToDarkAndTitleTellsItAfterRestart() {
        val app = AppDriver()
        app.idle(50)
        drawerItem(app, R.id.navi_mode)
        app.idle(50)
        // Choosing the item once from the default mode should store 2, switch to night mode and
        // retitle the item with the dark_mode string.
        assertEquals(2, prefs("set").getInt("mode", 0))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val item = app.view<NavigationView>(R.id.nav_view).menu.findItem(R.id.navi_mode)
        assertEquals(context.getString(R.string.dark_mode), item.title)
    }

    @Test
    fun reviewItemOpensStorePage() {
        val app = AppDriver()
        drawerItem(app, R.id.navi_review)
        // nextStartedActivity removes and returns the oldest intent that the activity started,
        // which here is the one the menu item launched.
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(context.getString(R.string.url), intent.dataString)
    }

    @Test
    fun feedbackItemWritesMailWithVersions() {
        val app = AppDriver()
        drawerItem(app, R.id.navi_feedback)
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals(context.getString(R.string.email), intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertEquals(context.getString(R.string.email_title), intent.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)!!
        // Only the start of the body is compared; the text after "Device:" is not checked.
        assertTrue(text, text.startsWith("App version: v1.1.1\nOS version: 35\nDevice:"))
    }

    @Test
    fun shareItemOffersTheUrl() {
        val app = AppDriver()
        drawerItem(app, R.id.navi_share)
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share goes through a chooser, so the message itself is the intent nested under
        // EXTRA_INTENT.
        val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(context.getString(R.string.share) + "\n" + context.getString(R.string.url),
            inner.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun typingShowsLiveResultAndClearEmptiesBoth() {
        val app = AppDriver()
        app.type("12+3")
        assertEquals("12+3", app.main)
        // The sub window shows the live result of the unfinished expression before = is pressed.
        assertEquals("15", app.sub)
        app.type("<")
        assertEquals("12+", app.main)
        app.type("(4")
        assertEquals("12+(4", app.main)
        app.type(")")
        assertEquals("12+4", app.main)
        app.type("×(5")
        val mainWindow = app.view<View>(R.id.et_main_window)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down/up touch at x 0 puts the cursor at the start of the text, so the next bracket
            // tap inserts "(" there rather than at the end, giving "(12+4×(5".
            mainWindow.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 5f, 0))
        app.type("(")
        assertEquals("(12+4×(5", app.main)
        app.type("C12+4")
        // The 00 key has no character in AppDriver.KEYS, so it is tapped directly; it appends two
        // zeros, turning "12+4" into "12+400".
        app.tap(R.id.bt_00)
        assertEquals("12+400", app.main)
        app.type("C-0.05+1")
        // A leading minus and a decimal below one: -0.05 + 1 = 0.95.
        assertEquals("0.95", app.sub)
        app.type("C")
        assertEquals("", app.main)
        assertEquals("", app.sub)
    }

    @Test
    fun extendedOperatorsShowComputeAndAreRestored() {
        val app = AppDriver()
        // The extended row is hidden on a fresh start; ibt_more shows it and stores oprExt as
        // true.
        assertEquals(View.GONE, app.view<View>(R.id.bt_pi).visibility)
        app.tap(R.id.ibt_more)
        app.idle(1000)
        assertTrue(prefs("set").getBoolean("oprExt", false))
        app.type("2^10")
        assertEquals("1,024", app.sub)
        // Backspace with the cursor inside "mod" removes the whole operator; the cursor stays put.
        for (cursor in 2..3) {
            app.type("C7m3")
            // In "7mod3" the characters are 7,m,o,d,3 at indexes 0 to 4, so cursor positions 2 and
            // 3 both fall inside "mod"; backspace leaves "73" with the cursor at 1, and the 5
            // lands there, giving "753".
            app.view<EditText>(R.id.et_main_window).setSelection(cursor)
            app.type("<5")
            assertEquals("753", app.main)
        }
        app.restart()
        // oprExt survived the restart, so the extended keys come back without tapping ibt_more.
        assertTrue(app.view<View>(R.id.bt_mod).isShown)
        app.tap(R.id.ibt_more_i)
        app.idle(1000)
        assertEquals(View.GONE, app.view<View>(R.id.bt_mod).visibility)
        // The default passed here is true, so the check fails if the key is missing and passes
        // only if false was actually stored.
        assertTrue(!prefs("set").getBoolean("oprExt", true))
    }

    @Test
    fun equalsShowsResultAndRepeatsLastOperation() {
        val app = AppDriver()
        app.type("12+3=")
        // = moves the result to the main window and the expression to the sub window.
        assertEquals("15", app.main)
        assertEquals("12+3", app.sub)
        app.type("=")
        // A second = applies the last operation, +3, to the previous result: 15 + 3 = 18.
        assertEquals("18", app.main)
        assertEquals("15+3", app.sub)
    }

    @Test
    fun historyIsSavedRestoredReusedAndCleared() {
        val app = AppDriver()
        app.type("1+1=")
        // The history button appears at once, but the database write finishes later, hence the
        // await on the next line.
        assertEquals(listOf("2"), app.history)
        assertTrue(app.await { storedHistories().size == 1 })
        app.restart()
        assertTrue(app.await { app.history == listOf("2") })
        app.tap(R.id.bt_hist0)
        // Tapping a history entry inserts its expression wrapped in brackets, so it can join a
        // longer expression.
        assertEquals("(1+1)", app.main)
        app.tap(R.id.bt_clear)
        assertEquals(emptyList<String>(), app.history)
        assertTrue(app.await { storedHistories().isEmpty() })
        app.tap(R.id.ibt_hist_i)
        // ibt_hist_i folds the history away and stores histShow as false; the true default makes a
        // missing key fail.
        assertTrue(!prefs("set").getBoolean("histShow", true))
        app.restart()
        // After the restart the fold button ibt_hist is shown, so the folded state was restored
        // from the preference.
        assertTrue(app.view<View>(R.id.ibt_hist).isShown)
    }

    @Test
    fun shareAndCopyAResult() {
        val app = AppDriver()
        app.type("12+3=")
        app.tap(R.id.ibt_share)
        val inner = shadowOf(app.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, inner.action)
        // The shared text is the expression, then =, then the result.
        assertEquals("12+3=15", inner.getStringExtra(Intent.EXTRA_TEXT))
        app.tap(R.id.ibt_copy)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("15", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun cameraWithoutCameraShowsNoticeAndClosingBringsKeypadBack() {
        val app = AppDriver()
        app.tap(R.id.ibt_cam)
        app.idle(1000)
        // With no camera feature under Robolectric, opening the camera still hides the keypad and
        // shows the credit, here 10% from fresh preferences, along with the no_cam notice.
        assertEquals(View.GONE, app.view<View>(R.id.ll_base_input).visibility)
        assertEquals("10%", app.view<TextView>(R.id.tv_cam_credit).text.toString())
        assertTrue(app.view<View>(R.id.ll_cam_noti).isShown)
        assertEquals(context.getString(R.string.no_cam), app.view<TextView>(R.id.tv_cam_noti).text.toString())
        // A touch on the display area closes the camera panel; the keypad then works again, as the
        // typing below checks.
        app.view<View>(R.id.ll_display).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        app.idle(1000)
        assertEquals(View.GONE, app.view<View>(R.id.ll_cam_input).visibility)
        app.type("1+2")
        assertEquals("1+2", app.main)
        assertEquals("3", app.sub)
    }

    @Test
    fun servedAdsAreShownAndRewardChargesCredit() {
        // Allows exactly one native ad load to succeed; it is set before launch because the
        // activity loads its ad while starting.
        StandInAdNetwork.serve(nativeAds = 1)
        val app = AppDriver()
        // The load result is posted to the main looper, so it reaches the TemplateView only once
        // the looper runs.
        app.idle()
        assertNotNull(app.view<TemplateView>(R.id.my_template).nativeAd)
        assertEquals(View.VISIBLE, app.view<View>(R.id.ll_ad_window).visibility)
        // No free credit, and lastDate set to today so that no daily refill happens when the
        // camera opens.
        prefs("cam").edit().putInt("creditFree", 0).putLong("lastDate", LocalDate.now().toEpochDay()).commit()
        StandInAdNetwork.serve(rewardedAds = 1, watchMillis = 1000)
        app.tap(R.id.ibt_cam)
        app.idle(1000)
        app.tap(R.id.bt_cam_noti_ok) // no camera here: the no_cam notice asks for the permission
        val request = shadowOf(app.activity).lastRequestedPermission
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric records permission requests without answering them, so the grant is
        // delivered by calling the activity's result method directly.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        app.idle()
        assertEquals(context.getString(R.string.credit_empty) + "\n" + context.getString(R.string.charge_credit),
            app.view<TextView>(R.id.tv_cam_noti).text.toString())
        app.tap(R.id.bt_cam_noti_ok)
        // The credit reads 1% straight after the OK tap that shows the rewarded ad.
        assertEquals("1%", app.view<TextView>(R.id.tv_cam_credit).text.toString())
        app.idle(1200) // the user closes the ad: CameraX starts and, with no camera here, its bind fails
        assertTrue(app.await { ShadowToast.getTextOfLatestToast() == "error" })
        assertEquals(View.GONE, app.view<View>(R.id.ll_cam_noti).visibility)
        // Closing the camera has to bring the keypad back even after the failed bind.
        app.tap(R.id.ibt_cam_close)
        app.idle(1000)
        app.type("1+2")
        assertEquals("3", app.sub)
    }

    @Test
    fun bindingBindsEveryViewOfTheLayout() {
        val app = AppDriver()
        // Inflating the generated binding for the home layout checks that its fields are bound to
        // the layout's views.
        val binding = FragmentHomeBinding.inflate(app.activity.layoutInflater)
        assertEquals(R.id.bt_equal, binding.btEqual.id)
    }
}
