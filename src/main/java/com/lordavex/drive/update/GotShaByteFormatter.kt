package com.lordavex.drive.update

internal val GotShaByteFormatter: (Byte) -> CharSequence = { b ->
    "%02x".format(b.toInt() and 0xff)
}
