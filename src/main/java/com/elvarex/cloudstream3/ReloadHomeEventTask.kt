package com.elvarex.cloudstream3

/**
 * Pushes a Home-tab reload once all plugins are loaded.
 */
internal class ReloadHomeEventTask : Runnable {
    override fun run() {
        // Same call, with false, that LicenseStateUpdate makes after plugin loading.
        MainActivity.reloadHomeEvent.invoke(false)
    }
}
