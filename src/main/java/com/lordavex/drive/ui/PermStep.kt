package com.lordavex.drive.ui

import android.content.Context
import android.content.Intent

/** One wizard step = one feature. A step can cover several OS permissions. */
class PermStep(
    val key: String,
    val title: String,
    val why: String,                       // plain-English benefit
    val perms: List<String>,               // runtime perms requested together
    val check: (Context) -> Boolean,       // is the whole step satisfied
    val open: (Context) -> Intent,         // screen to open for the grant
)
