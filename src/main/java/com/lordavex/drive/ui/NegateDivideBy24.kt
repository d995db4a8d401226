package com.lordavex.drive.ui

internal object NegateDivideBy24 : Function1<Int, Int> {
  override fun invoke(fullWidth: Int): Int {
    // Negating first keeps the size equal to DivideBy24: 1000 gives -41, against 41.
    return -fullWidth / 24;
  }
}
