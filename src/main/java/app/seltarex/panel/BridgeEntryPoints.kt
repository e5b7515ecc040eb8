package app.seltarex.panel

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Enables exactly the bridge entry points the user has turned on.
 */
object BridgeEntryPoints {

    /** Component name of the tile preferences entry point. */
    const val TILE_PREFERENCES = "app.seltarex.panel.BridgeTilePreferences"

    fun update(context: Context) {
        // Every clipboard entry point follows the clipboard switch together.
        setEnabled(context, BridgePrefs.clipboardEnabled(context))
        // The listener serves both notification mirroring and phone media.
        context.packageManager.setComponent(
            ComponentName(context, PhoneNotificationListener::class.java),
            BridgePrefs.notificationsEnabled(context) || BridgePrefs.phoneMediaEnabled(context),
        )
    }

    /** Turns the clipboard entry points on or off. */
    fun setEnabled(context: Context, on: Boolean) {
        val pm = context.packageManager
        val names = mutableListOf(
            SendToMacActivity::class.java.name,
            BridgeBootReceiver::class.java.name,
            TILE_PREFERENCES,
        )
        // Quick Settings tiles need API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The tile is named by string, unlike the others.
            names.add("app.seltarex.panel.SendClipboardTile")
        }
        for (name in names) {
            pm.setComponent(ComponentName(context.packageName, name), on)
        }
    }

    /**
     * Changes the component's state only when it differs, without killing the app. Turning off
     * returns the component to its manifest default.
     */
    private fun PackageManager.setComponent(component: ComponentName, on: Boolean) {
        // Writing only on change avoids needless package-manager updates.
        val current = getComponentEnabledSetting(component)
        when {
            // Turning on writes ENABLED whether the current state is DEFAULT or DISABLED.
            on && current != PackageManager.COMPONENT_ENABLED_STATE_ENABLED ->
                setComponentEnabledSetting(component,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
            // Turning off acts only on an explicit ENABLED and writes DEFAULT. A component already
            // at DEFAULT or DISABLED is left untouched.
            !on && current == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ->
                setComponentEnabledSetting(component,
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP)
        }
    }
}
