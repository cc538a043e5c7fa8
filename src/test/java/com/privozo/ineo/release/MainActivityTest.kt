/*
 * Drives MainActivity under Robolectric against a real HTTP backend that runs as a separate Java
 * process from stubs/Backend.java. The tests cover the offline banner, the ping loop, login and
 * its saved session, the ordered station list, Back, and pause/resume. Each test calls start,
 * which points the shared Helper_val.server_url at that backend or at a dead port and then builds
 * the activity. idleUntil alternates looper idling with real sleeps, because the HTTP calls finish
 * on IO threads. A test that redirects server_url sets it back before any request it still relies
 * on.
 */
package com.privozo.ineo.release

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.IOException
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Nothing normally listens on port 1, so requests there fail with an IOException, which API turns
 * into its server-down handling.
 */
private const val SERVER_DOWN_URL = "http://localhost:1"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Keeping server lazy in the companion starts one backend process per test JVM, at the first
     * start() that uses the default url, and every later test shares it.
     */
    companion object {
        /** The stand-in of stubs/, started once on a free port, with its own accounts and stations. */
        private val server: String by lazy {
            // Binding port 0 and closing the socket at once yields a free port number, which is
            // passed to the backend as its first argument.
            val port = ServerSocket(0).use { it.localPort }
            val java = System.getProperty("java.home") + "/bin/java"
            // Launches Backend.java from source through the relative path stubs/, so the tests
            // must run with the project root as their working directory.
            val process = ProcessBuilder(java, "stubs/Backend.java", "$port").start()
            // The shutdown hook kills the backend when the test JVM exits, since nothing else
            // stops that process.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            // Polls /ping up to 300 times, 100 ms apart, which gives the backend roughly 30 s to
            // compile and bind before error gives up.
            repeat(300) {
                try {
                    URL("http://localhost:$port/ping").readText()
                    return@lazy "http://localhost:$port"
                } catch (e: IOException) {
                    Thread.sleep(100)
                }
            }
            error("the stand-in did not start")
        }
    }

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters, not stored values, so they follow the newest controller after a test
     * calls start a second time.
     */
    private val activity get() = controller.get()
    private val banner get() = activity.findViewById<TextView>(R.id.server_status_banner)
    private fun shown(view: View) = view.visibility == View.VISIBLE

    /**
     * The url is set before the activity is built, so its first requests already go there. The
     * wait ends once a ping has succeeded (isPingable) or the banner shows.
     */
    private fun start(url: String = server) {
        Helper_val.server_url = url
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { activity.isPingable || shown(banner) }
    }

    private fun login(password: String = "ineo2026") {
        activity.findViewById<EditText>(R.id.username).setText("technicien")
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.getUser.performClick()
        // Waits for whichever comes first: a toast on failure or a filled station list on success.
        idleUntil { ShadowToast.getTextOfLatestToast() != null || activity.selectDeviceList.adapter.count > 0 }
    }

    /** Moves Robolectric's clock on by one ping period, then waits for the calls it started. */
    private fun nextPing(until: () -> Boolean) {
        // idleFor advances the main looper's clock by 5 s and runs the tasks due by then, such as
        // the next ping. Its reply arrives from a real thread, hence the idleUntil that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idleUntil(until)
    }

    @Test
    fun startsOnLoginFormWithWarningWithoutNetwork() {
        val connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info, Helper.isInternetAvailable returns false, and the test
        // expects the no-internet banner to show rather than the server one.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        start()
        assertTrue(shown(banner))
        assertEquals("⚠ Vous n'êtes pas connecté à internet.", banner.text.toString())
        assertTrue(shown(activity.loginLayout))
        assertTrue(!shown(activity.title) && !shown(activity.selectDeviceList))
    }

    @Test
    fun bannerFollowsThePing() {
        start()
        assertTrue(!shown(banner))
        // Swapping the url between pings is enough, because API reads Helper_val.server_url on
        // every request.
        Helper_val.server_url = SERVER_DOWN_URL
        nextPing { shown(banner) }
        assertEquals("⚠ Le serveur ne répond pas.", banner.text.toString())
        Helper_val.server_url = server
        nextPing { !shown(banner) }
        assertTrue(!shown(banner))
    }

    @Test
    fun loginStoresSessionAndShowsStationList() {
        start()
        login()
        assertTrue(!shown(activity.loginLayout) && shown(activity.title) && shown(activity.selectDeviceList))
        val preferences = activity.getSharedPreferences("onetApp", Context.MODE_PRIVATE)
        assertEquals(Helper_val.token, preferences.getString("token", ""))
        assertTrue(Helper_val.token.isNotEmpty() && preferences.getString("tokenExp", "")!!.endsWith("UTC"))
    }

    @Test
    fun badPasswordOrServerDownGiveToasts() {
        start()
        login(password = "faux")
        assertEquals("Utilisateur ou mot de passe non valide.", ShadowToast.getTextOfLatestToast())
        assertTrue(shown(activity.loginLayout))
        // A second start builds a fresh activity aimed at the dead port, so connect fails with an
        // IOException and the offline toast is expected.
        start(SERVER_DOWN_URL)
        login()
        assertEquals("Serveur hors ligne, réessayer plus tard.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stationsShowByZoneThenStationPriorityAndRefresh() {
        start()
        login()
        val list = activity.selectDeviceList
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        val labels = rows.map { it.findViewById<TextView>(R.id.station_label).text.toString() }
        // This order comes from zone_priority and then station_priority in the backend's
        // stations.txt, so editing that file changes the expected list.
        assertEquals(listOf("Capteur C1", "Bassin B1", "Vanne V1", "Pompe P2", "Pompe P1"), labels)
        assertEquals("Zone Est", rows[0].findViewById<TextView>(R.id.zone_label).text.toString())
        assertEquals("Anomalie", rows[0].findViewById<TextView>(R.id.station_state).text.toString())
        // Ten seconds of looper time lets the periodic refresh run again. Keeping five entries
        // means a refresh must replace the list, not append to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        idleUntil { activity.listDeviceInfo.size == 5 }
        assertEquals(5, activity.listDeviceInfo.size)
    }

    @Test
    fun refreshPausesWhileServerIsDownAndResumes() {
        start()
        login()
        Helper_val.server_url = SERVER_DOWN_URL
        // isRunning is expected to drop after a failed ping, pausing the station refresh, and to
        // come back after a successful one.
        nextPing { !activity.isRunning }
        assertTrue(!activity.isRunning)
        Helper_val.server_url = server
        nextPing { activity.isRunning }
        assertTrue(activity.isRunning)
    }

    @Test
    fun backGoesToLoginFormThenCloses() {
        start()
        login()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shown(activity.loginLayout) && !shown(activity.selectDeviceList))
        // The first Back only returns to the login form, and only the second finishes the
        // activity.
        assertTrue(!activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resumeKeepsValidSessionAndDropsExpiredOne() {
        start()
        login()
        controller.pause().resume()
        assertTrue(shown(activity.selectDeviceList) && !shown(activity.loginLayout))
        controller.pause()
        // Writes an expiry one minute in the past in the backend's French pattern, so that on
        // resume the saved session counts as expired.
        val expired = ZonedDateTime.now(ZoneId.of("UTC")).minusMinutes(1)
        activity.getSharedPreferences("onetApp", Context.MODE_PRIVATE).edit().putString("tokenExp",
            DateTimeFormatter.ofPattern("EEEE dd/MM/yyyy HH:mm:ss z", Locale.FRENCH).format(expired)).commit()
        controller.resume()
        assertTrue(shown(activity.loginLayout) && !shown(activity.selectDeviceList))
    }

    @Test
    fun pauseStopsBothLoopsAndResumePingsAtOnce() {
        start()
        login()
        // Logging in again after Back keeps a single refresh loop, which pause can stop.
        activity.onBackPressedDispatcher.onBackPressed()
        // performClick reuses the username and password still in the fields from the earlier
        // login.
        activity.getUser.performClick()
        idleUntil { shown(activity.selectDeviceList) }
        controller.pause()
        Helper_val.server_url = SERVER_DOWN_URL
        // Thirty seconds of looper time while paused would cover several pings and refreshes. The
        // 500 ms sleep and the second idle catch any reply still in flight.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // No banner and still five stations, even with the url dead, show that neither loop ran
        // while the activity was paused.
        assertTrue(!shown(banner))
        assertEquals(5, activity.listDeviceInfo.size)
        controller.resume()
        // Resume is expected to ping straight away, without waiting a full period, so the dead url
        // brings the banner back.
        idleUntil { shown(banner) }
        assertTrue(shown(banner))
    }
}
