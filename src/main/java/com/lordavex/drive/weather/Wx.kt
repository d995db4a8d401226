/*
 * Weather categories that WeatherNow derives from numeric codes for display.
 */
package com.lordavex.drive.weather

enum class Wx { CLEAR, CLOUDS, FOG, RAIN, THUNDER, SNOW, HAIL, NONE }
