/*
 * Shared singleton callback that accepts a WebAppEntry and ignores it.
 */
package com.lordavex.drive.ui

private object HomeTilesNoOpWebAppSelect : (WebAppEntry) -> Unit {
    override fun invoke(it: WebAppEntry) {}
}
