package com.garromex.app.cloud

/** Someone else stored a newer save for this game; this is the head that won. */
class CloudConflict(val head: CloudHead?) : Exception("the cloud save moved")
