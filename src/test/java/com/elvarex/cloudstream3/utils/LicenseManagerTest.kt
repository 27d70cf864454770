package com.elvarex.cloudstream3.utils

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvarex.cloudstream3.CloudStreamApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Base64

@RunWith(AndroidJUnit4::class)
class LicenseManagerTest {
    private val vip = LicenseResponse(status = "ACTIVE", isActive = true, planType = "VIP")

    @Before
    fun reset() = LicenseManager.resetForTesting()

    private fun cache(raw: String) {
        DataStore.getSharedPrefs(CloudStreamApp.context!!).edit()
            .putString(LicenseManager.LICENSE_PREFS_KEY, raw).commit()
    }

    @Test
    fun initFromCacheMigratesValidAndTier() {
        cache("""{"valid":true,"tier":"VIP"}""")
        assertTrue(LicenseManager.initFromCache())
        assertTrue(LicenseManager.cachedLicense!!.isActive)
        assertEquals("VIP", LicenseManager.cachedLicense!!.planType)

        // Migrated, but past its expiry: restored and not licensed.
        cache("""{"tier":"VIP","expires_at":"2020-01-01T00:00:00Z"}""")
        assertFalse(LicenseManager.initFromCache())
        assertEquals("VIP", LicenseManager.cachedLicense!!.planType)
        assertFalse(LicenseManager.isLicensed)
    }

    @Test
    fun isExpiredReadsExpiresAt() {
        assertTrue(LicenseManager.isExpired(LicenseResponse(expiresAt = "2020-01-01T00:00:00Z")))
        assertFalse(LicenseManager.isExpired(LicenseResponse(expiresAt = "2099-01-01T00:00:00Z")))
        assertFalse(LicenseManager.isExpired(LicenseResponse(expiresAt = "soon")))
        assertFalse(LicenseManager.isExpired(LicenseResponse()))
    }

    @Test
    fun isRepoTokenExpiredReadsTheJwtExp() {
        fun repo(exp: Long): LicenseResponse {
            val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"exp":$exp}""".toByteArray())
            return vip.copy(repoUrl = "https://repo.example/repo.json?token=h.$payload.s&x=1")
        }
        val now = System.currentTimeMillis()
        assertTrue(LicenseManager.isRepoTokenExpired(repo(now / 1000 - 60)))
        assertFalse(LicenseManager.isRepoTokenExpired(repo(now / 1000 + 3600)))
        // Milliseconds are read as such.
        assertFalse(LicenseManager.isRepoTokenExpired(repo(now + 3_600_000)))
        assertTrue(LicenseManager.isRepoTokenExpired(vip.copy(repoUrl = "https://repo.example/repo.json")))
        assertTrue(LicenseManager.isRepoTokenExpired(vip.copy(repoUrl = "https://r.example/?token=garbage")))
        assertFalse(LicenseManager.isRepoTokenExpired(vip.copy(planType = "FREE", repoUrl = "https://r.example/")))
        assertFalse(LicenseManager.isRepoTokenExpired(vip))
    }

    @Test
    fun resolveVerifyResultKeepsTheCacheOnNetworkErrors() {
        LicenseManager.resetForTesting(true, vip)
        val failed = LicenseManager.resolveVerifyResult(null, "DEV-1")
        assertEquals("NETWORK_ERROR", failed.status)
        assertTrue(failed.isActive)
        assertSame(vip, LicenseManager.cachedLicense)
        assertTrue(LicenseManager.isLicensed)

        val refused = LicenseResponse(status = "INACTIVE", isActive = false)
        LicenseManager.resolveVerifyResult(refused, "DEV-1")
        assertSame(refused, LicenseManager.cachedLicense)
        assertFalse(LicenseManager.isLicensed)
    }
}
