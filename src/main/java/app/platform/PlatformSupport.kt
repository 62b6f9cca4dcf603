package app.platform

/** A token for the task queue that a channel's handler runs on. */
class PlatformSupport
