package com.garromex.app.cloud

/**
 * A player's friend code and name, with their friend count and friend limit.
 */
data class FriendInfo(
    val code: String,
    val name: String,
    val friends: Int,
    val max: Int,
)
