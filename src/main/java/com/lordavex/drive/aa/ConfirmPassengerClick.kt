/*
 * Click handler that forwards a passenger confirmation to the drive controller.
 */
package com.lordavex.drive.aa

import com.lordavex.drive.DriveController

internal class ConfirmPassengerClick(
    private val controller: DriveController,
) : () -> Unit {
    override fun invoke() { controller.confirmPassenger() }
}
