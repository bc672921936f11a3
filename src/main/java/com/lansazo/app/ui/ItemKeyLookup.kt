/*
 * Maps a list index to the key computed for the element at that index.
 */
package com.lansazo.app.ui

class ItemKeyLookup(private val key: (Any) -> Any, private val items: List<Any>): (Int) -> Any {
  override fun invoke(index: Int) = key(items[index])
}
