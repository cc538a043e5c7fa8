package com.privozo.ineo.release

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** HTTP calls to the backend server at Helper_val.server_url, made off the main thread. */
object API {
    private const val SERVER_DOWN = "⚠ Le serveur ne répond pas."

    /** GET path, or POST the form when there is one; returns the status code and the body. */
    private fun request(path: String, form: String? = null): Pair<Int, String> {
        // Every path starts with "/", so server_url must not end with one.
        val connection = URL(Helper_val.server_url + path).openConnection() as HttpURLConnection
        // Connect and read each give up after 3 s, so a dead server cannot hold an IO thread for
        // long.
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        // Before login the token is empty and the header is just "Bearer ".
        connection.setRequestProperty("Authorization", "Bearer " + Helper_val.token)
        if (form != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // The form must be written before responseCode is read, because reading the response
            // sends the request.
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        try {
            val code = connection.responseCode
            // inputStream throws for codes of 400 and above, so error bodies come from
            // errorStream, which may be null; then the body is "".
            val body = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            return code to body
        } finally {
            connection.disconnect()
        }
    }

    suspend fun api_ping(activity: MainActivity) = withContext(Dispatchers.IO) {
        // Refused connections and timeouts count as unreachable, as does any status other than
        // 200.
        val reachable = try {
            request("/ping").first == 200
        } catch (e: IOException) {
            false
        }
        // This runs on the IO dispatcher, not the main thread.
        activity.pingResult(reachable, SERVER_DOWN)
    }

    /** Returns "OK" once the server's token and its expiry are saved, else the reason. */
    suspend fun connect(user: String, pwd: String, activity: MainActivity): String =
        withContext(Dispatchers.IO) {
            try {
                // Encoding keeps a "&" or "=" in the user or password from splitting the form.
                val form = "user=" + URLEncoder.encode(user, "UTF-8") +
                    "&password=" + URLEncoder.encode(pwd, "UTF-8")
                val (code, body) = request("/login", form)
                // Any other status returns the raw response body as the reason.
                if (code != 200) return@withContext body
                val session = JSONObject(body)
                Helper_val.token = session.getString("token")
                // If tokenExp is missing, the new token is already set but the old expiry stays.
                Helper_val.token_exp = session.getString("tokenExp")
                activity.saveToken(Helper_val.token, Helper_val.token_exp)
                "OK"
            } catch (e: IOException) {
                SERVER_DOWN
            } catch (e: JSONException) {
                e.toString()
            }
        }

    /** Hands each station of the session to addStation, then asks for the list to be redrawn. */
    suspend fun api_getDevices(activity: MainActivity) = withContext(Dispatchers.IO) {
        try {
            val (code, body) = request("/stations")
            // On any status but 200, no station is added and the list is not redrawn.
            if (code != 200) return@withContext
            val stations = JSONArray(body)
            for (i in 0 until stations.length()) {
                val station = stations.getJSONObject(i)
                activity.addStation(
                    station.getInt("id_station"),
                    station.getString("station_label"),
                    station.getString("zone_label"),
                    station.getString("station_state"),
                    station.getInt("zone_priority"),
                    station.getInt("station_priority")
                )
            }
            // Redrawn once, after every station is added.
            activity.refreshList()
        } catch (e: IOException) {
            // the next ping tells the user that the server is down
        }
    }
}
