/*
 * Turns a grid index into the key of the item there.
 */
package com.lordavex.drive.ui

class OrbitalGridItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
	override fun invoke(idx: Int): Any? = key(items[idx])
}
