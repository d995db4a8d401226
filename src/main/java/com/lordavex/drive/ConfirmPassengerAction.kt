package com.lordavex.drive

/** Confirm the passenger. */
internal class ConfirmPassengerAction(
    private val controller: DriveController,
) : () -> Unit {
    override fun invoke() {
        // Takes no input; confirming is left entirely to the controller.
        controller.confirmPassenger()
    }
}
