/*
 * Picks the animation used whenever the drive pages switch; the carSurface flag fixed at
 * construction decides every transition, and the scope passed in is not read.
 */
package com.lordavex.drive.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

internal class CarSurfaceTransition(private final val carSurface: Boolean) : Function1<AnimatedContentTransitionScope<DrivePage>, ContentTransform> {
  // On the car surface a short cross-fade only; elsewhere fade combined with a small horizontal slide.
  override fun invoke(scope: AnimatedContentTransitionScope<DrivePage>): ContentTransform {
    // The car branch uses 90 ms tweens on both sides, so the pages overlap briefly; otherwise the
    // incoming page fades in on a spring with stiffness 400 while the outgoing one uses the
    // default fadeOut.
    return if(carSurface) fadeIn(tween(90)) togetherWith fadeOut(tween(90)) else (fadeIn(spring(stiffness = 400.0F)) + slideInHorizontally(initialOffsetX = PageSlideInOffset)) togetherWith (fadeOut() + slideOutHorizontally(targetOffsetX = PageSlideOutOffset));
  }
}
