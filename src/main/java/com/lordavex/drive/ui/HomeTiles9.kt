/*
 * A no-argument callback object whose empty body has no effect.
 */
package com.lordavex.drive.ui

internal object HomeTiles9 : Function0<Unit> {
    override fun invoke() {
    }
}
