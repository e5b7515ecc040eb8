package app.seltarex.panel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import android.util.LruCache
import java.io.ByteArrayOutputStream

/**
 * PNG app icons as base64 strings, cached per package. The lastUpdateTime in the key drops a
 * cached icon when the app is updated. An icon whose PNG is above {@code MAX_BYTES} is discarded
 * and the package goes into the negative set.
 */
internal object AppIcons {
    private const val PIXELS = 96
    private const val SMALL_PIXELS = 64
    private const val MAX_BYTES = 30 * 1024
    private const val RETRY_MS = 600_000L
    /**
     * Holds 60 icons, counted per entry.
     */
    private val cache = LruCache<String, String>(60)
    // Packages whose icon could not be rendered, with the time of the failure; retried after RETRY_MS.
    private val none = HashMap<String, Long>()

    /**
     * Serialises access to cache and to the plain HashMap none.
     */
    @Synchronized
    fun base64(context: Context, pkg: String): String? {
        // If the package lookup fails, the key ends in @0.
        val key = "$pkg@${installedAt(context, pkg)}"
        cache.get(key)?.let { return it }
        val failedAt = none[pkg]
        // Within 600,000 ms, ten minutes, of a failure, null is returned without rendering.
        if (failedAt != null && System.currentTimeMillis() - failedAt < RETRY_MS) return null
        // Retry at a smaller size before caching the failure.
        val result = try {
            render(context, pkg, PIXELS) ?: render(context, pkg, SMALL_PIXELS)
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            null
        }
        // Success clears any earlier failure mark.
        if (result == null) none[pkg] = System.currentTimeMillis() else {
            none.remove(pkg)
            cache.put(key, result)
        }
        return result
    }

    private fun installedAt(context: Context, pkg: String): Long = try {
        context.packageManager.getPackageInfo(pkg, 0).lastUpdateTime
    } catch (e: Exception) { 0L }

    private fun render(context: Context, pkg: String, pixels: Int): String? {
        val drawable = context.packageManager.getApplicationIcon(pkg)
        val bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, pixels, pixels)
        drawable.draw(Canvas(bitmap))
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        bitmap.recycle()
        val bytes = out.toByteArray()
        // The limit applies to the raw PNG, 30,720 bytes, so the base64 text can reach 40,960
        // characters. NO_WRAP keeps it on one line.
        return if (bytes.size > MAX_BYTES) null else Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
