/*
 * Key function that ignores its argument and always returns null.
 */
package com.lordavex.drive.ui

internal object OrbitalNullKey : (Any?) -> Nothing? {
	override fun invoke(idx: Any?): Nothing? = null
}
