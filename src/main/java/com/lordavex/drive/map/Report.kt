package com.lordavex.drive.map

/** En trafikalarm: type, emoji, position og tidspunkt (epoch-ms). */
data class Report(val type: String, val emoji: String, val lat: Double,
                  val lon: Double, val at: Long)
