package io.cloudx.sdk.internal.connectioninfo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.permissions.ContextPermissionProvider
import io.cloudx.sdk.internal.permissions.PermissionProvider
import io.cloudx.sdk.internal.util.ContextSingleton

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Retrieves network connectivity information including connection type.
 *
 * This provider detects whether the device is connected via WiFi, Ethernet, or mobile network,
 * and returns detailed connection information for the device info collector.
 *
 * Privacy Note:
 * - Uses ACCESS_NETWORK_STATE permission (required)
 * - Uses READ_PHONE_STATE / READ_BASIC_PHONE_STATE permission (optional, only for detailed mobile type)
 * - Returns categorized connection types, not specific carrier or SSID
 */
internal class ConnectionInfoProvider(
    private val connectivityManager: ConnectivityManager,
    private val telephonyManager: TelephonyManager?,
    private val hasTelephony: Boolean,
    private val buildInfo: BuildInfoProvider,
    private val permissionProvider: PermissionProvider,
    private val logger: CloudXLogger = CXLogger.forComponent("ConnectionInfoProvider")
) {

    // Track if we've logged the SecurityException warning to avoid spamming logs
    private val telephonySecurityExceptionLogged = AtomicBoolean(false)

    /**
     * Gets current connection information.
     *
     * Returns null if:
     * - No active network connection
     * - Active network lacks internet capability
     * - Missing ACCESS_NETWORK_STATE permission
     * - Unable to determine connection state
     *
     * @return ConnectionInfo with detected connection type, or null if unavailable
     */
    fun getConnectionInfo(): ConnectionInfo? {
        // Any failure in the lookup yields null instead of throwing, so callers only ever handle a
        // missing value.
        return try {
            getModernConnectionInfo()
        } catch (e: SecurityException) {
            logger.e("Missing permission to access network state", e)
            null
        } catch (e: Exception) {
            logger.e("Error getting connection info: ${e.javaClass.simpleName}", e)
            null
        } catch (e: LinkageError) {
            logger.e("Error getting connection info: ${e.javaClass.simpleName}", e)
            null
        }
    }

    /**
     * Connection info using NetworkCapabilities.
     */
    private fun getModernConnectionInfo(): ConnectionInfo? {
        val activeNetwork = connectivityManager.activeNetwork
        if (activeNetwork == null) {
            logger.d("No active network")
            return null
        }

        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        if (capabilities == null) {
            logger.d("No network capabilities for active network")
            return null
        }

        // Check if we actually have internet capability (not just connected to local network)
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            logger.d("Network lacks internet capability")
            return null
        }

        // A captive portal (hotel WiFi login page, etc.) would have NET_CAPABILITY_VALIDATED = false
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            // We'll still report the connection type even if not yet validated
            logger.d("Network not yet validated (may be captive portal or initial connection)")
        }

        // Branch order matters: a network reporting both WiFi and cellular transports is classed
        // as WIFI.
        val connectionType = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                ConnectionType.WIFI
            }

            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                ConnectionType.Ethernet
            }

            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                getMobileConnectionType()
            }

            else -> {
                ConnectionType.Unknown
            }
        }

        return ConnectionInfo(connectionType = connectionType)
    }

    /**
     * Gets detailed mobile connection type.
     *
     * Requires READ_BASIC_PHONE_STATE on Tiramisu and above, READ_PHONE_STATE otherwise.
     * Falls back to MobileUnknown if permission denied or telephony unavailable.
     * A SecurityException despite granted permission is logged only once, using compareAndSet.
     */
    private fun getMobileConnectionType(): ConnectionType {
        // Either condition alone is enough to skip the telephony query, since create may leave the
        // manager null even when the feature exists.
        if (!hasTelephony || telephonyManager == null) {
            return ConnectionType.MobileUnknown
        }

        // The basic permission is only checked from Tiramisu on, so an app holding only
        // READ_PHONE_STATE there reports MobileUnknown.
        val permission = if (buildInfo.isAtLeastTiramisu()) {
            Manifest.permission.READ_BASIC_PHONE_STATE
        } else {
            Manifest.permission.READ_PHONE_STATE
        }

        if (!permissionProvider.isGranted(permission)) {
            return ConnectionType.MobileUnknown
        }

        // At this point we know the permission is granted, so a SecurityException
        // indicates a device quirk; it is logged once at DEBUG level.
        return try {
            // dataNetworkType is only read from Nougat on; older releases fall back to the
            // deprecated networkType.
            val networkType = if (buildInfo.isAtLeastNougat()) {
                telephonyManager.dataNetworkType
            } else {
                @Suppress("DEPRECATION")
                telephonyManager.networkType
            }
            ConnectionType.fromNetworkType(networkType)
        } catch (e: SecurityException) {
            // Permission was granted but still got SecurityException - device quirk
            // Log once at DEBUG level to avoid spam
            if (telephonySecurityExceptionLogged.compareAndSet(false, true)) {
                logger.d("Telephony network type unavailable despite granted permission")
            }
            ConnectionType.MobileUnknown
        } catch (e: Exception) {
            logger.e("Error getting mobile network type", e)
            ConnectionType.MobileUnknown
        }
    }

    companion object {
        /**
         * Used only by create, which runs before an instance (and its own logger) exists.
         */
        private val logger = CXLogger.forComponent("ConnectionInfoProvider")

        /**
         * The singleton always uses a fresh default BuildInfoProvider; tests inject their own
         * through create instead.
         */
        private val singleton = ContextSingleton { context ->
            create(context, BuildInfoProvider())
        }

        fun instance(context: Context) = singleton.get(context)

        fun create(
            context: Context,
            buildInfo: BuildInfoProvider = BuildInfoProvider(),
        ): ConnectionInfoProvider {
            // This cast throws if the service is absent, and create does not catch that failure.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // Check if device has telephony feature before getting telephonyManager
            val hasTelephony = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
            val telephonyManager = if (hasTelephony) {
                // A device may declare the telephony feature yet fail to return the service; this
                // leaves the manager null so mobile type falls back to MobileUnknown.
                try {
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                } catch (e: Exception) {
                    logger.w("Telephony feature present but service unavailable", e)
                    null
                }
            } else {
                null
            }

            return ConnectionInfoProvider(
                connectivityManager = connectivityManager,
                telephonyManager = telephonyManager,
                hasTelephony = hasTelephony,
                buildInfo = buildInfo,
                permissionProvider = ContextPermissionProvider(context),
            )
        }
    }
}
