/*
 * A function object that ignores its argument and always returns null.
 */
package com.lansazo.app.ui

object DefaultItemKey: (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
