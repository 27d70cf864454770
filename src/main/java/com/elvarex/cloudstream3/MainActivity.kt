/*
 * Starts the app. It applies the stored locale, restores the cached licence state, then loads
 * plugins and verifies the licence in the background. A loop refreshes announcements every five
 * minutes. Only one dialog shows at a time: lockDialog and modalDialog track it, and each dialog's
 * dismiss listener starts the next step of the chain. The licence filter narrows APIHolder.apis
 * and keeps the removed providers in filteredOutApis, so a later licence change can give them
 * back.
 */
package com.elvarex.cloudstream3

import android.Manifest
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil3.load
import com.elvarex.cloudstream3.databinding.DialogAnnouncementBinding
import com.elvarex.cloudstream3.databinding.DialogDeviceActivationBinding
import com.elvarex.cloudstream3.databinding.DialogFreePaywallBinding
import com.elvarex.cloudstream3.databinding.DialogTrialWelcomeBinding
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.plugins.PluginManager
import com.elvarex.cloudstream3.ui.activation.ActivationFormat
import com.elvarex.cloudstream3.ui.settings.ReferralDialog
import com.elvarex.cloudstream3.ui.settings.getCurrentLocale
import com.elvarex.cloudstream3.utils.Announcement
import com.elvarex.cloudstream3.utils.AnnouncementManager
import com.elvarex.cloudstream3.utils.Coroutines.ioSafe
import com.elvarex.cloudstream3.utils.DataStore
import com.elvarex.cloudstream3.utils.DataStore.setKey
import com.elvarex.cloudstream3.utils.Event
import com.elvarex.cloudstream3.utils.FreePaywallManager
import com.elvarex.cloudstream3.utils.InAppUpdater.runAutoUpdate
import com.elvarex.cloudstream3.utils.LicenseManager
import com.elvarex.cloudstream3.utils.LicenseResponse
import com.fasterxml.jackson.core.type.TypeReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import qrcode.QRCode
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The app's start: hosts the settings screens, checks the licence and chains the modals that
 * follow (lock dialog, announcements, free paywall, referral prompt, trial welcome).
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /** Fired when the loaded providers changed, so the home screen renders again. */
        val reloadHomeEvent = Event<Boolean>()

        private const val TRIAL_WELCOME_SHOWN_KEY = "jetstream_trial_welcome_shown"
        private const val PENDING_TRIAL_WELCOME_KEY = "jetstream_trial_welcome_pending"
        /**
         * 5 × 60,000 ms = 300,000 ms between announcement refreshes.
         */
        private const val ANNOUNCEMENT_POLL_MS = 5 * 60_000L
        /**
         * The provider left for unlicensed users when the cached licence names no non-blank trial
         * provider.
         */
        private const val FREE_PROVIDER = "Sarangfilm"

        /**
         * Shared by all instances. Both deleteFileOnExit and onDestroy touch it only while holding
         * its own monitor.
         */
        private val filesToDelete = mutableSetOf<File>()

        /** The file is deleted when the main screen finishes. */
        fun deleteFileOnExit(file: File) {
            synchronized(filesToDelete) { filesToDelete += file }
        }
    }

    /**
     * verifyLicense sets it to true through compareAndSet, so a second check cannot start while
     * one is running. The announcement loop waits while it is true.
     */
    val isCheckingLicense = AtomicBoolean(false)
    /**
     * The licence lock dialog. Its dismiss listener clears the field only if this dialog is still
     * the current one.
     */
    var lockDialog: Dialog? = null
    /**
     * Direct announcements queued on the first loop pass. maybeShowPendingDirectAnnouncement shows
     * them one at a time, only when no dialog is up.
     */
    val pendingDirectAnnouncements = ArrayDeque<Announcement>()

    /** The announcement, paywall or trial welcome on screen. */
    private var modalDialog: Dialog? = null
    /**
     * Limits on-open announcements to one per activity instance.
     */
    private var onOpenShown = false
    /**
     * Volatile because loadPlugins runs the filter from an IO coroutine while applyLicenseState
     * writes the field.
     */
    @Volatile
    private var isLicensedState = false

    /** Providers the licence filter took out of APIHolder.apis, kept to be given back. */
    private val filteredOutApis = mutableListOf<MainAPI>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before setContentView, so the layout inflates with the chosen language.
        applyLocale()
        super.onCreate(savedInstanceState)
        // Set here and again in onResume, so toasts and browser launches have an activity to use.
        CommonActivity.activity = this
        setContentView(R.layout.activity_main)

        // The cached licence decides the filter at once, before the network check finishes.
        applyLicenseState(LicenseManager.initFromCache())
        // Unlicensed too: the filter then leaves the free provider.
        loadPlugins()
        verifyLicense()
        ioSafe { LicenseManager.ping(this@MainActivity) }
        // The modals wait for the licence check, so its lock dialog comes first. At start the
        // engagement flow leads; its end shows the on-open and the queued direct announcements.
        lifecycleScope.launch {
            // Marks the initial pass. Only that pass refreshes the paywall config and starts the
            // engagement chain; later passes only poll.
            var first = true
            while (isActive) {
                val fresh = withContext(Dispatchers.IO) {
                    if (first) FreePaywallManager.refreshConfig(this@MainActivity)
                    AnnouncementManager.refresh()
                    // Checked every 100 ms on the IO dispatcher. A lock dialog from the licence
                    // check therefore comes before any announcement modal.
                    while (isCheckingLicense.get()) delay(100)
                    // Each new direct announcement is posted as a notification and marked seen.
                    // onEach returns the same list, which becomes fresh.
                    AnnouncementManager.newDirect(this@MainActivity).onEach {
                        AnnouncementManager.notifyDirect(this@MainActivity, it)
                        AnnouncementManager.markSeen(this@MainActivity, it)
                    }
                }
                // The first pass queues the announcements for the engagement chain. Later passes
                // hand them to AnnouncementPollingUpdate.
                if (first) {
                    pendingDirectAnnouncements += fresh
                    EngagementFlowAction(this@MainActivity).run()
                } else {
                    AnnouncementPollingUpdate(fresh, this@MainActivity).run()
                }
                first = false
                delay(ANNOUNCEMENT_POLL_MS)
            }
        }
        ioSafe { runAutoUpdate() }
        // Direct announcements reach the notification shade only with this permission (API 33+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }

    override fun onResume() {
        super.onResume()
        CommonActivity.activity = this
    }

    override fun onDestroy() {
        // Cleared only if it still points here, because a newer activity may already have set
        // itself in onResume.
        if (CommonActivity.activity === this) CommonActivity.activity = null
        lockDialog?.dismiss()
        modalDialog?.dismiss()
        // Files are deleted only when the activity is really finishing. A recreation for a
        // configuration change keeps them.
        if (isFinishing) synchronized(filesToDelete) {
            filesToDelete.forEach { it.delete() }
            filesToDelete.clear()
        }
        super.onDestroy()
    }

    /**
     * A blank code keeps the system locale. Otherwise both the JVM default locale and this
     * activity's resources switch to the chosen one.
     */
    private fun applyLocale() {
        val code = getCurrentLocale(this)
        if (code.isBlank()) return
        val locale = Locale.forLanguageTag(code)
        Locale.setDefault(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(
            resources.configuration.apply { setLocale(locale) },
            resources.displayMetrics
        )
    }

    // ── Licence ─────────────────────────────────────────────────────────────

    private fun verifyLicense() {
        // A call made while a check is running returns at once, so at most one verify runs at a
        // time.
        if (!isCheckingLicense.compareAndSet(false, true)) return
        ioSafe {
            val response = LicenseManager.verify(this@MainActivity)
            // The result is applied on the UI thread through LicenseStateUpdate.
            runOnUiThread(LicenseStateUpdate(this@MainActivity, response, lifecycleScope))
        }
    }

    /**
     * Runs on IO. It downloads and registers plugins, filters the new list by licence, then fires
     * the home reload on the UI thread.
     */
    private fun loadPlugins() = ioSafe {
        PluginManager.___DO_NOT_CALL_FROM_A_PLUGIN_downloadNotExistingPluginsAndLoad(
            this@MainActivity,
            AutoDownloadMode.All
        )
        applyApisLicenseFilter()
        runOnUiThread(ReloadHomeEventTask())
    }

    /**
     * The state is stored before filtering, because the filter reads it.
     */
    fun applyLicenseState(isLicensed: Boolean) {
        isLicensedState = isLicensed
        applyApisLicenseFilter()
    }

    /** Licensed: every loaded provider. Otherwise only the licence's trial provider. */
    fun applyApisLicenseFilter() {
        // The licence's trialProvider is used when it is non-blank, otherwise FREE_PROVIDER. Names
        // are compared case-insensitively.
        val free = LicenseManager.cachedLicense?.trialProvider?.takeIf { it.isNotBlank() } ?: FREE_PROVIDER
        APIHolder.apis.withLock {
            // Merges back the providers removed earlier, with duplicates removed by name. Example:
            // unlicensed, apis [A, Sarangfilm] leaves apis [Sarangfilm] and filteredOutApis [A]. A
            // later licensed call rebuilds [Sarangfilm, A] and keeps both.
            val all = (APIHolder.apis + filteredOutApis).distinctBy { it.name }
            val kept = if (isLicensedState) all else all.filter { it.name.equals(free, ignoreCase = true) }
            filteredOutApis.clear()
            // Replaced rather than appended, so it holds exactly what this call removed.
            filteredOutApis += all.filter { it !in kept }
            // Clearing and refilling both happen under the lock, so readers that use withLock
            // never see the list empty.
            APIHolder.apis.clear()
            APIHolder.apis += kept
        }
    }

    /**
     * Runs LicenseStateUpdate directly on the caller's thread instead of posting it.
     */
    fun refreshLicenseFromSettings(response: LicenseResponse) {
        LicenseStateUpdate(this, response, lifecycleScope).run()
    }

    fun showDeviceActivationDialog() {
        startActivity(
            Intent(this, DeviceActivationActivity::class.java)
                .putExtra(DeviceActivationActivity.EXTRA_FORCE_SHOW, true)
        )
    }

    /**
     * Replaces any lock dialog already on screen. Does nothing once the activity is finishing or
     * destroyed.
     */
    fun showLockDialog(response: LicenseResponse) {
        if (isFinishing || isDestroyed) return
        lockDialog?.dismiss()
        val binding = DialogDeviceActivationBinding.inflate(layoutInflater)
        val deviceId = LicenseManager.getDeviceId(this)
        binding.dialogStatusBadge.text =
            if (response.status.equals("EXPIRED", ignoreCase = true)) "BERAKHIR" else "BELUM AKTIF"
        binding.dialogMessageText.text = response.message?.takeIf { it.isNotBlank() }
            ?: "Perangkat ini belum memiliki lisensi aktif. Aktifkan lisensi atau mulai uji coba gratis."
        binding.dialogDeviceIdText.text = deviceId
        // Both the button and its container copy the device ID to the clipboard and toast it.
        val copy = View.OnClickListener {
            (getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                ?.setPrimaryClip(ClipData.newPlainText("Device ID", deviceId))
            CommonActivity.showToast(getString(R.string.license_copied_toast, deviceId), Toast.LENGTH_SHORT)
        }
        binding.dialogCopyButton.setOnClickListener(copy)
        binding.dialogCopyContainer.setOnClickListener(copy)
        // If the QR code fails to render, the error is logged and the QR section is hidden; the
        // dialog still shows.
        try {
            val qr = QRCode.ofSquares().withColor(Color.BLACK).withBackgroundColor(Color.WHITE).build(deviceId)
            binding.dialogQrImage.setImageBitmap(qr.render().nativeImage() as Bitmap)
        } catch (e: Throwable) {
            logError(e)
            binding.dialogQrSection.visibility = View.GONE
        }
        binding.dialogCheckStatusBtn.setOnClickListener {
            CommonActivity.showToast(R.string.license_checking, Toast.LENGTH_SHORT)
            // Calls verifyLicense again, which ignores the tap while a check is still running.
            verifyLicense()
        }
        binding.dialogTrialBtn.setOnClickListener {
            startActivity(Intent(this, DeviceActivationActivity::class.java))
        }
        val dialog = AlertDialog.Builder(this, R.style.AlertDialogCustom)
            .setView(binding.root)
            .create()
        // On dismissal, lockDialog is cleared only if this dialog is still current, then the
        // engagement chain starts again.
        dialog.setOnDismissListener {
            if (lockDialog === dialog) lockDialog = null
            EngagementFlowAction(this).run()
        }
        lockDialog = dialog
        dialog.show()
    }

    // ── Modals ──────────────────────────────────────────────────────────────

    private fun isModalShowing() = modalDialog?.isShowing == true || lockDialog?.isShowing == true

    /**
     * Every announcement, paywall and trial modal goes through here. The dialog becomes
     * modalDialog. Dismissal clears it, if it is still current, and then runs onClosed, the next
     * step of the chain.
     */
    private fun showModal(root: View, onClosed: Runnable): Dialog {
        val dialog = AlertDialog.Builder(this, R.style.AlertDialogCustom).setView(root).create()
        dialog.setOnDismissListener {
            if (modalDialog === dialog) modalDialog = null
            onClosed.run()
        }
        modalDialog = dialog
        dialog.show()
        return dialog
    }

    /**
     * Reads a string preference as JSON. A missing key or a value that does not parse reads as
     * false.
     */
    private fun readFlag(key: String, type: TypeReference<Boolean>): Boolean =
        DataStore.getSharedPrefs(this).getString(key, null)
            ?.let { runCatching { mapper.readValue(it, type) }.getOrNull() } ?: false

    /**
     * Returns if the welcome was already shown. If another dialog is up or the activity is
     * finishing, it sets the pending flag so maybeShowPendingTrialWelcome can try again.
     */
    fun maybeShowTrialWelcome(response: LicenseResponse) {
        if (readFlag(TRIAL_WELCOME_SHOWN_KEY, TrialWelcomeTypeRef())) return
        if (isModalShowing() || isFinishing) {
            setKey(PENDING_TRIAL_WELCOME_KEY, true)
            return
        }
        showTrialWelcome(response)
    }

    fun maybeShowPendingTrialWelcome() {
        // Clears the pending flag before retrying. The retry uses the cached licence, and nothing
        // shows when there is none.
        if (!readFlag(PENDING_TRIAL_WELCOME_KEY, PendingTrialWelcomeTypeRef()) || isModalShowing()) return
        setKey(PENDING_TRIAL_WELCOME_KEY, false)
        LicenseManager.cachedLicense?.let { maybeShowTrialWelcome(it) }
    }

    private fun showTrialWelcome(response: LicenseResponse) {
        // Marked shown before the dialog appears, so every later call returns early.
        setKey(TRIAL_WELCOME_SHOWN_KEY, true)
        val binding = DialogTrialWelcomeBinding.inflate(layoutInflater)
        // Prefers the remaining-time text. Otherwise it uses "Berlaku hingga" plus the expiry
        // date, and an empty string when neither can be formatted.
        binding.trialExpiryText.text = ActivationFormat.formatTrialRemaining(response.expiresAt)
            ?: ActivationFormat.formatExpiryDate(response.expiresAt)?.let { "Berlaku hingga $it" }
            ?: ""
        val dialog = showModal(binding.root, TrialWelcomeDialogAction(this))
        binding.trialStartBtn.setOnClickListener { dialog.dismiss() }
        binding.trialVipBtn.setOnClickListener {
            dialog.dismiss()
            showDeviceActivationDialog()
        }
    }

    /** One on-open announcement a start: every_open ones come back at the next start. */
    fun showOnOpenAnnouncementIfAny() {
        // While a dialog is up it returns without using the one slot, so a later call can still
        // show it.
        if (onOpenShown || isModalShowing()) return
        AnnouncementManager.nextOnOpenAnnouncement(this)?.let {
            onOpenShown = true
            showAnnouncement(it)
        }
    }

    fun maybeShowPendingDirectAnnouncement() {
        if (isModalShowing()) return
        // Takes at most one queued announcement per call and leaves the rest in the queue.
        pendingDirectAnnouncements.removeFirstOrNull()?.let { showAnnouncement(it) }
    }

    private fun showAnnouncement(announcement: Announcement) {
        if (isFinishing || isDestroyed) return
        // Marked seen as soon as it is shown, before the user closes it.
        AnnouncementManager.markSeen(this, announcement)
        val binding = DialogAnnouncementBinding.inflate(layoutInflater)
        // TYPE_DIRECT announcements (case-insensitive) get PENTING; every other type gets
        // PENGUMUMAN.
        binding.announcementBadge.text =
            if (announcement.type.equals(AnnouncementManager.TYPE_DIRECT, true)) "PENTING" else "PENGUMUMAN"
        binding.announcementTitle.text = announcement.title.orEmpty()
        binding.announcementBody.text = announcement.body.orEmpty()
        // A blank image or action URL counts as none and hides its view.
        val image = announcement.imageUrl?.takeIf { it.isNotBlank() }
        binding.announcementImage.visibility = if (image != null) View.VISIBLE else View.GONE
        image?.let { binding.announcementImage.load(it) }
        val action = announcement.actionUrl?.takeIf { it.isNotBlank() }
        binding.announcementActionBtn.visibility = if (action != null) View.VISIBLE else View.GONE
        val dialog = showModal(binding.root, AnnouncementModalAction(this))
        // Opens the link when there is one, then closes the dialog either way.
        binding.announcementActionBtn.setOnClickListener {
            action?.let { CloudStreamApp.openBrowser(it) }
            dialog.dismiss()
        }
        binding.announcementCloseBtn.setOnClickListener { dialog.dismiss() }
    }

    /**
     * Takes at most one step. If eligible, the referral prompt shows. Otherwise unlicensed users
     * see the paywall when it is due. Otherwise the flow skips straight to the step that follows
     * the paywall.
     */
    fun maybeShowEngagementModals() {
        if (isModalShowing() || isFinishing || isDestroyed) return
        if (ReferralDialog.isEligible(this)) {
            ReferralDialog.show(this)
        } else if (!LicenseManager.isLicensed && FreePaywallManager.shouldShow(this)) {
            // Marked shown before the paywall is inflated, so FreePaywallManager records this
            // display.
            FreePaywallManager.markShown(this)
            val binding = DialogFreePaywallBinding.inflate(layoutInflater)
            val dialog = showModal(binding.root, FreePaywallAction(this))
            binding.paywallUpgradeBtn.setOnClickListener {
                dialog.dismiss()
                startActivity(Intent(this, DeviceActivationActivity::class.java))
            }
            binding.paywallDismissBtn.setOnClickListener { dialog.dismiss() }
        } else {
            // No paywall this time: go on as after it (trial welcome, announcements).
            FreePaywallAction(this).run()
        }
    }
}
