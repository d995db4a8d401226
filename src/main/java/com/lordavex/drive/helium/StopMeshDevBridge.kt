/*
 * Stops the mesh dev bridge by delegating to MeshDevBridgeService.stop with the caller's context.
 */
package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.wire.MeshDevBridgeService

fun stopMeshDevBridge(context: Context) = MeshDevBridgeService.stop(context)
