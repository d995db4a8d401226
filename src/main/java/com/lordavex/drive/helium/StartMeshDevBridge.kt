package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.wire.MeshDevBridgeService

/** Start the mesh dev bridge service. */
fun startMeshDevBridge(context: Context) = MeshDevBridgeService.start(context)
