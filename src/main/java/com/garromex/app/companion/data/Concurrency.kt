package com.garromex.app.companion.data

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// App-lifetime IO scope; the SupervisorJob keeps one failing child from cancelling the others.
internal val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

// Fire-and-forget off-thread work, run in a coroutine named [name].
fun background(name: String, block: () -> Unit): Job =
    backgroundScope.launch(CoroutineName(name)) { block() }
