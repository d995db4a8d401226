package com.lordavex.drive

import android.view.View
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties

/**
 * Every semantics node, merged as a user sees it, of the ComposeView [view], read without a Compose test rule.
 * Robolectric's window draws no frames, so the layout pass a device's next frame makes is made first.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun composeNodes(view: View): List<SemanticsNode> {
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    val root = (view as ComposeView).getChildAt(0) as ViewRootForTest
    root.measureAndLayoutForTest()
    return all(root.semanticsOwner.rootSemanticsNode)
}

/** The texts a node shows, its merged children's included. */
fun SemanticsNode.texts() = config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text }

/** Those texts as one, ", " between them. */
fun SemanticsNode.text() = texts().joinToString()

/** Whether a node of [view] shows [text]. */
fun shows(view: View, text: String) = composeNodes(view).any { text in it.texts() }

/** Invokes the click action of the first node of [view] that shows [text] (on the main thread, as a tap does). */
fun tap(view: View, text: String) = composeNodes(view).first { text in it.texts() }.config[SemanticsActions.OnClick].action!!.invoke()
