package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.wire.ProjectionHostService

/** Start the projection host service. */
fun startProjectionHost(context: Context) = ProjectionHostService.start(context)
