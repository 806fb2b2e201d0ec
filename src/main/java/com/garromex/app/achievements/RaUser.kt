/*
 * Holds the profile of the signed-in user, which RaSession sets after login.
 */
package com.garromex.app.achievements

data class RaUser(val username: String, val displayName: String, val avatarUrl: String?, val score: Int, val softcoreScore: Int)
