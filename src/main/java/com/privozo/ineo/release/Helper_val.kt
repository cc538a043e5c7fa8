package com.privozo.ineo.release

object Helper_val {
    var isConnected = false
    /**
     * Empty until connect saves the server's token; token_exp is its expiry text.
     */
    var token = ""
    var token_exp = ""

    /** The backend server's base address: the system property server.url, else this machine. */
    var server_url: String = System.getProperty("server.url", "http://localhost:8080")
}
