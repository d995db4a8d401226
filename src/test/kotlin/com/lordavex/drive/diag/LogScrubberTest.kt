/*
 * Feeds LogScrubber.scrub sample lines and checks each placeholder it writes and what it must
 * leave alone.
 */
package com.lordavex.drive.diag

import org.junit.Assert.assertEquals
import org.junit.Test

class LogScrubberTest {
    private fun s(raw: String) = LogScrubber.scrub(raw)

    @Test fun emailsGoExceptTheSupportAddress() {
        // The support address is kept even in upper case and comes out as
        // LogScrubber.SUPPORT_EMAIL.
        assertEquals("<EMAIL> wrote to ${LogScrubber.SUPPORT_EMAIL}", s("a.b@x.example wrote to ${LogScrubber.SUPPORT_EMAIL.uppercase()}"))
    }

    @Test fun coordinatesGoButVersionsAndTimesStay() {
        assertEquals("lat=<COORD> lon:<COORD>", s("lat=36.08 lon: -75.74"))
        assertEquals("at <COORD>,<COORD>", s("at 36.085120, -75.741234"))
        // Version numbers, clock times and short decimals such as 1.2,3.4 pass through.
        assertEquals("v1.16.10 at 12:30, 1.2,3.4", s("v1.16.10 at 12:30, 1.2,3.4"))
    }

    @Test fun userContentAndSecretsGo() {
        assertEquals("Searching \"<REDACTED>\"", s("Searching \"pizza\""))
        assertEquals("Routing to <REDACTED>\nnext", s("Routing to 1 Main St\nnext"))
        assertEquals("Message from <REDACTED>", s("Message from Mom: hi"))
        assertEquals("token=<REDACTED>&q=<REDACTED>", s("token=ab1&q=tea"))
        // The network name and its trailing space become <SSID>.
        assertEquals("Wi-Fi: <SSID>· ok", s("Wi-Fi: HomeNet · ok"))
        assertEquals("password=<REDACTED>", s("password=hunter2"))
        assertEquals("Authorization:<REDACTED>\nCookie:<REDACTED>\nok", s("Authorization: Bearer ab1\nCookie: a=1; b=2\nok"))
    }

    @Test fun deviceAndNetworkIdentifiersGo() {
        assertEquals("<MAC> <IP> 127.0.0.1", s("AA:BB:CC:DD:EE:FF 192.168.1.20 127.0.0.1"))
        // Only the formatted number goes; ten bare digits stay, as does the loopback address
        // above.
        assertEquals("call <PHONE>, id 5551234567", s("call (555) 123-4567, id 5551234567"))
        assertEquals("<STORAGE_PATH> ok", s("/storage/emulated/0/Download/x.apk ok"))
        // Empty input gives empty output.
        assertEquals("", s(""))
    }
}
