/*
 * Key function that ignores its item and always returns null.
 */
package com.lordavex.drive.ui

private object NoKeyPrimary : (Any?) -> Void? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Void? = null
}
