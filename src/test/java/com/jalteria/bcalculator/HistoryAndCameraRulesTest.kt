/*
 * Checks rules that span several user actions: the history list keeping only its five newest
 * results across restarts, and the camera credit kept in the "cam" preferences, covering the daily
 * free refill, which pool is used first, the cap of 100, the battery icon and the notices for
 * missing credit or a denied permission. Credit state is written before the camera is opened, and
 * the refill test rewrites it between two openings, so the credit is read each time the camera
 * opens. Credit changes that have no path through the UI here are made by calling HomeFragment's
 * private methods by reflection.
 */
package com.jalteria.bcalculator

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jalteria.bcalculator.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** The history cap across restarts, and the camera credit rules and notices. */
@RunWith(RobolectricTestRunner::class)
class HistoryAndCameraRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * lastDate is stored as an epoch day, so it is compared against this value.
     */
    private val today = LocalDate.now().toEpochDay()

    /**
     * Writes all three credit keys with commit, so they are on disk before the app next reads
     * them.
     */
    private fun credits(free: Int, charged: Int, lastDate: Long) = context.getSharedPreferences("cam", Context.MODE_PRIVATE)
        .edit().putInt("creditFree", free).putInt("creditCharged", charged).putLong("lastDate", lastDate).commit()

    /**
     * Waits through a second of frames so the camera panel has finished opening before the credit
     * label is read.
     */
    private fun openCamera(app: AppDriver): String {
        app.tap(R.id.ibt_cam)
        app.idle(1000)
        return app.view<TextView>(R.id.tv_cam_credit).text.toString()
    }

    /**
     * The notice's no button closes the camera panel.
     */
    private fun closeCamera(app: AppDriver) {
        app.tap(R.id.bt_cam_noti_no)
        app.idle(1000)
    }

    /**
     * Returns the resource id the battery drawable was created from, so icons are compared by
     * resource.
     */
    private fun battery(app: AppDriver) = shadowOf(app.view<ImageView>(R.id.iv_battery).drawable).createdFromResId

    /** Credit changes that only a camera scan or a watched ad make, called on the fragment. */
    private fun credit(app: AppDriver, method: String, amount: Int) {
        // HomeFragment is a child of the navigation host, which is the primary navigation
        // fragment, and it is found there by type.
        val fragment: Fragment = app.activity.supportFragmentManager.primaryNavigationFragment!!
            .childFragmentManager.fragments.first { it is HomeFragment }
        // The method is looked up by name with one Int parameter and made accessible because it is
        // not public; renaming it or changing its parameter breaks this with
        // NoSuchMethodException. The idle afterwards lets the views update.
        HomeFragment::class.java.getDeclaredMethod(method, Int::class.java)
            .apply { isAccessible = true }.invoke(fragment, amount)
        app.idle()
    }

    @Test
    fun historyKeepsTheFiveNewestAcrossRestarts() {
        val app = AppDriver()
        for (n in 1..6) app.type("1+$n=")
        // Six results were entered but only the five newest are kept, newest first, so "2" is
        // gone.
        assertEquals(listOf("7", "6", "5", "4", "3"), app.history)
        app.restart()
        assertTrue(app.await { app.history == listOf("7", "6", "5", "4", "3") })
        app.type("1+7=")
        app.idle(1000)
        app.restart()
        // A seventh result pushes out the oldest kept one, "3".
        assertTrue(app.await { app.history == listOf("8", "7", "6", "5", "4") })
    }

    @Test
    fun freeCreditRefillsOnceADayUpToTheCap() {
        credits(0, 98, today - 1)
        val app = AppDriver()
        // The refill from yesterday tops 98 up to the cap: the total shows 100%, not more.
        assertEquals("100%", openCamera(app))
        assertEquals(R.drawable.ic_baseline_battery_charging_full_24, battery(app))
        closeCamera(app)
        credits(0, 98, today)
        // With lastDate already today, no refill happens, so the 98 charged shows alone.
        assertEquals("98%", openCamera(app))
        assertEquals(R.drawable.ic_baseline_battery_6_bar_24, battery(app))
    }

    @Test
    fun batteryShowsTheCreditLevel() {
        credits(50, 0, today)
        val app = AppDriver()
        assertEquals("50%", openCamera(app))
        assertEquals(R.drawable.ic_baseline_battery_3_bar_24, battery(app))
        // The charge button stays visible while the credit is below 100.
        assertTrue(app.view<View>(R.id.bt_cam_charge).visibility == View.VISIBLE)
    }

    @Test
    fun creditIsConsumedFromFreeThenChargedAndChargeIsCapped() {
        credits(3, 50, today)
        val app = AppDriver()
        openCamera(app)
        credit(app, "consumeCamCredit", 5)
        // Free credit is used before charged credit: 3 + 50 = 53, and using 5 takes the 3 free and
        // then 2 charged, leaving 48.
        assertEquals("48%", app.view<TextView>(R.id.tv_cam_credit).text.toString())
        credit(app, "consumeCamCredit", 1)
        assertEquals("47%", app.view<TextView>(R.id.tv_cam_credit).text.toString())
        credit(app, "chargeCamCredit", 80)
        // Charging 80 on top of 47 is capped at 100, and at the cap the charge button hides.
        assertEquals("100%", app.view<TextView>(R.id.tv_cam_credit).text.toString())
        assertEquals(View.GONE, app.view<View>(R.id.bt_cam_charge).visibility)
        credit(app, "consumeCamCredit", 200)
        assertEquals("0%", app.view<TextView>(R.id.tv_cam_credit).text.toString())
        val prefs = context.getSharedPreferences("cam", Context.MODE_PRIVATE)
        // Using 200 out of 100 stops at zero in both stored pools, with neither going negative.
        assertEquals(0, prefs.getInt("creditFree", -1) + prefs.getInt("creditCharged", -1))
    }

    @Test
    fun noCreditShowsChargeNoticeAndClosingReturnsToKeypad() {
        // With a camera feature and the permission granted, only the empty credit can stop the
        // camera, so the charge notice appears.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        credits(0, 0, today)
        val app = AppDriver()
        openCamera(app)
        assertEquals(context.getString(R.string.credit_empty) + "\n" + context.getString(R.string.charge_credit),
            app.view<TextView>(R.id.tv_cam_noti).text.toString())
        closeCamera(app)
        assertTrue(app.view<View>(R.id.ll_base_input).isShown)
        assertEquals(View.GONE, app.view<View>(R.id.ll_cam_input).visibility)
    }

    @Test
    fun deniedPermissionShowsNoticeWhoseOkAsksAgain() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        val app = AppDriver()
        openCamera(app)
        val request = shadowOf(app.activity).lastRequestedPermission
        // Without the permission, opening the camera asks for exactly CAMERA.
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        app.idle()
        assertEquals(context.getString(R.string.no_cam), app.view<TextView>(R.id.tv_cam_noti).text.toString())
        assertTrue(app.view<View>(R.id.ll_cam_noti).isShown)
        app.tap(R.id.bt_cam_noti_ok)
        // OK on the no_cam notice sends a new request, so the last recorded request is a different
        // object.
        assertNotSame(request, shadowOf(app.activity).lastRequestedPermission)
    }
}
