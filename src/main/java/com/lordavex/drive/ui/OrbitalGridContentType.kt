/*
 * Turns a grid index into the content type of the item there.
 */
package com.lordavex.drive.ui

class OrbitalGridContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any?  {
   override fun invoke(index: Int): Any? = contentType(items[index])
}
