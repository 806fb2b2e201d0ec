package com.garromex.app.companion.ui

/**
 * Both optional fields default to null, meaning not yet started and healthy.
 */
class PackDownloadView(
  /** State-line wording. */
  val title: String,
  /** Progress line. */
  val text: String,
  /** Progress of the download; null = not yet started. */
  val working: Float? = null,
  /** Failure headline; null while healthy. */
  val error: String? = null,
)
