/*
 * Default provider for a keyboard host that always returns null.
 */
package com.lordavex.drive.ui

internal object LocalDashKeyboardDefault : Function0<DashKeyboardHost?> {

    override fun invoke(): DashKeyboardHost? {
        return null;
    }
}
