/*
 * Lets code ask whether a runtime permission is granted.
 */
package io.cloudx.sdk.internal.permissions

/** Whether the app holds a runtime permission. */
interface PermissionProvider {
    fun isGranted(permission: String): Boolean
}
