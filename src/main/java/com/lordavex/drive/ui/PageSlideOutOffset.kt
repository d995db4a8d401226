package com.lordavex.drive.ui

internal object PageSlideOutOffset : Function1<Int, Int> {
  override fun invoke(fullWidth: Int): Int {
    // Negating first keeps the size equal to PageSlideInOffset: 1000 gives -41, against 41.
    return -fullWidth / 24;
  }
}
