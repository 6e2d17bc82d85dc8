/*
 * Threshold set through CloudX.setLogLevel; the order matters, since later entries are less
 * verbose.
 */
package io.cloudx.sdk

/**
 * Log levels, from the most verbose; [NONE] turns logging off.
 */
enum class CloudXLogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    NONE,
}
