package com.lordavex.drive.ui

/** Which "page" of the driving screen is showing. */
enum class DrivePage { HOME, APPS, NAV }
