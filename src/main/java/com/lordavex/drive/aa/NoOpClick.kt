/*
 * Stateless click handler whose invocation does nothing.
 */
package com.lordavex.drive.aa

internal object NoOpClick : () -> Unit {
    override fun invoke() {}
}
