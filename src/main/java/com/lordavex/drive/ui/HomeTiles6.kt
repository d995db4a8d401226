/*
 * A no-argument callback object; invoking it has no effect.
 */
package com.lordavex.drive.ui

internal object HomeTiles6 : Function0<Unit> {
    override fun invoke() {
    }
}
