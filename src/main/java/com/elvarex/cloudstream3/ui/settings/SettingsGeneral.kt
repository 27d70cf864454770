/*
 * Lets the user add copies of loaded providers under a new name and URL. A copy is stored as a
 * CustomSite holding the parent's class name, name, URL and language. All copies are saved as one
 * JSON array under a single key. showAddOrDelete leads to showAdd, which goes through
 * askNameAndUrl to addClone, or to showDelete. addClone builds a fresh instance of the parent's
 * class, sets its fields, stores the site and puts the instance into APIHolder.apis. loadStored
 * can only restore a copy once its parent class is among the loaded providers.
 */
package com.elvarex.cloudstream3.ui.settings

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.Composable
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.utils.BaseComposeFragment
import com.elvarex.cloudstream3.utils.DataStore.getKey

/** The general settings' fragment; its companion keeps the bypass sites. */
class SettingsGeneral : BaseComposeFragment() {
    @Composable
    override fun Content() = settingsGeneralContent()

    /** A loaded provider ([parentJavaClass]) cloned under another [name] and [url]. */
    data class CustomSite(
        val parentJavaClass: String,
        val name: String,
        val url: String,
        val lang: String,
    )

    /**
     * Companion members work from CommonActivity.activity or CloudStreamApp.context, so they need
     * no fragment instance.
     */
    companion object {
        private const val CUSTOM_SITES_KEY = "custom_sites"

        /** The stored bypass sites. */
        fun getCurrent(): List<CustomSite> =
            CloudStreamApp.context?.getKey<Array<CustomSite>>(CUSTOM_SITES_KEY, null)?.toList()
                ?: emptyList()

        private fun save(sites: List<CustomSite>) =
            CloudStreamApp.setKey(CUSTOM_SITES_KEY, sites.toTypedArray())

        /** Picks a loaded provider, then asks a name and URL and adds the clone. */
        fun showAdd() {
            val activity = CommonActivity.activity ?: return
            // The snapshot is taken under the lock and sorted by name, so the dialog's index
            // `which` picks the same entry from apis.
            val apis = APIHolder.apis.withLock { APIHolder.apis.toList() }.sortedBy { it.name }
            AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                .setTitle(R.string.add_site_pref)
                .setItems(apis.map { it.name }.toTypedArray()) { _, which ->
                    askNameAndUrl(activity, apis[which])
                }
                .show()
        }

        /** Offers adding a site or deleting one of the stored sites. */
        fun showAddOrDelete() {
            val activity = CommonActivity.activity ?: return
            AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                .setTitle(R.string.pref_category_bypass)
                .setItems(arrayOf(activity.getString(R.string.add_site_pref), "Hapus situs")) { _, which ->
                    if (which == 0) showAdd() else showDelete(activity)
                }
                .show()
        }

        private fun showDelete(activity: Activity) {
            // The list is read once; the clicked index refers to this snapshot, not to a later
            // stored state.
            val sites = getCurrent()
            AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                .setTitle("Hapus situs")
                .setItems(sites.map { "${it.name} (${it.url})" }.toTypedArray()) { _, which ->
                    val site = sites[which]
                    // List minus removes only the first entry equal in all four fields.
                    save(sites - site)
                    // Every loaded provider carrying the site's name is unloaded, the clone
                    // included.
                    APIHolder.apis.withLock { APIHolder.apis.removeAll { it.name == site.name } }
                }
                .show()
        }

        private fun askNameAndUrl(activity: Activity, parent: MainAPI) {
            val name = EditText(activity).apply { hint = "Nama" }
            val url = EditText(activity).apply { hint = "URL (https://…)" }
            val fields = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 16, 48, 0)
                addView(name)
                addView(url)
            }
            AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                .setTitle(parent.name)
                .setView(fields)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val siteName = name.text.toString().trim()
                    // Trailing '/' characters are dropped before the text becomes mainUrl.
                    val siteUrl = url.text.toString().trim().trimEnd('/')
                    // An empty name, or a URL not starting with "http" ("https" passes), closes
                    // the dialog and adds nothing.
                    if (siteName.isEmpty() || !siteUrl.startsWith("http")) return@setPositiveButton
                    // The clone keeps the parent's language; only the name and URL come from the
                    // user.
                    addClone(parent, CustomSite(parent.javaClass.name, siteName, siteUrl, parent.lang))
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        /** Each stored site whose parent class is loaded is loaded again (after the plugins load). */
        fun loadStored() {
            val loaded = APIHolder.apis.withLock { APIHolder.apis.toList() }
            for (site in getCurrent()) {
                // Sites whose parent class is not loaded are skipped and stay stored. store=false
                // avoids rewriting the storage that was just read.
                loaded.firstOrNull { it.javaClass.name == site.parentJavaClass }?.let { addClone(it, site, store = false) }
            }
        }

        /** A new instance of the parent's class under the site's name and URL, stored and loaded. */
        private fun addClone(parent: MainAPI, site: CustomSite, store: Boolean = true) {
            try {
                // This needs a public no-argument constructor; without one it throws, and because
                // of the order of steps nothing is then stored or loaded.
                val clone = parent.javaClass.getDeclaredConstructor().newInstance().apply {
                    name = site.name
                    mainUrl = site.url
                    lang = site.lang
                }
                // The stored list is keyed by name: a site with the same name is replaced and the
                // new one goes last.
                if (store) save(getCurrent().filter { it.name != site.name } + site)
                // Removing by name before adding, both under one lock, leaves one loaded provider
                // per site name.
                APIHolder.apis.withLock {
                    APIHolder.apis.removeAll { it.name == site.name }
                    APIHolder.apis.add(clone)
                }
            } catch (t: Throwable) {
                // Any failure, such as reflection errors or property setters throwing, is only
                // logged.
                logError(t)
            }
        }
    }
}
