/*
 * Two helpers for the battery exemption. One asks PowerManager whether this package is already
 * exempt, and the other launches the system request for it.
 */
package jp.welronia.deadman.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/** True when the system already exempts this app from battery optimisation. */
internal fun isIgnoringBatteryOptimizations(context: Context): Boolean {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    // The result turns true only after the user has granted the exemption.
    return powerManager.isIgnoringBatteryOptimizations(context.packageName)
}

/**
 * Opens the system's request to exempt this package from battery optimisation.
 */
internal class BatteryOptimizationSettingsClick(private val context: Context) : () -> Unit {
    /**
     * The package: URI names this app to the system request, which handles the user's choice
     * itself.
     */
    override fun invoke() {
        context.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
        )
    }
}
