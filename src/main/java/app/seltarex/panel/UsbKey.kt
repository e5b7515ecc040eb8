package app.seltarex.panel

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * The USB computer's key: its certificate fingerprint and bearer token, in the file that the
 * computer pushes over the cable into the app's external files folder
 * (`adb push usb-key.json /sdcard/Android/data/app.seltarex.panel/files/`).
 */
object UsbKey {
    const val FILE = "usb-key.json"

    private fun read(context: Context): JSONObject? = try {
        File(context.getExternalFilesDir(null), FILE).takeIf { it.isFile }?.let { JSONObject(it.readText()) }
    } catch (_: Exception) { null }

    /** The USB computer's certificate fingerprint, or null when no key has been pushed. */
    fun pin(context: Context): String? = read(context)?.optString("fingerprint")?.lowercase()?.takeIf { it.length == 64 }

    /** The bearer token for the USB computer. */
    fun get(context: Context): String = read(context)?.optString("token").orEmpty()
}
