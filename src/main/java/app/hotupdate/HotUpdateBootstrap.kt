/*
 * Loads the saved hot-update state at start, decides which patch this process runs, writes the
 * state back and then marks HotUpdater initialized. The order matters: an unfinished trial is
 * rolled back first, then a pending patch becomes active on trial, then release builds verify the
 * active patch again and roll it back on any exception.
 */
package app.hotupdate

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException

/** Called once from the Application: loads the saved state and picks the patch this start runs. */
object HotUpdateBootstrap {
    @JvmStatic
    fun initialize(context: Context, config: JSONObject) = with(HotUpdater) {
        appContext = context.applicationContext
        this.config = config
        releaseMode = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0
        // A missing state.json gives an empty state; any other read or JSON error propagates out
        // of initialize.
        state = try {
            JSONObject(String(AtomicFile(File(patchesDir, "state.json")).readFully(), Charsets.UTF_8))
        } catch (_: FileNotFoundException) {
            JSONObject()
        }
        // A trial that is still open means the last start never reported healthy.
        if (state.optBoolean("trial")) rollBack()
        if (state.optString("pending").isNotEmpty()) {
            state.put("previous", state.optString("active")).put("active", state.remove("pending")).put("trial", true)
        }
        if (releaseMode && state.optString("active").isNotEmpty()) {
            try {
                verifyStoredPatch(state.optString("active"))
            } catch (_: Exception) {
                rollBack()
            }
        }
        // Debuggable builds record no running patch, whatever the state names.
        runningPatchId = if (releaseMode) state.optString("active") else ""
        persistState()
        pruneInactivePatches()
        initialized = true
    }

    /** The active patch is marked failed and the previous one runs instead. */
    private fun rollBack() = with(HotUpdater) {
        // With p1 active and nothing previous, this leaves p1 in failed and as lastRollback, an
        // empty active id and trial off.
        val failed = state.optString("active")
        state.put("failed", JSONArray(readPatchIdList("failed") + failed)).put("lastRollback", failed)
            .put("active", state.remove("previous") ?: "").put("trial", false)
    }
}
