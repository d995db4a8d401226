/*
 * Adapts an item-based span function to the index-based form a lazy grid expects, looking the item
 * up in items by index.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class AppDrawerGridItemSpan(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
	override fun invoke(
		scope: LazyGridItemSpanScope,
		idx: Int
	): GridItemSpan = span(scope, items[idx])
}
