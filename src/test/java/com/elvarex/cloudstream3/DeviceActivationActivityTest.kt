package com.elvarex.cloudstream3

import android.view.View
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvarex.cloudstream3.utils.JetstreamEndpoints
import com.elvarex.cloudstream3.utils.LicenseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.net.ServerSocket

@RunWith(AndroidJUnit4::class)
class DeviceActivationActivityTest {

    @Test
    fun showsDeviceIdAndPlanErrorWhenTheBackendIsDown() {
        val closedPort = ServerSocket(0).use { it.localPort }
        JetstreamEndpoints.setCustomBaseUrl("http://127.0.0.1:$closedPort")

        val activity = Robolectric.buildActivity(DeviceActivationActivity::class.java).setup().get()

        val deviceId = activity.findViewById<TextView>(R.id.deviceIdText).text.toString()
        assertEquals(LicenseManager.getDeviceId(activity), deviceId)
        val error = activity.findViewById<TextView>(R.id.plansErrorText)
        idleUntil { error.visibility == View.VISIBLE }
        assertEquals(
            "Gagal memuat paket dari server. Silakan periksa koneksi atau coba lagi.",
            error.text.toString()
        )
        assertTrue(activity.findViewById<View>(R.id.plansRetryBtn).isShown)
    }
}
