/*
 * Checks a permission through ContextCompat on every call, with no caching, so a grant or a revoke
 * shows up on the next call.
 */
package io.cloudx.sdk.internal.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Asks the app's [context] for each permission at the time of the call. */
class ContextPermissionProvider(private val context: Context) : PermissionProvider {
    override fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
