package com.lordavex.drive.ui

import com.lordavex.drive.media.MessageFeed

/** Dismiss the message feed. */
internal object DismissMessageFeedOnClick : () -> Unit {
    /**
     * Stateless singleton; dismissal is delegated entirely to MessageFeed.
     */
    override fun invoke() { MessageFeed.dismiss() }
}
