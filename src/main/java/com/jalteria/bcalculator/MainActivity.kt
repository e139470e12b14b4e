/*
 * Hosts the navigation drawer around the nav host fragment and handles drawer taps itself.
 * onCreate wires the toolbar, drawer and NavController, then compares the saved "mode" preference
 * with the current night configuration, switching day/night mode when they disagree and matching
 * the mode item and status bar icons. Tapping the mode item stores the opposite of the current
 * configuration and applies it, which recreates the activity so onCreate runs again. Other items
 * start external intents to open a link, send feedback mail or share.
 */
package com.jalteria.bcalculator

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsControllerCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.navigation.NavigationView
import java.util.Locale

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Assigned in onCreate and also given to the app bar configuration as its openable layout.
     */
    lateinit var drawerLayout: DrawerLayout
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Preferences file "set"; its int "mode" holds 0 (the default), 1 for light or 2 for dark.
     */
    private lateinit var pref: SharedPreferences

    /**
     * Maps the stored mode to the process-wide AppCompat night mode: 1 forces light, 2 forces
     * dark, and any other value, including 0, follows the system.
     */
    private fun setMode(mode: Int) {
        when (mode) {
            1 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            2 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY) //기기가 Q버전 미만일때 배터리 세이버를 켬으로써 시간에 따라 모드가 바뀌게 됌.
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        pref = getSharedPreferences("set", Context.MODE_PRIVATE)

        // The toolbar is installed as action bar so navigation can drive it, then hidden at once.
        supportActionBar?.hide()

        drawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)

        // navi_mode is the only top-level destination, and the fallback listener returns false, so
        // an unhandled up falls through to super in onSupportNavigateUp.
        appBarConfiguration = AppBarConfiguration.Builder(
            setOf(R.id.navi_mode)).setOpenableLayout(drawerLayout).setFallbackOnNavigateUpListener{false}
                .build()

        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
        // Replaces the listener set by setupWithNavController, so drawer taps reach only
        // onNavigationItemSelected.
        navView.setNavigationItemSelectedListener(this)

        val edit = pref.getInt("mode", 0)
        val item = navView.menu.findItem(R.id.navi_mode)

        // setMode runs only when the saved choice contradicts the configuration: with a dark
        // system and mode 1, light is forced, the activity recreates in light, and there 1 is not
        // 2, so it stops.
        when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> {
                item.title = getString(R.string.dark_mode)
                item.icon = getDrawable(R.drawable.ic_outline_dark_mode_24)
                if(edit == 1) setMode(1) //라이트모드 적용
                // Light icons on the dark bar; the light branch below sets dark icons.
                WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
            }
            Configuration.UI_MODE_NIGHT_NO -> {
                item.title = getString(R.string.light_mode)
                item.icon = getDrawable(R.drawable.ic_outline_light_mode_24)
                if(edit == 2) setMode(2) //다크모드 적용
                WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
            }
        }
    }

    @SuppressLint("NewApi", "DefaultLocale")
    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
            capitalize(model)
        } else {
            "${capitalize(manufacturer)} $model"
        }
    }

    /**
     * Uppercases only the first character; null or empty input yields an empty string.
     */
    private fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first).toString() + s.substring(1)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.navi_review -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url))))
            }
            R.id.navi_mode -> {
                // Toggles against the current configuration, not the stored value, so with mode 0
                // on a dark system the first tap stores 1 and forces light.
                when(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO -> { //배경 밝게/어둡게 함.
                        val t = pref.edit()
                        t.putInt("mode", 2)
                        t.apply()

                        setMode(2)
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        val t = pref.edit()
                        t.putInt("mode", 1)
                        t.apply()
                        setMode(1)
                    }
                }

            }
            R.id.navi_feedback -> {
                val email = Intent(Intent.ACTION_SEND)
                email.type = "text/plain"
                email.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.email)))
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title))
                // The body carries a fixed version string, the SDK level and the device label
                // ahead of the prompt text.
                email.putExtra(Intent.EXTRA_TEXT, "App version: v1.1.1\nOS version: "+Build.VERSION.SDK_INT+"\nDevice:"+getDeviceName()+"\n\n"+getString(R.string.email_feedback)+"\n")
                startActivity(email)
            }

            R.id.navi_share -> {
                val message = Intent()
                message.action = Intent.ACTION_SEND
                message.putExtra(Intent.EXTRA_TEXT, getString(R.string.share)+"\n" + getString(R.string.url))
                message.type = "text/plain"
                // A chooser with no title lets the user pick the sharing app each time.
                startActivity(Intent.createChooser(message, null))
            }
        }
        // Returning false leaves the tapped item unmarked as selected in the drawer.
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // Falls back to the default up handling when the NavController cannot go up.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

}
