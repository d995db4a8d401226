/*
 * Click handler that passes its context to AoaProbeService.claim.
 */
package com.lordavex.drive.ui

import android.content.Context
import com.lordavex.drive.wire.AoaProbeService

internal class ClaimAoaClick(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        AoaProbeService.claim(ctx)
    }
}
