/*
 * Plain data holder for one friend entry: uid, name, since.
 */
package com.garromex.app.cloud

data class CloudFriend(
    val uid: String,
    val name: String,
    val since: Long
)
