/*
 * Index-to-key adapter: returns key(items[index]), throwing on an out-of-range index.
 */
package com.lordavex.drive.ui

private class KeyAtIndexSecondary(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
