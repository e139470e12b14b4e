package com.jalteria.bcalculator

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The app's start: MainActivity under Robolectric. Taps the keys that -Dkeys lists (see
 * AppDriver.KEYS, e.g. -Dkeys="12+3=") and prints the screen, and the toast that the keys brought up.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = AppDriver()
        // The check holds at once, so this is one idle(10): due main-looper work and no frames (10
        // / 16 = 0).
        app.await { true }
        // Counted before typing, so a toast from start is not printed as the keys' one.
        val toasts = ShadowToast.shownToastCount()
        app.type(System.getProperty("keys", ""))
        app.idle(1000)
        println("main window: ${app.main}")
        println("sub window:  ${app.sub}")
        println("history:     ${app.history.joinToString("  |  ")}")
        if (ShadowToast.shownToastCount() > toasts) println("toast:       ${ShadowToast.getTextOfLatestToast()}")
    }
}
