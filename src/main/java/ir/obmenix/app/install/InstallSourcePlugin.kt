/*
 * Reports to the web layer which store installed the app and which distribution channel it should
 * act as. getInstaller asks the package manager for the installer package and maps that package
 * name to a channel. It uses the channel declared in the build config instead whenever that
 * channel is recognized. It resolves with the final choice plus both candidates, and rejects with
 * a Persian message on any failure.
 */
package ir.obmenix.app.install

import android.os.Build

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import ir.obmenix.app.BuildConfig

import java.util.Locale

@CapacitorPlugin(name = "InstallSource")
class InstallSourcePlugin : Plugin() {
    @PluginMethod
    fun getInstaller(call: PluginCall) {
        try {
            val pm = context.packageManager
            val packageName = context.packageName
            // On API 30 and later, the installing, initiating and originating package names are
            // tried in that order. Older versions use the deprecated single lookup.
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val src = pm.getInstallSourceInfo(packageName)
                src.installingPackageName ?: src.initiatingPackageName ?: src.originatingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(packageName)
            }
            // A null installer becomes an empty string, which detectInstallerChannel maps to
            // "direct_android".
            val installerValue = installer?.trim().orEmpty()
            val inferredChannel = detectInstallerChannel(installerValue)
            val declaredChannel = normalizeDeclaredChannel(BuildConfig.DISTRIBUTION_CHANNEL)
            // The declared channel wins unless it normalized to "unknown"; for example, declared
            // "unknown" with installer "com.farsitel.bazaar" yields "bazaar".
            val channel =
                when (declaredChannel) {
                    "bazaar", "google_play", "myket", "direct_android" -> declaredChannel
                    else -> inferredChannel
                }

            val result = JSObject().apply {
                put("installer", installerValue)
                put("channel", channel)
                put("declaredChannel", declaredChannel)
                put("inferredChannel", inferredChannel)
            }
            call.resolve(result)
        } catch (t: Throwable) {
            call.reject("تشخیص کانال اپ ناموفق بود: ${t.message ?: "unknown"}")
        }
    }

    /**
     * Trims and lowercases first, so " Myket " gives "myket"; null or any unlisted value gives
     * "unknown".
     */
    private fun normalizeDeclaredChannel(value: String?): String {
        return when (value?.trim()?.lowercase(Locale.ROOT)) {
            "google_play" -> "google_play"
            "bazaar" -> "bazaar"
            "myket" -> "myket"
            "direct_android" -> "direct_android"
            else -> "unknown"
        }
    }

    /**
     * Exact match after lowercasing only, since the caller already trimmed; any other package,
     * including an empty one, counts as a direct install.
     */
    private fun detectInstallerChannel(installerValue: String): String {
        return when (installerValue.lowercase(Locale.ROOT)) {
            "com.android.vending" -> "google_play"
            "com.farsitel.bazaar" -> "bazaar"
            "ir.mservices.market" -> "myket"
            else -> "direct_android"
        }
    }
}
