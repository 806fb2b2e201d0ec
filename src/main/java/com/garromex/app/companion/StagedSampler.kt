/*
 * Declares an empty internal object with no members or behaviour.
 */
package com.garromex.app.companion

internal object StagedSampler
