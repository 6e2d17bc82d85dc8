/*
 * Public error shape; instances come from the CloudXError factory functions.
 */
package io.cloudx.sdk

/**
 * An error the SDK reports to the publisher.
 */
interface CloudXError {
    val code: CloudXErrorCode
    val message: String
    val cause: Throwable?

    /** "CODE (number): message", for logs. */
    val formattedMessage: String
}
