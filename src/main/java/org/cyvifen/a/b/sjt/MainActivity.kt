/*
 * Registers two method channels when the Flutter host configures them. legacy_migration maps each
 * Dart call to one load or clear on a LegacyMigration helper bound to this activity. custom_tabs
 * launches a URL: the Dart options are parsed, then the URL is opened either by a plain VIEW
 * intent or by a custom-tab intent built through the helper with the activity's session map. That
 * intent is started with the start options returned with it.
 */
package org.cyvifen.a.b.sjt

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import app.legacymigration.LegacyMigration

import host.FlutterHostActivity
import host.MethodChannel

import org.json.JSONException

/** The screen that hosts Flutter: it answers the Dart side's legacy-migration and custom-tabs calls. */
class MainActivity : FlutterHostActivity() {

    /**
     * One helper bound to this activity serves both channels.
     */
    private val migration = LegacyMigration(this)

    // Custom-tabs sessions by package name.
    private val sessions = LegacyMigration(19)

    override fun configureChannels() {
        // Every known method replies exactly once; unknown names answer notImplemented.
        MethodChannel(this, "legacy_migration").setMethodCallHandler { call, result ->
            when (call.method) {
                "getLegacyUserInfo" -> try {
                    // Only this call catches JSONException, which reaches Dart as error code
                    // "error".
                    result.success(migration.loadUserInfo())
                } catch (e: JSONException) {
                    // The message may be null, and the details are always null.
                    result.error("error", e.message, null)
                }
                "getLegacyPlans" -> result.success(migration.loadLegacyPlans())
                "getLegacyBookmarks" -> result.success(migration.loadLegacyBookmarks())
                "getLegacyHighlights" -> result.success(migration.loadLegacyHighlights())
                "getLegacyNotes" -> result.success(migration.loadLegacyNotes())
                "getLegacyReadHistory" -> result.success(migration.loadLegacyReadHistory())
                "getLegacyMediaDownloads" ->
                    result.success(migration.loadLegacyMediaDownloads(call.argument<Boolean>("isAudio")!!))
                "resolveLegacyMediaFile" -> result.success(
                    migration.resolveLegacyMediaFile(
                        call.argument<Long>("typeId")!!.toInt(),
                        call.argument<String>("mediaId")!!,
                        call.argument<Boolean>("isAudio")!!,
                    ),
                )
                "getLegacyDownloadedResources" -> result.success(migration.loadLegacyDownloadedResources())
                "clearLegacyData" -> {
                    // Clearing runs before the reply, so Dart learns of completion only after the
                    // data is gone.
                    migration.clearLegacyData()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        // Only "launch" is handled on this channel; a missing url throws before any reply is sent.
        MethodChannel(this, "custom_tabs").setMethodCallHandler { call, result ->
            if (call.method == "launch") {
                // Missing options are treated as an empty map, so every option takes its default.
                launch(call.argument<String>("url")!!, call.argument<Map<String, Any?>>("options") ?: emptyMap())
                // Success is sent only after startActivity returns; if the start throws, no reply
                // is sent here.
                result.success(null)
            } else {
                result.notImplemented()
            }
        }
    }

    private fun launch(url: String, options: Map<String, Any?>) {
        // An out-of-range option throws IllegalArgumentException from parsing or from the build
        // below, so nothing is started.
        val config = LegacyMigration.parseCustomTabsParams(options)!!
        // Only an explicit true takes this path; null or false goes to the custom tab.
        if (config.browserParams.prefersExternalBrowser == true) {
            // The plain VIEW intent carries none of the custom-tab options.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return
        }
        // The session map lets the builder use a session already bound for the configured package.
        val tabsIntent = migration.createIntent(this, config, sessions)
        // The pair's first item is the intent and its second is the start-options bundle, which
        // may be null.
        val intent = tabsIntent.first as Intent
        // The URL is set after building, so the builder never handles it.
        intent.data = Uri.parse(url)
        startActivity(intent, tabsIntent.second as Bundle?)
    }
}
