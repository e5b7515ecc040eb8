/*
 * Builds a settings card where the user either turns on every app at once or picks single launcher
 * apps, and saves each choice through BridgePrefs. The constructor adds a title, the master
 * switch, a search field and an empty list. load() must then be called: it scans the apps on a
 * worker thread and adds one row per package on the UI thread. The card state is the all flag, the
 * allowed set and the rows. applyAllState uses the flag to hide or show the list and search field
 * and to disable the row switches, while filter shows only the rows whose label matches the search
 * text.
 */
package app.seltarex.panel

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

/**
 * Card with the "all apps" master switch and a searchable list of the installed launcher
 * apps, each with its own toggle.
 */
class BridgeAppsCard(private val activity: Activity, private val theme: BridgeTheme) {

    val view: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = theme.roundRect(theme.card, 16, theme.cardStroke)
        setPadding(theme.dp(16), theme.dp(10), theme.dp(16), theme.dp(12))
    }
    private val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val rows = ArrayList<Row>()
    private val allowed = HashSet<String>()
    /**
     * lateinit because applyAllState reads it; the init block assigns it before the first
     * applyAllState call.
     */
    private lateinit var search: EditText
    /**
     * Read from prefs once at construction; after that the master switch listener keeps this field
     * and prefs in step.
     */
    private var all = BridgePrefs.allApps(activity)

    private class Row(val pkg: String, val label: String, val view: View)

    init {
        view.addView(TextView(activity).apply {
            text = activity.getString(R.string.bridge_apps_title)
            textSize = 17f
            setTextColor(theme.text)
            typeface = Typeface.DEFAULT_BOLD
            minimumHeight = theme.dp(40)
            gravity = Gravity.CENTER_VERTICAL
        })
        view.addView(Switch(activity).apply {
            text = activity.getString(R.string.bridge_apps_all)
            textSize = 16f
            setTextColor(theme.text)
            minimumHeight = theme.dp(48)
            isChecked = all
            setOnCheckedChangeListener { _, isChecked ->
                all = isChecked
                BridgePrefs.setAllApps(activity, isChecked)
                // Without this call the list would stay hidden or shown in its old state after the
                // flag changes.
                applyAllState()
            }
        })
        search = EditText(activity).apply {
            hint = activity.getString(android.R.string.search_go)
            isSingleLine = true
            textSize = 15f
            setTextColor(theme.text)
            setHintTextColor(theme.muted)
            background = theme.roundRect(theme.page, 10)
            setPadding(theme.dp(12), theme.dp(8), theme.dp(12), theme.dp(8))
            minimumHeight = theme.dp(48)
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) = filter(s?.toString().orEmpty())
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        view.addView(search, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = theme.dp(6); bottomMargin = theme.dp(6)
        })
        view.addView(list)
        // Runs while rows is still empty, so the list and search start hidden when all-apps mode
        // is saved as on.
        applyAllState()
    }

    /** Scans the launcher-visible apps off the main thread, then fills the list on it. */
    fun load() {
        Thread {
            val pm = activity.packageManager
            // Read on the worker thread but copied into allowed only on the UI thread, where
            // buildRow and every row listener also use that set.
            val allowedPkgs = BridgePrefs.allowedApps(activity)
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val apps = pm.queryIntentActivities(intent, 0)
                .filter { it.activityInfo.packageName != activity.packageName } // skip this app itself
                .distinctBy { it.activityInfo.packageName }
                // The icons are scaled down here, on the worker thread.
                .map { Triple(it.activityInfo.packageName,
                    it.loadLabel(pm).toString(), small(it.loadIcon(pm))) }
                .sortedWith(compareBy({ it.first !in allowedPkgs }, { it.second.lowercase() }))
            // Row views must be created and attached on the UI thread, so only the scan and icon
            // scaling run on the worker.
            activity.runOnUiThread {
                // The activity can be destroyed while the scan runs; adding views then would only
                // touch a dead screen.
                if (activity.isDestroyed) return@runOnUiThread
                // Must come before buildRow, which sets each row's initial check state from this
                // set.
                allowed.clear(); allowed.addAll(allowedPkgs)
                apps.forEach { (pkg, label, icon) ->
                    rows.add(Row(pkg, label, buildRow(pkg, label, icon)).also { list.addView(it.view) })
                }
                // New rows are built enabled and visible, so the master state and any query typed
                // during the scan must be applied again.
                applyAllState()
                filter(search.text?.toString().orEmpty())
            }
        }.start()
    }

    /** Downscales a launcher icon to 36dp; on failure the original icon is kept. */
    private fun small(icon: Drawable): Drawable = try {
        // Same 36dp as the ImageView in buildRow, so the bitmap is not scaled again when drawn.
        val px = theme.dp(36)
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        icon.setBounds(0, 0, px, px)
        icon.draw(Canvas(bmp))
        BitmapDrawable(activity.resources, bmp)
    } // Broad: an OutOfMemoryError falls back to the full-size icon instead of killing the loader.
    catch (e: Exception) {
        icon
    } catch (oom: OutOfMemoryError) {
        icon
    }

    private fun buildRow(pkg: String, label: String, icon: Drawable): View {
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, theme.dp(6), 0, theme.dp(6))
        }
        row.addView(ImageView(activity).apply {
            id = R.id.bridge_app_icon
            setImageDrawable(icon)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO // the label speaks
        }, LinearLayout.LayoutParams(theme.dp(36), theme.dp(36)))
        row.addView(TextView(activity).apply {
            id = R.id.bridge_app_label
            text = label
            textSize = 16f
            setTextColor(theme.text)
            setPaddingRelative(theme.dp(14), 0, theme.dp(8), 0)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(Switch(activity).apply {
            id = R.id.bridge_app_switch
            contentDescription = label
            isSaveEnabled = false // every row shares this id, so no saved state may be restored
            isChecked = pkg in allowed
            // Each toggle saves the whole allowed set, not just the changed package.
            setOnCheckedChangeListener { _, isOn ->
                if (isOn) allowed.add(pkg) else allowed.remove(pkg)
                BridgePrefs.setAllowedApps(activity, allowed)
            }
        })
        return row
    }

    private fun applyAllState() {
        // When all is true the per-app choices do not apply, so the list and search are hidden and
        // each row switch is disabled. The allowed set itself is left untouched.
        val v = if (all) View.GONE else View.VISIBLE
        list.visibility = v
        search.visibility = v
        rows.forEach { it.view.findViewById<Switch>(R.id.bridge_app_switch).isEnabled = !all }
    }

    private fun filter(query: String) {
        // Case-insensitive substring match on the label. For example, the query " Ma " becomes
        // "ma" and matches both "Maps" and "Camera". An empty or blank query shows every row.
        val q = query.trim().lowercase()
        rows.forEach { it.view.visibility =
            if (q.isEmpty() || it.label.lowercase().contains(q)) View.VISIBLE else View.GONE }
    }
}
