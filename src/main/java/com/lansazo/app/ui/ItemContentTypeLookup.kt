/*
 * Maps a list index to the content type of the element at that index, which may be null.
 */
package com.lansazo.app.ui

class ItemContentTypeLookup(private val contentType: (Any) -> Any?, private val items: List<Any>): (Int) -> Any? {
  override fun invoke(index: Int) = contentType(items[index])
}
