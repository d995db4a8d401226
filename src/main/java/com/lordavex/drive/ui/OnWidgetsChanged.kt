/*
 * No-op widgets change handler; the passed widget list is never read.
 */
package com.lordavex.drive.ui

private object OnWidgetsChanged : (List<DashWidget>) -> Unit {
    override fun invoke(w: List<DashWidget>) {}
}
