package com.lordavex.drive.wire

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * AA byte pipe over an open USB accessory's file descriptor (the AOA bulk endpoints).
 *
 * A reader thread buffers the IN endpoint continuously; callers write and then
 * collect what arrived with [waitDrain].
 */
class AoaBulkIo(pfd: ParcelFileDescriptor, log: (String) -> Unit) : StreamAaIo(
    FileInputStream(pfd.fileDescriptor), FileOutputStream(pfd.fileDescriptor), "AOA", "aoa-bulk-rx", 0, log,
)
