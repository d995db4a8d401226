package com.lordavex.drive.aa

import android.content.pm.ApplicationInfo

import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.SessionInfo
import androidx.car.app.validation.HostValidator

/**
 * Android Auto entry point. Release builds accept the known Android Auto /
 * Automotive hosts (phone, DHU, or a car head unit) from the library's host
 * allowlist; debuggable builds accept any connecting host.
 */
class AmniCarAppService : CarAppService() {
    override fun createHostValidator(): HostValidator {
        // The debuggable flag decides: any host is accepted in debug builds, and otherwise only
        // hosts on the library's sample allowlist.
        return if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }
    override fun onCreateSession(): Session = AmniCarSession()
    /**
     * Both overloads build a fresh session, and SessionInfo is not used.
     */
    override fun onCreateSession(sessionInfo: SessionInfo): Session = AmniCarSession()
}
