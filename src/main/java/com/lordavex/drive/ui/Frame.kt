/*
 * Enumerates button frame shapes, each carrying a string key.
 */
package com.lordavex.drive.ui

/** Button frame shape. */
enum class Frame(val amniMap: String) {
    /**
     * Each key is its entry's name in lowercase.
     */
    RECT("rect"), CIRCLE("circle"), HEX("hex"), CAPSULE("capsule")
}
