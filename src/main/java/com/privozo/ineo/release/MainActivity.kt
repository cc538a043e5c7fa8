/*
 * Runs a login screen that, once the server accepts the credentials, switches to a device list
 * that reloads from the server. Two main-thread handlers drive the repeating work. The ping loop,
 * started in onResume, checks for internet, calls API.api_ping, and gets its answer back through
 * pingResult. The device loop clears listDeviceInfo and calls API.api_getDevices. addStation and
 * refreshList add rows and push a sorted copy to the adapter. The isRunning and isRunningPing
 * flags keep each handler to one chain, Helper_val.isConnected decides whether the device loop may
 * start, and the token saved by saveToken is read back in onResume to expire the session.
 */
package com.privozo.ineo.release

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * Set only by pingResult, so the login button refuses to call the API until a ping has
     * succeeded.
     */
    private var isServerOnline: Boolean = false
    private var isRunningPing: Boolean = false

    /**
     * Mirrors the last ping result and is used to decide whether the banner may be hidden when
     * internet is present.
     */
    internal var isPingable: Boolean = false

    private lateinit var sharedPreferences: SharedPreferences

    internal lateinit var getUser: Button

    internal lateinit var loginLayout: View
    internal lateinit var title: View
    internal lateinit var selectDeviceList: ListView
    internal var listDeviceInfo = mutableListOf<InfoDevice>()
    /**
     * The adapter is built at field init with listDeviceInfo, and refreshList later hands it a
     * sorted copy through updateData.
     */
    private val adapter = DeviceAdapter(this, listDeviceInfo)

    private val handler = Handler(Looper.getMainLooper()) // Gère la boucle toutes les 10 sec
    private val handlerPing = Handler(Looper.getMainLooper()) // Gère la boucle toutes les 5 sec
    /**
     * Assigned only by the start functions; the running flags keep the stop functions from
     * touching these lateinit fields before assignment, which would throw.
     */
    private lateinit var runnable: Runnable
    private lateinit var runnablePing: Runnable
    internal var isRunning = false // Évite de lancer plusieurs fois la boucle

    private lateinit var username: EditText
    private lateinit var password: TextInputEditText
    /**
     * Kept in sync with the two fields by the TextWatchers below, so the click handler always
     * reads the latest input.
     */
    internal var user = ""
    internal var pwd = ""

    internal var isInternet = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dashboard)

        Helper.askPerm(this)

        // Starting disconnected means neither pingResult nor onResume starts the device loop until
        // a login succeeds.
        Helper_val.isConnected = false

        // Vérification de la connexion Internet

        val bannerText = findViewById<TextView>(R.id.server_status_banner)

        if (!hasInternet()) {
            bannerText.visibility = View.VISIBLE
            bannerText.text = "⚠ Vous n'êtes pas connecté à internet."
            isInternet = false
        } else {
            // At creation isPingable is still false, so with internet the banner stays hidden
            // until the first ping result decides it.
            if (!isPingable) {
                bannerText.visibility = View.GONE
            }
            isInternet = true
        }

        // Activer le mode plein écran
        val rootView = findViewById<View>(R.id.rootView)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Ajouter un padding pour gérer les insets
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only top and bottom come from the system bars; left and right keep the layout's own
            // padding, so content no longer sits under the bars in edge-to-edge mode.
            view.setPadding(view.paddingLeft, systemBars.top, view.paddingRight, systemBars.bottom)
            // Returning the insets unconsumed lets child views receive them too.
            insets
        }
        // Dessiner l'arrière-plan des barres système
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        val insetsController = WindowCompat.getInsetsController(window, rootView)
        insetsController.isAppearanceLightStatusBars = true // Icônes sombres
        insetsController.isAppearanceLightNavigationBars = true // Icônes sombres

        // Changer la couleur des barres système
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.black)

        loginLayout = findViewById(R.id.loginLayout)
        title = findViewById(R.id.title)
        selectDeviceList = findViewById(R.id.selectDeviceList)
        selectDeviceList.adapter = adapter

        username = findViewById(R.id.username)
        username.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                user = username.text.toString()
            }
        })

        password = findViewById(R.id.password)
        password.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                pwd = password.text.toString()
            }
        })

        getUser = findViewById(R.id.getUser)

        // Logique pour le bouton
        getUser.setOnClickListener {
            if (isServerOnline) {
                lifecycleScope.launch {
                    val res = API.connect(user, pwd, this@MainActivity)
                    // Only the exact string "OK" counts as success; any other value from
                    // API.connect shows the invalid-credentials toast.
                    if (res == "OK") {
                        Helper_val.isConnected = true
                        title.visibility = View.VISIBLE
                        selectDeviceList.visibility = View.VISIBLE
                        loginLayout.visibility = View.GONE
                        getUser.visibility = View.GONE
                        // A loop left running (Back keeps it, or a second tap got here first)
                        // is kept, so handler never holds two chains.
                        if (!isRunning) {
                            startRepeatingTask()
                            isRunning = true
                        }
                    } else {
                        Toast.makeText(
                            this@MainActivity,
                            "Utilisateur ou mot de passe non valide.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } else {
                Toast.makeText(
                    this@MainActivity,
                    "Serveur hors ligne, réessayer plus tard.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Charger SharedPreferences pour restaurer les données de connexion
        sharedPreferences = getSharedPreferences("onetApp", MODE_PRIVATE)

        // Ajout du callback pour gérer le bouton retour
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Going back to the login view does not stop the device loop; only finishing the
                // activity leaves the screen.
                if (Helper_val.isConnected) {
                    // Réinitialise l'état de connexion et redirige vers l'écran de connexion
                    Helper_val.isConnected = false
                    title.visibility = View.GONE
                    selectDeviceList.visibility = View.GONE
                    loginLayout.visibility = View.VISIBLE
                    getUser.visibility = View.VISIBLE
                } else {
                    // Si déjà sur l'écran de connexion, quitte l'application
                    finish()
                }
            }
        })
    }

    internal fun hasInternet(): Boolean {
        return Helper.isInternetAvailable(this)
    }

    /**
     * May be called off the main thread, so all view and flag changes are posted to the UI thread.
     * For example, a failed ping while logged in shows info and stops the device loop, and the
     * next successful ping restarts it at once because isRunning was reset.
     */
    fun pingResult(isJoinnable: Boolean, info: String = "") {
        runOnUiThread {
            val bannerText = findViewById<TextView>(R.id.server_status_banner)
            isPingable = isJoinnable
            if (isJoinnable) {
                bannerText.visibility = View.GONE
                isServerOnline = true
                if (!isRunning && Helper_val.isConnected) {
                    startRepeatingTask()
                    isRunning = true
                }
            } else {
                bannerText.visibility = View.VISIBLE
                bannerText.text = info
                isServerOnline = false
                if (isRunning) {
                    stopRepeatingTask()
                    isRunning = false
                }
            }
        }
    }

    /**
     * Only appends the row; the list on screen changes when refreshList is called.
     */
    fun addStation(
        id_station: Int,
        station_label: String,
        zone_label: String,
        station_state: String,
        zone_priority: Int,
        station_priority: Int
    ) {
        runOnUiThread {
            listDeviceInfo.add(
                InfoDevice(
                    id_station = id_station,
                    station_label = station_label,
                    zone_label = zone_label,
                    station_state = station_state,
                    zone_priority = zone_priority,
                    station_priority = station_priority
                )
            )
        }
    }

    fun refreshList() {
        runOnUiThread {
            // Zone priority first, then station priority, both descending: zone 2/station 1 comes
            // before zone 1/station 5. sortedWith is stable, so full ties keep insertion order.
            val sortedList =
                listDeviceInfo.sortedWith(compareByDescending<InfoDevice> { it.zone_priority }
                    .thenByDescending { it.station_priority })
            adapter.updateData(sortedList)
        }
    }

    fun saveToken(token: String, tokenExp: String) {
        // Sauvegarder le token, tokenExp, et isConnected dans SharedPreferences
        val editor = sharedPreferences.edit()
        editor.putString("token", token)
        editor.putString("tokenExp", tokenExp)
        // Stores the connection flag as it is at call time, not as a parameter.
        editor.putBoolean("isConnected", Helper_val.isConnected) // Sauvegarder l'état de connexion
        editor.apply()
    }

    private fun startRepeatingPing(delay: Long = 5000) {
        runnablePing = object : Runnable {
            override fun run() {
                // launch does not block, so the repost below happens right away and ticks stay
                // delay apart whatever the ping takes.
                lifecycleScope.launch {
                    val bannerText = findViewById<TextView>(R.id.server_status_banner)
                    if (!hasInternet()) {
                        bannerText.visibility = View.VISIBLE
                        bannerText.text = "⚠ Vous n'êtes pas connecté à internet."
                        isInternet = false
                    } else {
                        if (isPingable) {
                            bannerText.visibility = View.GONE
                        }
                        isInternet = true
                    }
                    if (isInternet) {

                        // The ping is skipped with no internet, so pingResult is not called and
                        // isServerOnline keeps its last value.
                        API.api_ping(this@MainActivity)
                    }
                }
                handlerPing.postDelayed(this, delay) // Réexécute après delay ms
            }
        }
        handlerPing.post(runnablePing) // Démarrer immédiatement
    }

    private fun stopRepeatingPing() {
        handlerPing.removeCallbacks(runnablePing)
    }

    private fun startRepeatingTask(delay: Long = 10000) {
        runnable = object : Runnable {
            override fun run() {
                lifecycleScope.launch {
                    // Cleared on every tick because addStation only appends; without this each
                    // reload would add the same stations again.
                    listDeviceInfo.clear()
                    API.api_getDevices(this@MainActivity)
                }
                handler.postDelayed(this, delay) // Réexécute après `delay` ms
            }
        }
        handler.post(runnable) // Démarrer immédiatement
    }

    private fun stopRepeatingTask() {
        handler.removeCallbacks(runnable)
    }

    override fun onResume() {
        super.onResume()
        // Stopping first and then restarting always leaves exactly one ping chain and runs a ping
        // immediately on every resume.
        if (isRunningPing) {
            stopRepeatingPing()
            isRunningPing = false
        }
        if (!isRunningPing) {
            startRepeatingPing()
            isRunningPing = true
        }
        Helper_val.token = sharedPreferences.getString("token", "").toString()
        Helper_val.token_exp = sharedPreferences.getString("tokenExp", "").toString()
        // Empty means no token was saved, so the expiry check is skipped and the screen state is
        // left as is.
        if (Helper_val.token_exp != "") {
            // Expects a French day name, date, time and zone, in the form written to tokenExp.
            val parsedDate = ZonedDateTime.parse(
                Helper_val.token_exp,
                DateTimeFormatter.ofPattern("EEEE dd/MM/yyyy HH:mm:ss z", Locale.FRENCH)
            )
            val now = ZonedDateTime.now(ZoneOffset.UTC)
            println("parsedDate = $parsedDate")
            println("now = $now")

            // Before expiry, a logged-in session resumes the device loop. After expiry it is
            // forced back to the login view. An exactly equal instant matches neither branch.
            if (now.isBefore(parsedDate)) {
                if (!isRunning && Helper_val.isConnected) {
                    startRepeatingTask()
                    isRunning = true
                }
            } else if (now.isAfter(parsedDate)) {
                Helper_val.isConnected = false
                title.visibility = View.GONE
                selectDeviceList.visibility = View.GONE
                loginLayout.visibility = View.VISIBLE
                getUser.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Both loops stop while the activity is not in the foreground. onResume restarts the ping, and
     * the device loop comes back through pingResult or the token check.
     */
    override fun onPause() {
        super.onPause()
        if (isRunning) {
            stopRepeatingTask()
            isRunning = false
        }
        if (isRunningPing) {
            stopRepeatingPing()
            isRunningPing = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Normally already stopped by onPause, so these guards usually find the flags false.
        if (isRunning) {
            stopRepeatingTask()
            isRunning = false
        }
        if (isRunningPing) {
            stopRepeatingPing()
            isRunningPing = false
        }
    }

    /**
     * One row of the device list; the two priority fields set its order in refreshList.
     */
    data class InfoDevice(
        val id_station: Int,
        val station_label: String,
        val zone_label: String,
        val station_state: String,
        val zone_priority: Int,
        val station_priority: Int
    )
}
