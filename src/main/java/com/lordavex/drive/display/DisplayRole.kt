/*
 * Names the role assigned to each display, such as driver or rear passenger.
 */
package com.lordavex.drive.display

/**
 * DisplayRouter gives the default display PRIMARY_DRIVER and every other display REAR_PASSENGER.
 */
enum class DisplayRole { PRIMARY_DRIVER, REAR_PASSENGER, CLUSTER, UNKNOWN }
