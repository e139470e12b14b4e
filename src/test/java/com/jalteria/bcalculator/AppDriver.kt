package com.jalteria.bcalculator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Runs MainActivity under Robolectric as Android would (create, start, resume, visible) and
 * drives it as a user does: taps the views that are shown and enabled, and reads the screen.
 */
class AppDriver {
    /**
     * A var because restart() replaces it; activity always reads the current controller, so views
     * fetched before a restart belong to the old activity.
     */
    var controller: ActivityController<MainActivity> = launch()
    val activity: MainActivity get() = controller.get()

    /**
     * setup() runs create, start, postCreate, resume and visible, so the views are laid out and
     * shown before the first tap.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * Lets the main looper run what is due for ms of its clock, drawing a frame every 16 ms as a
     * screen does (scrolling views such as the drawer move only when drawn).
     */
    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        for (frame in 0 until ms / 16) {
            looper.idleFor(Duration.ofMillis(16))
            activity.window.decorView.draw(Canvas(screen))
        }
    }

    private val screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)

    /** Waits for work on other threads (Room on the IO dispatcher) until check holds. */
    fun await(check: () -> Boolean): Boolean {
        // 500 rounds of idle(10) and a 10 ms sleep: up to about 5 s of looper clock and 5 s of
        // real time before giving up.
        repeat(500) {
            idle(10)
            if (check()) return true
            Thread.sleep(10)
        }
        return false
    }

    fun tap(id: Int) {
        // checkedPerformClick throws if the view is not shown or not enabled, so a tap on a hidden
        // key fails the test instead of passing silently.
        shadowOf(view<View>(id)).checkedPerformClick()
        idle()
    }

    /** Taps the key of each character, e.g. "12+3=". */
    fun type(keys: String) = keys.forEach { tap(KEYS[it] ?: error("no key for '$it'")) }

    val main get() = view<EditText>(R.id.et_main_window).text.toString()
    val sub get() = view<TextView>(R.id.tv_sub_window).text.toString()
    /**
     * Hidden slots are left out, and the rest keep slot order, bt_hist0 first.
     */
    val history get() = HISTORY.map { view<Button>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    /** Closes the app and starts it again, as a user does. */
    fun restart() {
        // The old activity is fully destroyed before the new one starts, so the new one sees only
        // what was stored in prefs and the database.
        controller.pause().stop().destroy()
        controller = launch()
        idle()
    }

    companion object {
        val HISTORY = listOf(R.id.bt_hist0, R.id.bt_hist1, R.id.bt_hist2, R.id.bt_hist3, R.id.bt_hist4)
        val KEYS = mapOf(
            '0' to R.id.bt_0, '1' to R.id.bt_1, '2' to R.id.bt_2, '3' to R.id.bt_3, '4' to R.id.bt_4,
            '5' to R.id.bt_5, '6' to R.id.bt_6, '7' to R.id.bt_7, '8' to R.id.bt_8, '9' to R.id.bt_9,
            '.' to R.id.bt_point, '%' to R.id.bt_percent, '(' to R.id.bt_bracket, ')' to R.id.bt_bracket,
            '÷' to R.id.bt_divide, '/' to R.id.bt_divide, '×' to R.id.bt_multiply, '*' to R.id.bt_multiply,
            '-' to R.id.bt_minus, '+' to R.id.bt_plus, '=' to R.id.bt_equal, 'C' to R.id.bt_c,
            '<' to R.id.ibt_backspace, 'π' to R.id.bt_pi, '^' to R.id.bt_square, '√' to R.id.bt_root,
            '!' to R.id.bt_fact, 'm' to R.id.bt_mod, 'E' to R.id.ibt_more,
        )
    }
}
