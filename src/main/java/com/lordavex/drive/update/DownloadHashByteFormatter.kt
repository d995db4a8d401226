package com.lordavex.drive.update

/** Formats one digest byte as two lowercase hex digits. */
internal val DownloadHashByteFormatter: (Byte) -> CharSequence = { b ->
    "%02x".format(b.toInt() and 0xff)
}
