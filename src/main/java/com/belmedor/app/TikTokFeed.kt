/*
 * Read-only snapshot of a feed: account name, enable flag, state and status texts, worker health
 * flag and its comments.
 */
package com.belmedor.app

data class TikTokFeed(
    val username: String,
    val enabled: Boolean,
    val state: String,
    val title: String,
    val detail: String,
    val workerOk: Boolean,
    val comments: List<TtComment>
)
