/*
 * Forwards each app it receives unchanged to the openInMediaBox function given at construction.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.launcher.AppEntry

internal class OpenInMediaBoxHandler(private final val openInMediaBox: Function1<AppEntry, Unit>) : Function1<AppEntry, Unit> {
  override fun invoke(app: AppEntry) {
    openInMediaBox.invoke(app);
  }
}
