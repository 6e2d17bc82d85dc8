package io.cloudx.sdk.internal.connectioninfo

/** The device's active network connection. */
data class ConnectionInfo(
    val connectionType: ConnectionType,
)
