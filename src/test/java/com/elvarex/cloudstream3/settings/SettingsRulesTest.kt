package com.elvarex.cloudstream3.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.network.PreferenceDns
import com.elvarex.cloudstream4.AppSettings
import com.mihon.presentation.settings.Preference.PreferenceGroup
import com.mihon.presentation.settings.Preference.PreferenceItem.InfoPreference
import com.mihon.presentation.settings.Preference.PreferenceItem.TextPreference
import com.mihon.presentation.settings.SettingsData
import com.mihon.presentation.settings.searchSettings
import kotlinx.collections.immutable.persistentListOf
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.net.InetAddress
import java.util.Base64

@RunWith(AndroidJUnit4::class)
class SettingsRulesTest {
    @Test
    fun searchMatchesTitleOrSummaryIgnoringCaseAndSkipsHiddenRows() {
        val screen = SettingsData(
            "Umum",
            listOf(
                PreferenceGroup(
                    "Unduhan",
                    persistentListOf(TextPreference("Lokasi unduhan", "Folder"), TextPreference("Optimasi baterai", visible = false)),
                ),
                InfoPreference("Catatan hukum"),
            ),
            7,
        )
        fun find(query: String) = searchSettings(screen, query).map { listOf(it.title, it.breadcrumbs, it.highlightKey, it.navigation) }
        val download = listOf(listOf("Lokasi unduhan", "Umum > Unduhan", "Lokasi unduhan", 7))
        assertEquals(download, find("FOLDER"))
        assertEquals(download, find("lokasi"))
        assertEquals(listOf(listOf("Catatan hukum", "Umum", "Catatan hukum", 7)), find(" hukum "))
        assertEquals(emptyList<Any>(), find("baterai"))
        assertEquals(emptyList<Any>(), find(" "))
    }

    @Test
    fun dnsChoiceIsTheResolverAskedFirst() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val asked = mutableListOf<String>()
        // Answers every DNS-over-HTTPS query itself: the loopback address for A, nothing for AAAA.
        val bootstrap = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            asked += request.url.host
            val query = Base64.getUrlDecoder().decode(request.url.queryParameter("dns"))
            val reply = query.copyOf().also { it[2] = (it[2].toInt() or 0x80).toByte() }
            val body = if (query[query.size - 3] != 1.toByte()) reply else {
                reply.also { it[7] = 1 } + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) +
                    InetAddress.getLoopbackAddress().address
            }
            Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(body.toResponseBody("application/dns-message".toMediaType())).build()
        }.build()
        val dns = PreferenceDns(bootstrap)
        val names = context.resources.getStringArray(R.array.dns_pref)
        context.resources.getIntArray(R.array.dns_pref_values).forEachIndexed { i, value ->
            AppSettings(context).general.dns.set(value)
            asked.clear()
            // The system resolver (0) knows localhost; the others answer through the interceptor.
            val addresses = dns.lookup(if (value == 0) "localhost" else "jetstream.com")
            assertEquals(listOf(InetAddress.getLoopbackAddress()), addresses)
            assertEquals(names[i], if (value == 0) emptyList() else listOf(names[i].lowercase()),
                asked.distinct().map { host -> names[i].lowercase().takeIf { it in host } ?: host })
        }
    }
}
