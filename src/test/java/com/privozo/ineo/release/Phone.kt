package com.privozo.ineo.release

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Runs the main looper, with real time for the HTTP calls, until done() or about 5 s. */
fun idleUntil(done: () -> Boolean = { false }) {
    // 200 rounds of 25 ms sleep is about 5 s, plus the time spent idling.
    repeat(200) {
        // Runs only the main looper's tasks; the HTTP calls run on real IO threads, hence the
        // sleep.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
}

/**
 * The start: plays the phone (Robolectric) for MainActivity against the server at -Dserver.url.
 * Given -Dlogin.user and -Dlogin.password, types them and presses getUser, then prints the screen.
 * Not a *Test class, so `mvn test` leaves it out; the README runs it with -Dtest=Phone.
 */
@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits only for a reachable ping; with the server down it gives up after about 5 s.
        idleUntil { activity.isPingable }
        val user = System.getProperty("login.user")
        if (user != null) {
            activity.findViewById<EditText>(R.id.username).setText(user)
            // With no login.password given, an empty password is typed.
            activity.findViewById<EditText>(R.id.password).setText(System.getProperty("login.password", ""))
            activity.findViewById<Button>(R.id.getUser).performClick()
            idleUntil { ShadowToast.getTextOfLatestToast() != null || activity.selectDeviceList.adapter.count > 0 }
        }
        // Moves the clock on by 10 s, so at least one refresh is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        idleUntil { activity.selectDeviceList.adapter.count > 0 }

        val banner = activity.findViewById<TextView>(R.id.server_status_banner)
        if (banner.visibility == View.VISIBLE) println("Banner: ${banner.text}")
        val list: ListView = activity.selectDeviceList
        if (activity.loginLayout.visibility == View.VISIBLE) println("Login form shown")
        if (list.visibility == View.VISIBLE) {
            println("Station list shown:")
            for (i in 0 until list.adapter.count) {
                // A null convertView makes the adapter inflate a fresh row.
                val row = list.adapter.getView(i, null, list)
                println("  " + listOf(R.id.station_label, R.id.zone_label, R.id.station_state)
                    .joinToString(" | ") { row.findViewById<TextView>(it).text })
            }
        }
        // The latest toast of the whole run, which may come from the login.
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
    }
}
