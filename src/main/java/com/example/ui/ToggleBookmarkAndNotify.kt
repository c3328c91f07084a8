package com.example.ui

import com.example.data.model.PostEntity

/**
 * Flips the bookmark state of a post and notifies the user with a
 * confirmation message.
 */
internal suspend fun toggleBookmarkAndNotify(post: PostEntity, model: WorkChatViewModel) {
    // The flip is based on the caller's snapshot, so a stale post writes its current stored value.
    val newValue = !post.isBookmarked
    model.repository.setBookmarked(post.id, newValue)
    // The message is sent only after setBookmarked returns; if it throws, none is shown.
    model._events.emit(
        UiEvent.ShowMessage(
            if (newValue) "Post saved to bookmarks" else "Removed from bookmarks"
        )
    )
}
