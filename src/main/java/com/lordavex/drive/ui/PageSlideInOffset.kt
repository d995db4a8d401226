/*
 * Gives an offset of the width divided by 24 in integers: 1000 gives 41.
 */
package com.lordavex.drive.ui

internal object PageSlideInOffset : Function1<Int, Int> {
  override fun invoke(fullWidth: Int): Int {
    return fullWidth / 24;
  }
}
