package com.lordavex.drive.ui

/** Base of the node tree; every node exposes its width. */
sealed class Node { abstract val w: Float }
