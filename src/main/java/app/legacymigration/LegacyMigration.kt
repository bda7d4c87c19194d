/*
 * Reads the data an earlier install of the app left on the device and hands it back as plain maps
 * of strings and numbers. The sources are a data directory holding two SQLite files and media
 * downloads, plus whichever of two SharedPreferences files has content; clearLegacyData deletes
 * those files and empties the preferences afterwards. The extension functions turn a nested
 * argument map into a CustomTabsConfig, and createIntent turns that config into a Custom Tabs
 * launch intent. The same class also acts as a camera, media, DRM and single-segment index
 * callback: `kind` picks the role, and `target` holds the object that role works on.
 */
package app.legacymigration

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.os.Build
import android.os.Handler
import android.util.Log
import android.util.SparseArray

import androidx.browser.customtabs.CustomTabsClient
import androidx.camera.camera2.internal.compat.quirk.CaptureSessionOnClosedNotCalledQuirk
import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk
import androidx.camera.camera2.internal.compat.quirk.SmallDisplaySizeQuirk
import androidx.camera.camera2.internal.compat.quirk.TorchFlashRequiredFor3aUpdateQuirk
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.exoplayer.source.TrackGroupArray
import com.google.common.util.concurrent.FutureCallback

import browser.BrowserParams
import capture.CaptureModes
import capture.ResourceTable
import capture.SessionController
import capture.SessionController.State
import capture.SynchronizedSession
import checks.Conditions
import chunks.IndexData
import compat.CaptureSessionApi28
import compat.CharacteristicsCompat
import compat.DeviceApi28
import compat.DeviceBase
import compat.HandlerExecutor
import crypto.CryptoSettings
import dash.SegmentIndex
import drawables.DrawableLoader
import drm.SessionHandle
import headers.HeaderBundles
import hls.BufferSettings
import hls.HlsPeriod
import hls.StreamWrapper
import holders.ParamGroup
import holders.ValuePair
import host.FlutterHostActivity
import logging.CameraLog
import lookup.ResourceLookup
import media.EventDispatcher
import media.LoaderCallback
import params.ColorParams
import parsing.ColorSchemeParser
import quirks.DeviceQuirkList
import ranges.Api33Ranges
import ranges.BaseRanges
import renderer.Capabilities
import segments.SegmentUri
import sessions.TabSession
import support.QuirkSet
import support.TabIntentBuilder
import tabs.CustomTabsConfig
import tabs.SideSheetConfig
import util.MediaLog
import util.Platform

import java.io.File
import java.util.Locale
import java.util.Objects
import java.util.UUID
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.cyvifen.a.b.sjt.MainActivity

/**
 * Reads four animation resource names from a nullable map. A null receiver or a missing key gives
 * null. A value that is present but is not a String throws ClassCastException.
 */
fun Map<String, Any?>?.asAnimationParams(): ParamGroup {
    return ParamGroup(
        this?.get("startEnter") as String?,
        this?.get("startExit") as String?,
        this?.get("endEnter") as String?,
        this?.get("endExit") as String?,
        28,
    )
}

/**
 * Converts fallbackCustomTabs from a list to a set, so duplicate package names collapse: ["a",
 * "a", "b"] becomes {a, b}. A null receiver gives a BrowserParams whose map-derived fields are all
 * null.
 */
fun Map<String, Any?>?.asBrowserParams(): BrowserParams {
    return BrowserParams(
        this?.get("prefersExternalBrowser") as Boolean?,
        this?.get("prefersDefaultBrowser") as Boolean?,
        (this?.get("fallbackCustomTabs") as List<*>?)?.toSet(),
        this?.get("headers") as Map<*, *>?,
        this?.get("sessionPackageName") as String?,
        10,
    )
}

/**
 * Integer options must arrive boxed as Long, because each one is cast to Long? before being
 * narrowed to Int. A value boxed as Integer would throw ClassCastException. Sizes and breakpoints
 * must arrive as Double.
 */
fun Map<String, Any?>?.asSidesheetParams(): SideSheetConfig {
    return SideSheetConfig(
        this?.get("initialHeight") as Double?,
        (this?.get("activityHeightResizeBehavior") as Long?)?.toInt(),
        this?.get("initialWidth") as Double?,
        this?.get("activitySideSheetBreakpoint") as Double?,
        this?.get("activitySideSheetMaximizationEnabled") as Boolean?,
        (this?.get("activitySideSheetPosition") as Long?)?.toInt(),
        (this?.get("activitySideSheetDecorationType") as Long?)?.toInt(),
        (this?.get("activitySideSheetRoundedCornersPosition") as Long?)?.toInt(),
        (this?.get("cornerRadius") as Long?)?.toInt(),
        this?.get("backgroundInteractionEnabled") as Boolean?,
    )
}

/**
 * When colorSchemes is absent, all four colour fields become null. The animations, browser and
 * partial subtrees are passed on even when absent, because their converters accept a null
 * receiver. The resulting config therefore always holds non-null groups, and only their fields can
 * be null.
 */
fun Map<String, Any?>.asCustomTabsConfig(): CustomTabsConfig {
    // Unchecked casts: a subtree that is not a map fails here with ClassCastException instead of
    // being ignored.
    val rawColorSchemes = this["colorSchemes"] as Map<String, Any?>?
    val rawCloseButton = this["closeButton"] as Map<String, Any?>?
    return CustomTabsConfig(
        ParamGroup(
            (rawColorSchemes?.get("colorScheme") as Long?)?.toInt(),
            rawColorSchemes?.let { ColorSchemeParser.parse(it["lightParams"] as Map<*, *>?) },
            rawColorSchemes?.let { ColorSchemeParser.parse(it["darkParams"] as Map<*, *>?) },
            rawColorSchemes?.let { ColorSchemeParser.parse(it["defaultParams"] as Map<*, *>?) },
            29,
        ),
        this["urlBarHidingEnabled"] as Boolean?,
        (this["shareState"] as Long?)?.toInt(),
        this["showTitle"] as Boolean?,
        this["instantAppsEnabled"] as Boolean?,
        this["bookmarksButtonEnabled"] as Boolean?,
        this["downloadButtonEnabled"] as Boolean?,
        this["shareIdentityEnabled"] as Boolean?,
        ValuePair(
            rawCloseButton?.get("icon") as String?,
            (rawCloseButton?.get("position") as Long?)?.toInt(),
        ),
        (this["animations"] as Map<String, Any?>?).asAnimationParams(),
        (this["browser"] as Map<String, Any?>?).asBrowserParams(),
        (this["partial"] as Map<String, Any?>?).asSidesheetParams(),
    )
}

/**
 * Each method casts `target` to the type its role expects and throws ClassCastException if the
 * instance was built for another role. The migration loaders need the MainActivity constructor.
 * createIntent reads its session map from a second instance built with kind 19.
 */
class LegacyMigration : SessionHandle, FutureCallback<Void?>, LoaderCallback<StreamWrapper>, SegmentIndex {

    // Selects which role this instance plays
    @JvmField
    val kind: Int

    /**
     * Mutable and unchecked: the constructors store whatever their role needs here, and the
     * methods cast it back on every use.
     */
    @JvmField
    var target: Any? = null

    /**
     * Stores the pair exactly as given. Nothing checks that the kind matches the type of target.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Migration entry point: findOldDataDir, findOldPrefs and clearLegacyData all cast target back
     * to this activity.
     */
    constructor(context: MainActivity) {
        kind = 14
        target = context
    }

    /**
     * Builds a fresh default target for the given kind. Kind 17 leaves target null. Any kind not
     * listed gets a new BufferSettings(5, 1.0f, false).
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            8 -> target = SparseArray<Any>()
            13 -> target = ResourceLookup()
            16 -> target = ResourceTable(6)
            17 -> {}
            // createIntent looks this map up by browser package name to find a TabSession.
            19 -> target = LinkedHashMap<Any, Any>()
            20 -> target = DeviceQuirkList.QUIRKS.get(SmallDisplaySizeQuirk::class.java)
            21 -> target = DeviceQuirkList.QUIRKS.get(ExtraSupportedSurfaceCombinationsQuirk::class.java)
            else -> target = BufferSettings(5, 1.0f, false)
        }
    }

    /**
     * Kind 24 holds the torch quirk that shouldUseFlashModeTorch reads. Every other kind holds the
     * closed-callback quirk instead.
     */
    constructor(quirks: QuirkSet, kind: Int) {
        this.kind = kind
        target = when (kind) {
            24 -> quirks.get(TorchFlashRequiredFor3aUpdateQuirk::class.java)
            else -> quirks.get(CaptureSessionOnClosedNotCalledQuirk::class.java)
        }
    }

    /**
     * Kind 9. On API 28 and above the session is wrapped in CaptureSessionApi28 with a null second
     * argument, so the handler is used only on the older path. There the session is paired with a
     * HandlerExecutor built from that handler.
     */
    constructor(session: CameraCaptureSession, handler: Handler) {
        kind = 9
        target = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CaptureSessionApi28(session, null)
        } else {
            ValuePair(session, HandlerExecutor(handler))
        }
    }

    /**
     * Kind 11. requireNonNull makes a null device fail at once on API 28 and above. The older path
     * wraps the device with a HandlerExecutor built from the handler.
     */
    constructor(device: CameraDevice, handler: Handler) {
        kind = 11
        target = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DeviceApi28(Objects.requireNonNull(device), null)
        } else {
            DeviceBase(device, HandlerExecutor(handler))
        }
    }

    // ── Find old data directory ──────────────────────────────────────────────────
    fun findOldDataDir(): File? {
        val context: Context = target as MainActivity
        // Nullable, because getExternalFilesDir returns null when shared storage is not available.
        val candidates = mutableListOf<File?>()
        // Priority 1: app-specific external storage
        candidates.add(context.getExternalFilesDir(null))
        // Priority 2: all external volumes
        try {
            // Unavailable volumes appear as null entries and are dropped. The first entry names
            // the same directory as Priority 1, which distinctBy removes below.
            val externalDirs = context.getExternalFilesDirs(null)
            candidates.addAll(externalDirs.filterNotNull())
        } catch (e: Exception) {
            Log.e("LegacyMigration", "getExternalFilesDirs error", e)
        }
        // Priority 3: internal storage
        candidates.add(context.filesDir)

        // Deduplicate by absolute path, keeping the first occurrence
        val validCandidates = candidates.filterNotNull().distinctBy { it.absolutePath }

        // The first legacy directory found under any root, whether or not it holds a DB.
        var firstVip: File? = null

        // ── look up .bibleAlone / .bibleVip under every candidate root ────────────────────
        for (root in validCandidates) {
            // Only one directory per root is examined. If .bibleAlone exists there, .bibleVip
            // under that same root is never checked, even if only .bibleVip has the DB.
            val bibleDir = listOf(".bibleAlone", ".bibleVip")
                .map { File(root, it) }
                .firstOrNull { it.exists() } ?: continue

            Log.e("Migration", "查找旧版目录dir=: ${bibleDir.path}")
            if (firstVip == null) {
                firstVip = bibleDir // remember first
            }
            if (File(bibleDir, "cache/cache_save.db").exists()) {
                return bibleDir // has DB, priority return
            }
        }

        // Fall back to the first existing dir even without a DB
        return firstVip
    }

    // ── Open cache database ──────────────────────────────────────────────────────
    fun openCacheDb(): SQLiteDatabase? {
        // Each call opens a new read-only handle, and the caller must close it. Returns null when
        // no legacy directory exists, when it has no cache_save.db, or when opening throws.
        val dataDir = findOldDataDir() ?: return null
        val dbFile = File(dataDir, "cache/cache_save.db")
        if (!dbFile.exists()) return null
        return try {
            SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        } catch (e: Exception) {
            Log.e("LegacyMigration", "Failed to open cache db", e)
            null
        }
    }

    // ── Load user account (SharedPreferences only) ───────────────────────────────
    @Throws(JSONException::class)
    fun loadUserInfo(): Map<String, Any?>? {
        val prefs = findOldPrefs() ?: return null
        val userId = prefs.getString("user_account_key", null) ?: return null
        if (userId.isEmpty()) return null

        val userInfoJson = prefs.getString("user_info", "")
        val jsonObj = if ((userInfoJson ?: "").isNotEmpty()) JSONObject(userInfoJson) else JSONObject()
        val token = prefs.getString("user_token_key", "")
        val nickname = jsonObj.optString("nickName", "")
        val icon = jsonObj.optString("icon", "")
        val phone = prefs.getString("pre_phone", "")

        return mapOf(
            "userId" to userId,
            "token" to token,
            "userInfo" to userInfoJson,
            "nickname" to nickname,
            "icon" to icon,
            "phone" to phone,
        )
    }

    // ── Load plans (SQLite: MyPlanDto table in plan_save_local_data) ─────────────
    fun loadLegacyPlans(): ArrayList<Map<String, Any?>> {
        val result = ArrayList<Map<String, Any?>>()
        val dataDir = findOldDataDir() ?: return result
        val dbFile = File(dataDir, "cache/plan_save_local_data")
        if (!dbFile.exists()) return result
        try {
            val planDb = SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            planDb.use { db ->
                val cursor = db.rawQuery("SELECT * FROM MyPlanDto", null)
                cursor.use {
                    // lowercase column name -> actual column name, for case-insensitive lookup
                    val colMap = it.columnNames.associateBy { k -> k.lowercase(Locale.ROOT) }
                    while (it.moveToNext()) {
                        try {
                            val map = mutableMapOf<String, Any?>(
                                "id" to getStringColumn("planid", it),
                                "iso" to getStringColumn("iso", it),
                                "title" to getStringColumn("name", it),
                                "cover" to getStringColumn("cover", it),
                                "summary" to getStringColumn("intro", it),
                                "days" to getIntColumn("days", it),
                                "createTime" to getLongColumn("createTime", it),
                            )
                            // The join time column name varies; take the first positive value found
                            val joinCandidates = listOf(
                                "jointime", "joinTime", "join_time",
                                "startTime", "starttime", "start_time", "joinedAt",
                            )

                            // Tried in list order. Because each candidate is lowercased first,
                            // "jointime" and "joinTime" hit the same column. Example: join_time is
                            // 0 and startTime is 1700, so jointime becomes 1700. If no candidate
                            // column is positive, the "jointime" key is left out of the map rather
                            // than set to 0.
                            for (candidate in joinCandidates) {
                                val column = colMap[candidate.lowercase(Locale.ROOT)] ?: continue
                                // Passes the column's real spelling from colMap, not the candidate
                                // spelling.
                                val v = getLongColumn(column, it)
                                if (v > 0L) { map["jointime"] = v; break }
                            }
                            map["body"] = getStringColumn("bodyText", it)
                            map["records"] = getStringColumn("recordTexts", it)
                            result.add(map)
                        } catch (e: Exception) {
                            Log.e("LegacyMigration", "Parse plan row error", e)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("LegacyMigration", "getLegacyPlans error", e)
        }
        return result
    }

    // ── Load bookmarks (SQLite: label_save table) ────────────────────────────────
    fun loadLegacyBookmarks(): ArrayList<Map<String, Any?>> {
        val result = ArrayList<Map<String, Any?>>()
        val db = openCacheDb() ?: return result
        try {
            // SELECT * is used, so a column that does not exist just reads as 0 or "" through the
            // column helpers.
            val cursor = db.rawQuery("SELECT * FROM label_save", null)
            cursor.use {
                while (it.moveToNext()) {
                    try {
                        result.add(
                            mapOf(
                                "id" to getStringColumn("id", it),
                                "bibleId" to getStringColumn("bibleId", it),
                                "bibleName" to getStringColumn("bibleName", it),
                                "bookId" to getIntColumn("bookId", it),
                                "bookName" to getStringColumn("bookName", it),
                                "chapterId" to getIntColumn("chapterId", it),
                                "verseId" to getIntColumn("verseId", it),
                                "createTime" to getLongColumn("createTime", it),
                                "userId" to getLongColumn("userId", it),
                            )
                        )
                    } catch (e: Exception) {
                        Log.e("LegacyMigration", "Parse bookmark row error", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("LegacyMigration", "getLegacyBookmarks error", e)
        } finally {
            db.close()
        }
        return result
    }

    // ── Load highlights (SQLite: high_light table) ──────────────────────────────
    fun loadLegacyHighlights(): ArrayList<Map<String, Any?>> {
        val result = ArrayList<Map<String, Any?>>()
        val db = openCacheDb() ?: return result
        try {
            val cursor = db.rawQuery("SELECT * FROM high_light", null)
            cursor.use {
                while (it.moveToNext()) {
                    try {
                        result.add(
                            mapOf(
                                "id" to getStringColumn("id", it),
                                "bibleId" to getStringColumn("bibleId", it),
                                "bibleName" to getStringColumn("bibleName", it),
                                "bookId" to getIntColumn("bookId", it),
                                "bookName" to getStringColumn("bookName", it),
                                "chapterId" to getIntColumn("chapterId", it),
                                "verseId" to getIntColumn("verseId", it),
                                "createTime" to getLongColumn("createTime", it),
                                "userId" to getLongColumn("userId", it),
                            )
                        )
                    } catch (e: Exception) {
                        Log.e("LegacyMigration", "Parse highlight row error", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("LegacyMigration", "getLegacyHighlights error", e)
        } finally {
            db.close()
        }
        return result
    }

    // ── Load notes (SQLite: note_save table) ────────────────────────────────────
    fun loadLegacyNotes(): ArrayList<Map<String, Any?>> {
        val result = ArrayList<Map<String, Any?>>()
        val db = openCacheDb() ?: return result
        try {
            val cursor = db.rawQuery("SELECT * FROM note_save", null)
            cursor.use {
                while (it.moveToNext()) {
                    try {
                        result.add(
                            mapOf(
                                "id" to getStringColumn("id", it),
                                "bibleId" to getStringColumn("bibleId", it),
                                "bibleName" to getStringColumn("bibleName", it),
                                "bookId" to getIntColumn("bookId", it),
                                "bookName" to getStringColumn("bookName", it),
                                "chapterId" to getIntColumn("chapterId", it),
                                "verses" to getStringColumn("verses", it),
                                "title" to getStringColumn("title", it),
                                "content" to getStringColumn("content", it),
                                "bibles" to getStringColumn("bible", it),
                                "lastTime" to getLongColumn("lastTime", it),
                                "userId" to getLongColumn("userId", it),
                            )
                        )
                    } catch (e: Exception) {
                        Log.e("LegacyMigration", "Parse note row error", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("LegacyMigration", "getLegacyNotes error", e)
        } finally {
            db.close()
        }
        return result
    }

    // ── Load read history (SharedPreferences JSON) ───────────────────────────────
    fun loadLegacyReadHistory(): ArrayList<Map<String, Any?>> {
        val result = ArrayList<Map<String, Any?>>()
        val prefs = findOldPrefs() ?: return result
        try {
            val historyJson = prefs.getString("read_record_list", null) ?: return result
            val jsonObject = JSONObject(historyJson)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val date = key.toLongOrNull() ?: continue
                // Throws if this value is not an array. That exception is outside the per-record
                // try, so the outer catch stops parsing every remaining key.
                val array = jsonObject.getJSONArray(key)
                for (i in 0 until array.length()) {
                    try {
                        val record = array.getString(i)
                        Log.e("LegacyMigration", "Parse read history record ==$record")
                        val parts = record.split("#")
                        // Records with fewer than three parts are dropped without a log. Parts
                        // beyond the third are ignored.
                        if (parts.size >= 3) {
                            // The same book and chapter under the same key always get the same id,
                            // so duplicate records under one key yield duplicate ids.
                            val stableId = "${parts[0]}_${parts[1]}_${parts[2]}_$key"
                            result.add(
                                mapOf(
                                    "id" to stableId,
                                    "bibleId" to parts[0],
                                    "bibleName" to "",
                                    "bookId" to (parts[1].toIntOrNull() ?: 0),
                                    "bookName" to "",
                                    "chapterId" to (parts[2].toIntOrNull() ?: 0),
                                    "vids" to "",
                                    "epochDays" to date,
                                    "createTime" to date,
                                )
                            )
                        }
                    } catch (e: Exception) {
                        Log.e("LegacyMigration", "Parse read history record error", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("LegacyMigration", "getLegacyReadHistory error", e)
        }
        return result
    }

    // Resolves an offline media file: {dataDir}/video/{typeId}/{mediaId}.mp3|mp4
    fun resolveLegacyMediaFile(typeId: Int, mediaId: String, isAudio: Boolean): String? {
        val dataDir = findOldDataDir() ?: return null
        val ext = if (isAudio) "mp3" else "mp4"
        val file = File(dataDir, "video/$typeId/$mediaId.$ext")
        if (file.exists()) return file.absolutePath
        Log.e("LegacyMigration", "resolveLegacyMediaFile: missing file ${file.path}")
        return null
    }

    // Load offline audio / video downloads from the old KEY_VIDEO_DOWNLOAD_LIST JSON array
    fun loadLegacyMediaDownloads(wantAudio: Boolean): ArrayList<Map<String, Any?>> {
        val result = ArrayList<Map<String, Any?>>()
        val prefs = findOldPrefs() ?: return result
        val json = prefs.getString("KEY_VIDEO_DOWNLOAD_LIST", null)
        if (json.isNullOrEmpty()) {
            Log.e("LegacyMigration", "getLegacyMediaDownloads[KEY_VIDEO_DOWNLOAD_LIST]: empty / not found")
            return result
        }
        var droppedTypeMismatch = 0
        var droppedNoVid = 0
        var droppedFileMissing = 0
        try {
            val array = JSONArray(json)
            Log.e("LegacyMigration", "getLegacyMediaDownloads[KEY_VIDEO_DOWNLOAD_LIST]: parsed ${array.length()} records, wantAudio=$wantAudio")
            for (i in 0 until array.length()) {
                try {
                    val item = array.optJSONObject(i) ?: continue
                    val isAudio = item.optBoolean("isAudio", false)
                    if (isAudio != wantAudio) { droppedTypeMismatch++; continue }

                    val detail = item.optJSONObject("detail")
                    val vid = detail?.optString("id").orEmpty()
                    if (detail == null || vid.isEmpty()) { droppedNoVid++; continue }

                    val seriesInfo = item.optJSONObject("seriesInfo")
                    // sizeType serves as both the folder name used to find the file and the size
                    // choice below. It defaults to 1, the medium size.
                    val sizeType = item.optInt("sizeType", 1)
                    val oldFilePath = resolveLegacyMediaFile(sizeType, vid, isAudio)
                    if (oldFilePath == null) { droppedFileMissing++; continue }

                    // sizeType 0 = small, 2 = large, anything else = medium
                    val size = when (sizeType) {
                        0 -> detail.optDouble(if (isAudio) "usw" else "sw", 0.0)
                        2 -> detail.optDouble(if (isAudio) "ulw" else "lw", 0.0)
                        else -> detail.optDouble(if (isAudio) "umw" else "mw", 0.0)
                    }
                    val weight = when (sizeType) {
                        0 -> "s"
                        2 -> "l"
                        else -> "m"
                    }
                    // Uses the series cover when it is non-empty, otherwise the series icon, which
                    // can itself be "". Without seriesInfo the result is "".
                    val categoryCover = seriesInfo?.optString("cover")?.takeIf { it.isNotEmpty() }
                        ?: seriesInfo?.optString("icon")
                        ?: ""

                    result.add(
                        mapOf(
                            "vid" to vid,
                            "gid" to (seriesInfo?.optInt("id", 0) ?: detail.optInt("typeid", 0)).toString(),
                            "group" to (seriesInfo?.optString("title") ?: ""),
                            "nickname" to (seriesInfo?.optString("nickname") ?: ""),
                            "total" to (seriesInfo?.optInt("total", 0) ?: 0),
                            "title" to detail.optString("title"),
                            "icon" to detail.optString("icon"),
                            "categoryCover" to categoryCover,
                            "lenss" to detail.optInt("lenss", 0),
                            "progress" to item.optDouble("progress", 0.0).toInt(),
                            "weight" to weight,
                            "type" to if (isAudio) 1 else 0,
                            "size" to size,
                            "oldFilePath" to oldFilePath,
                        ),
                    )
                } catch (e: Exception) {
                    Log.e("LegacyMigration", "getLegacyMediaDownloads[KEY_VIDEO_DOWNLOAD_LIST]: skip media record", e)
                }
            }
        } catch (e: Exception) {
            Log.e("LegacyMigration", "getLegacyMediaDownloads[KEY_VIDEO_DOWNLOAD_LIST] error", e)
        }
        Log.e(
            "LegacyMigration",
            "getLegacyMediaDownloads[KEY_VIDEO_DOWNLOAD_LIST]: returned ${result.size} items (dropped typeMismatch=$droppedTypeMismatch noVid=$droppedNoVid fileMissing=$droppedFileMissing)",
        )
        return result
    }

    // Load downloaded resources list from SharedPreferences
    fun loadLegacyDownloadedResources(): Map<String, List<Map<String, Any?>>> {
        val bibles = mutableListOf<Map<String, Any?>>()
        val annotations = mutableListOf<Map<String, Any?>>()
        val dictionaries = mutableListOf<Map<String, Any?>>()

        val prefs = findOldPrefs() ?: return mapOf(
            "bibles" to bibles,
            "annotations" to annotations,
            "dictionaries" to dictionaries
        )

        try {
            // 1. Downloaded Bibles (already_down_list)
            prefs.getString("already_down_list", null)?.let { json ->
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    try {
                        val obj = array.getJSONObject(i)
                        bibles.add(
                            mapOf(
                                "id" to obj.optString("id", ""),
                                "title" to obj.optString("title", ""),
                                "iso" to obj.optString("iso", "")
                            )
                        )
                    } catch (e: Exception) {
                        Log.e("LegacyMigration", "Parse bible item error", e)
                    }
                }
            }

            // 2. Downloaded Annotations (annotation_down_list_history)
            prefs.getString("annotation_down_list_history", null)?.let { json ->
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    try {
                        val obj = array.getJSONObject(i)
                        annotations.add(
                            mapOf(
                                "id" to obj.optString("id", ""),
                                "title" to obj.optString("name", ""),
                                "iso" to obj.optString("iso", "")
                            )
                        )
                    } catch (e: Exception) {
                        Log.e("LegacyMigration", "Parse annotation item error", e)
                    }
                }
            }

            // 3. Downloaded Dictionaries (DictionaryDownList)
            prefs.getString("DictionaryDownList", null)?.let { json ->
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    try {
                        val obj = array.getJSONObject(i)
                        dictionaries.add(
                            mapOf(
                                "id" to obj.optString("id", ""),
                                "title" to obj.optString("name", ""),
                                "iso" to obj.optString("iso", "")
                            )
                        )
                    } catch (e: Exception) {
                        Log.e("LegacyMigration", "Parse dictionaries item error", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("LegacyMigration", "getLegacyDownloadedResources error", e)
        }

        return mapOf(
            "bibles" to bibles,
            "annotations" to annotations,
            "dictionaries" to dictionaries
        )
    }

    /**
     * getSharedPreferences returns an object even when nothing was ever stored, so the test is
     * whether the file has any content. The primary file wins whenever it is non-empty. A file
     * left holding only legacy_migration_done by clearLegacyData still counts as non-empty, so it
     * is still returned.
     */
    fun findOldPrefs(): SharedPreferences? {
        val context: Context = target as MainActivity
        // 1. Primary prefs file
        val namePrefs = context.getSharedPreferences("bible_vip_zhu_nei", Context.MODE_PRIVATE)
        if (namePrefs.all.isNotEmpty()) {
            return namePrefs
        }

        // 2. Fallback prefs file
        val oldNamePrefs =
            context.getSharedPreferences("wei_du_save_data", Context.MODE_PRIVATE)
        if (oldNamePrefs.all.isNotEmpty()) {
            return oldNamePrefs
        }

        return null
    }

    /**
     * Deletes only the two database files; media downloads and the legacy directories stay on
     * disk. Delete results are ignored, and any exception is logged and swallowed, so the caller
     * cannot tell whether clearing worked.
     */
    fun clearLegacyData() {
        try {
            val oldDir = findOldDataDir()
            if (oldDir != null) {
                // Calls findOldDataDir again, so it deletes from the same directory the loaders
                // read.
                val dbFile = File(oldDir, "cache/cache_save.db")
                if (dbFile.exists()) dbFile.delete()

                val planFile = File(oldDir, "cache/plan_save_local_data")
                if (planFile.exists()) planFile.delete()
            }

            val prefsNames = listOf("bible_vip_zhu_nei", "wei_du_save_data")
            for (name in prefsNames) {
                val prefs = (target as MainActivity).getSharedPreferences(name, Context.MODE_PRIVATE)
                if (prefs.all.isNotEmpty()) {
                    val editor = prefs.edit()
                    // Read before clear, because the clear below wipes this flag.
                    val isDone = prefs.getBoolean("legacy_migration_done", false)
                    // Editor.clear is applied before any put in the same edit, whatever the call
                    // order, so the flag put back below survives.
                    editor.clear()
                    if (isDone) {
                        editor.putBoolean("legacy_migration_done", true)
                    }
                    // apply writes asynchronously and reports no errors.
                    editor.apply()
                }
            }
            Log.i("LegacyMigration", "Legacy data cleared successfully")
        } catch (e: Exception) {
            Log.e("LegacyMigration", "clearLegacyData error", e)
        }
    }

    // ── Custom tabs intent ───────────────────────────────────────────────────────
    fun createIntent(
        context: FlutterHostActivity,
        config: CustomTabsConfig,
        sessionProvider: LegacyMigration,
    ): ValuePair {
        val browser = config.browserParams
        var bitmap: Bitmap? = null
        val sessionPackageName = browser.sessionPackageName
        // sessionProvider must have been built with kind 19. An unknown package gives a null
        // session, and the builder then gets a null handle.
        val tabSession = if (sessionPackageName != null) {
            (sessionProvider.target as LinkedHashMap<*, *>)[sessionPackageName] as TabSession?
        } else {
            null
        }
        val builder = TabIntentBuilder(tabSession?.sessionHandle)
        val intent = builder.intent
        val colorSchemes = config.colorSchemes
        val colorScheme = colorSchemes.first as Int?
        if (colorScheme != null) {
            // Accepted range is 0 to 2. Example: 3 throws before any later option is read.
            if (colorScheme < 0 || colorScheme > 2) {
                throw IllegalArgumentException("Invalid value for the colorScheme argument")
            }
            intent.putExtra("androidx.browser.customtabs.extra.COLOR_SCHEME", colorScheme)
        }
        val lightParams = colorSchemes.second as ColorParams?
        if (lightParams != null) {
            // 1 and 2 are the Custom Tabs light and dark scheme ids; default params go into a
            // separate bundle.
            builder.setColorSchemeParams(1, lightParams)
        }
        val darkParams = colorSchemes.third as ColorParams?
        if (darkParams != null) {
            builder.setColorSchemeParams(2, darkParams)
        }
        val defaultParams = colorSchemes.fourth as ColorParams?
        if (defaultParams != null) {
            builder.defaultColorBundle = defaultParams.toBundle()
        }
        val urlBarHidingEnabled = config.urlBarHidingEnabled
        if (urlBarHidingEnabled != null) {
            intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", urlBarHidingEnabled)
        }
        val shareState = config.shareState
        if (shareState != null) {
            if (shareState < 0 || shareState > 2) {
                throw IllegalArgumentException("Invalid value for the shareState argument")
            }
            builder.shareState = shareState
            // 1 forces the share menu item on, 2 forces it off, and 0 removes the extra so no
            // preference is sent.
            when (shareState) {
                1 -> intent.putExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", true)
                2 -> intent.putExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", false)
                else -> intent.removeExtra("android.support.customtabs.extra.SHARE_MENU_ITEM")
            }
        }
        val showTitle = config.showTitle
        if (showTitle != null) {
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", if (showTitle) 1 else 0)
        }
        val instantAppsEnabled = config.instantAppsEnabled
        if (instantAppsEnabled != null) {
            builder.instantAppsEnabled = instantAppsEnabled
        }
        val bookmarksButtonEnabled = config.bookmarksButtonEnabled
        if (bookmarksButtonEnabled != null) {
            // The config says whether the button is enabled, while the extra says whether it is
            // disabled, so the boolean is inverted.
            intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON", !bookmarksButtonEnabled)
        }
        val downloadButtonEnabled = config.downloadButtonEnabled
        if (downloadButtonEnabled != null) {
            intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON", !downloadButtonEnabled)
        }
        val shareIdentityEnabled = config.shareIdentityEnabled
        if (shareIdentityEnabled != null) {
            builder.shareIdentityEnabled = shareIdentityEnabled
        }
        val closeButton = config.closeButtonParams
        val icon = closeButton.first as String?
        if (icon != null) {
            // A result of 0 means no drawable has that name. No bitmap is then made and no
            // close-icon extra is sent.
            val drawableId = ResourceLookup.identifier(context, "drawable", icon)
            if (drawableId != 0) {
                val drawable: Drawable? = DrawableLoader.getDrawable(context, drawableId)
                if (drawable != null) {
                    val width = drawable.intrinsicWidth
                    val height = drawable.intrinsicHeight
                    if (drawable is BitmapDrawable) {
                        if (drawable.bitmap == null) {
                            throw IllegalArgumentException("bitmap is null")
                        }
                        // A bitmap is reused as-is only when it already matches the intrinsic
                        // size; otherwise a scaled copy is made.
                        bitmap = if (width == drawable.bitmap.width && height == drawable.bitmap.height) {
                            drawable.bitmap
                        } else {
                            Bitmap.createScaledBitmap(drawable.bitmap, width, height, true)
                        }
                    } else {
                        // Other drawables are drawn into a new bitmap at intrinsic size. The old
                        // bounds are saved and restored so other users of the drawable see no
                        // change.
                        val bounds: Rect = drawable.bounds
                        val left = bounds.left
                        val top = bounds.top
                        val right = bounds.right
                        val bottom = bounds.bottom
                        val created = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        bitmap = created
                        drawable.setBounds(0, 0, width, height)
                        drawable.draw(Canvas(created))
                        drawable.setBounds(left, top, right, bottom)
                    }
                }
            }
            if (bitmap != null) {
                intent.putExtra("android.support.customtabs.extra.CLOSE_BUTTON_ICON", bitmap)
            }
        }
        val position = closeButton.second as Int?
        if (position != null) {
            if (position < 0 || position > 2) {
                throw IllegalArgumentException("Invalid value for the position argument")
            }
            intent.putExtra("androidx.browser.customtabs.extra.CLOSE_BUTTON_POSITION", position)
        }
        val animations = config.animationParams
        val startEnter = ResourceLookup.identifier(context, "anim", animations.first as String?)
        val startExit = ResourceLookup.identifier(context, "anim", animations.second as String?)
        // Both ids must resolve. If only the enter or only the exit animation exists, no start
        // animation is set; the exit pair below follows the same rule.
        if (startEnter != 0 && startExit != 0) {
            builder.startAnimations = ActivityOptions.makeCustomAnimation(context, startEnter, startExit)
        }
        val endEnter = ResourceLookup.identifier(context, "anim", animations.third as String?)
        val endExit = ResourceLookup.identifier(context, "anim", animations.fourth as String?)
        if (endEnter != 0 && endExit != 0) {
            intent.putExtra(
                "android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE",
                ActivityOptions.makeCustomAnimation(context, endEnter, endExit).toBundle(),
            )
        }
        val sideSheet = config.sideSheetParams
        val initialHeight = sideSheet.initialHeight
        if (initialHeight != null) {
            // Converts dp to pixels, rounding half up: 100 dp at density 2.625 is 262.5, plus 0.5
            // is 263.0, giving 263 px. A missing resize behaviour is passed as 0.
            val heightPx = (initialHeight.toDouble() * context.resources.displayMetrics.density + 0.5).toInt()
            val resizeBehavior = sideSheet.activityHeightResizeBehavior
            if (resizeBehavior == null) {
                builder.setInitialHeight(heightPx, 0)
            } else {
                builder.setInitialHeight(heightPx, resizeBehavior)
            }
        }
        val initialWidth = sideSheet.initialWidth
        if (initialWidth != null) {
            val widthPx = (initialWidth.toDouble() * context.resources.displayMetrics.density + 0.5).toInt()
            // The check runs after conversion: 0.1 dp at density 1 gives 0.6, which becomes 0 and
            // throws.
            if (widthPx <= 0) {
                throw IllegalArgumentException("Invalid value for the initialWidthPx argument")
            }
            intent.putExtra("androidx.browser.customtabs.extra.INITIAL_ACTIVITY_WIDTH_PX", widthPx)
        }
        val breakpoint = sideSheet.activitySideSheetBreakpoint
        if (breakpoint != null) {
            // Stays in dp and is truncated first, so 0.9 becomes 0 and throws.
            val breakpointDp = breakpoint.toInt()
            if (breakpointDp <= 0) {
                throw IllegalArgumentException("Invalid value for the initialWidthPx argument")
            }
            intent.putExtra("androidx.browser.customtabs.extra.ACTIVITY_SIDE_SHEET_BREAKPOINT_DP", breakpointDp)
        }
        val maximizationEnabled = sideSheet.activitySideSheetMaximizationEnabled
        if (maximizationEnabled != null) {
            intent.putExtra("androidx.browser.customtabs.extra.ACTIVITY_SIDE_SHEET_ENABLE_MAXIMIZATION", maximizationEnabled)
        }
        val sideSheetPosition = sideSheet.activitySideSheetPosition
        if (sideSheetPosition != null) {
            if (sideSheetPosition < 0 || sideSheetPosition > 2) {
                throw IllegalArgumentException("Invalid value for the sideSheetPosition argument")
            }
            intent.putExtra("androidx.browser.customtabs.extra.ACTIVITY_SIDE_SHEET_POSITION", sideSheetPosition)
        }
        val decorationType = sideSheet.activitySideSheetDecorationType
        if (decorationType != null) {
            // Decoration type allows 0 to 3, one more value than the position checks, which allow
            // 0 to 2.
            if (decorationType < 0 || decorationType > 3) {
                throw IllegalArgumentException("Invalid value for the decorationType argument")
            }
            intent.putExtra("androidx.browser.customtabs.extra.ACTIVITY_SIDE_SHEET_DECORATION_TYPE", decorationType)
        }
        val roundedCornersPosition = sideSheet.activitySideSheetRoundedCornersPosition
        if (roundedCornersPosition != null) {
            if (roundedCornersPosition < 0 || roundedCornersPosition > 2) {
                throw IllegalArgumentException("Invalid value for the roundedCornersPosition./ argument")
            }
            intent.putExtra("androidx.browser.customtabs.extra.ACTIVITY_SIDE_SHEET_ROUNDED_CORNERS_POSITION", roundedCornersPosition)
        }
        val cornerRadius = sideSheet.cornerRadius
        if (cornerRadius != null) {
            // Corner radius is limited to 0 to 16 dp inclusive.
            if (cornerRadius < 0 || cornerRadius > 16) {
                throw IllegalArgumentException("Invalid value for the cornerRadiusDp argument")
            }
            intent.putExtra("androidx.browser.customtabs.extra.TOOLBAR_CORNER_RADIUS_DP", cornerRadius)
        }
        val backgroundInteractionEnabled = sideSheet.backgroundInteractionEnabled
        if (backgroundInteractionEnabled != null) {
            // Inverted: enabling background interaction sends false for the disable extra.
            intent.putExtra("androidx.browser.customtabs.extra.DISABLE_BACKGROUND_INTERACTION", !backgroundInteractionEnabled)
        }
        // Headers and the package are set on the built launch intent, so they are applied after
        // every builder option.
        val tabsIntent = builder.build()
        val launchIntent = tabsIntent.first as Intent
        val headers = browser.headers
        if (headers != null) {
            launchIntent.putExtra("com.android.browser.headers", HeaderBundles.toBundle(headers))
        }
        // A package the builder already set wins over both the session and the browser
        // preferences.
        if (launchIntent.getPackage() != null) {
            return tabsIntent
        }
        if (sessionPackageName != null) {
            launchIntent.setPackage(sessionPackageName)
            return tabsIntent
        }
        val candidates = browser.resolveCandidates(context)
        if (browser.prefersDefaultBrowser == true) {
            // The package can come back null; setPackage(null) then leaves the intent without a
            // fixed package.
            launchIntent.setPackage(CustomTabsClient.getPackageName(context, candidates, false))
            return tabsIntent
        }
        launchIntent.setPackage(CustomTabsClient.getPackageName(context, candidates, true))
        return tabsIntent
    }

    // ── Media / DRM callbacks ────────────────────────────────────────────────────
    fun schemeUuid(): UUID {
        return C.UUID_NIL
    }

    fun state(): Int {
        return 1
    }

    /**
     * target must be an AudioRenderer. The error is always logged, but it reaches listeners only
     * when the dispatcher has a handler to post to.
     */
    fun onAudioSinkError(e: Exception) {
        MediaLog.error("MediaCodecAudioRenderer", "Audio sink error", e)
        val dispatcher = (target as AudioRenderer).eventDispatcher
        val handler = dispatcher.handler
        if (handler != null) {
            handler.post(EventRunnable(dispatcher, e, 4))
        }
    }

    /**
     * Each prepared wrapper counts down pendingPrepareCount, and only the last one builds the
     * groups. All groups are joined in wrapper order: wrappers with 2 and 3 groups fill indices
     * 0–1 and 2–4 of a 5-entry array. The total and the copy read the same wrappers, so every slot
     * is filled before requireNoNulls runs.
     */
    fun onPrepared() {
        val period = target as HlsPeriod
        if (--period.pendingPrepareCount > 0) {
            return
        }
        var total = 0
        for (wrapper in period.wrappers) {
            wrapper.assertPrepared()
            total += wrapper.trackGroups.length
        }
        val groups = arrayOfNulls<TrackGroup>(total)
        var index = 0
        for (wrapper in period.wrappers) {
            wrapper.assertPrepared()
            val count = wrapper.trackGroups.length
            for (i in 0 until count) {
                wrapper.assertPrepared()
                groups[index] = wrapper.trackGroups.get(i)
                index++
            }
        }
        period.trackGroups = TrackGroupArray(*groups.requireNoNulls())
        period.callback.onPrepared(period)
    }

    fun release(eventDispatcher: EventDispatcher?) {}

    fun acquire(eventDispatcher: EventDispatcher?) {}

    fun requiresSecureDecoder(mimeType: String): Boolean {
        return false
    }

    fun cryptoSettings(): CryptoSettings? {
        return null
    }

    /**
     * target must be the IndexData given at construction.
     */
    fun indexData(): IndexData {
        return target as IndexData
    }

    fun shouldUseFlashModeTorch(): Boolean {
        var useTorch = false
        // Present only when the instance was built from a QuirkSet with kind 24; any other target
        // type throws here.
        val quirk = target as TorchFlashRequiredFor3aUpdateQuirk?
        if (quirk != null) {
            // The torch is used when the quirk is present and either the SDK is below 28 or the
            // camera lacks the external-flash AE mode. Without the quirk the result is always false.
            val externalFlash = CameraMetadata.CONTROL_AE_MODE_ON_EXTERNAL_FLASH
            useTorch = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                CaptureModes.resolve(quirk.cameraCharacteristics, externalFlash) != externalFlash
        }
        // Logs the decision on every call, including the false result when the quirk is missing.
        CameraLog.debug("UseFlashModeTorchFor3aUpdate", "shouldUseFlashModeTorch: $useTorch")
        return useTorch
    }

    /**
     * Only image MIME types are considered. AVIF needs API 34 and HEIC/HEIF need API 26, while
     * JPEG, WebP, BMP and PNG are handled on any level. Example: image/avif on API 33 falls
     * through to FORMAT_UNSUPPORTED_SUBTYPE. A null or non-image MIME type gives
     * FORMAT_UNSUPPORTED_TYPE.
     */
    fun supportsFormat(format: Format): Int {
        val mimeType = format.sampleMimeType
        if (mimeType != null && MimeTypes.isImage(mimeType)) {
            val sdk = Platform.SDK_INT
            when (format.sampleMimeType) {
                "image/avif" -> if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return Capabilities.create(C.FORMAT_HANDLED, 0, 0, 0)
                "image/heic", "image/heif" -> if (sdk >= Build.VERSION_CODES.O) return Capabilities.create(C.FORMAT_HANDLED, 0, 0, 0)
                "image/jpeg", "image/webp", "image/bmp", "image/png" -> return Capabilities.create(C.FORMAT_HANDLED, 0, 0, 0)
            }
            return Capabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE, 0, 0, 0)
        }
        return Capabilities.create(C.FORMAT_UNSUPPORTED_TYPE, 0, 0, 0)
    }

    /**
     * Ignores which wrapper asked and forwards the period itself to the period's callback.
     */
    override fun onContinueLoadingRequested(source: StreamWrapper) {
        val period = target as HlsPeriod
        period.callback.onContinueLoadingRequested(period)
    }

    /**
     * Kind 3 treats target as a SessionController; every other kind treats it as a
     * SynchronizedSession.
     */
    override fun onFailure(t: Throwable) {
        when (kind) {
            3 -> {
                val session = target as SessionController
                // Stopping the opener and checking the state share one lock, so no other holder of
                // that lock can change the state between them.
                synchronized(session.lock) {
                    session.opener.stop()
                    val state = session.state
                    // finishClose runs only when the state is OPENING, CLOSED or RELEASING and the
                    // failure is not a cancellation. In every other case the opener is stopped and
                    // the state is left unchanged.
                    if ((state == State.OPENING || state == State.CLOSED || state == State.RELEASING) && t !is CancellationException) {
                        CameraLog.error("CaptureSession", "Opening session with fail ${session.state}", t)
                        session.finishClose()
                    }
                }
            }
            else -> {
                // Releases this session's held surfaces under its own lock. heldSurfaces is then
                // set to null, so a repeated failure decrements nothing twice.
                val session = target as SynchronizedSession
                synchronized(session.lock) {
                    val surfaces = session.heldSurfaces
                    if (surfaces != null) {
                        for (surface in surfaces) {
                            surface.decrementUseCount()
                        }
                        session.heldSurfaces = null
                    }
                }
                // Runs after the surfaces are released.
                session.closeTracker.onSessionEnd()
                val repository = session.repository
                // Handles the sessions before this one in creatingSessions() the same way and
                // stops on reaching this one. Sessions after it in that order are left alone.
                for (other in repository.creatingSessions()) {
                    if (other === session) {
                        break
                    }
                    synchronized(other.lock) {
                        val surfaces = other.heldSurfaces
                        if (surfaces != null) {
                            for (surface in surfaces) {
                                surface.decrementUseCount()
                            }
                            other.heldSurfaces = null
                        }
                    }
                    other.closeTracker.onSessionEnd()
                }
                // This session leaves the creating set last, after all the releases above.
                synchronized(repository.lock) {
                    repository.creating.remove(session)
                }
            }
        }
    }

    override fun onSuccess(result: Void?) {}

    // ── Single segment index ─────────────────────────────────────────────────────
    override fun segmentCount(periodDurationUs: Long): Long {
        return 1L
    }

    override fun availableSegmentCount(periodDurationUs: Long, nowUnixTimeUs: Long): Long {
        return 1L
    }

    override fun timeUs(segmentNum: Long): Long {
        return 0L
    }

    override fun durationUs(segmentNum: Long, periodDurationUs: Long): Long {
        return periodDurationUs
    }

    override fun segmentNum(timeUs: Long, periodDurationUs: Long): Long {
        return 0L
    }

    override fun nextSegmentAvailableTimeUs(periodDurationUs: Long, nowUnixTimeUs: Long): Long {
        return C.TIME_UNSET
    }

    override fun segmentUrl(segmentNum: Long): SegmentUri {
        return target as SegmentUri
    }

    override fun firstAvailableSegmentNum(periodDurationUs: Long, nowUnixTimeUs: Long): Long {
        return 0L
    }

    override fun isExplicit(): Boolean {
        return true
    }

    override fun firstSegmentNum(): Long {
        return 0L
    }

    companion object {
        @JvmStatic
        fun parseCustomTabsParams(params: Map<String, Any?>?): CustomTabsConfig? {
            // A null map gives a null config instead of a config of nulls.
            return params?.asCustomTabsConfig()
        }

        @JvmStatic
        fun fromCharacteristics(characteristics: CharacteristicsCompat): LegacyMigration {
            val sdk = Build.VERSION.SDK_INT
            var ranges: LegacyMigration? = null
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                val profiles = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES)
                if (profiles != null) {
                    Conditions.checkState(
                        sdk >= Build.VERSION_CODES.TIRAMISU,
                        "DynamicRangeProfiles can only be converted to DynamicRangesCompat on API 33 or higher.",
                    )
                    ranges = LegacyMigration(Api33Ranges(profiles), 15)
                }
            }
            return ranges ?: BaseRanges.DEFAULT
        }

        /**
         * getColumnIndex gives -1 for an absent column, so a missing column reads as 0 here and as
         * 0L in getLongColumn.
         */
        @JvmStatic
        fun getIntColumn(name: String, cursor: Cursor): Int {
            val idx = cursor.getColumnIndex(name)
            return if (idx >= 0) cursor.getInt(idx) else 0
        }

        @JvmStatic
        fun getLongColumn(name: String, cursor: Cursor): Long {
            val idx = cursor.getColumnIndex(name)
            return if (idx >= 0) cursor.getLong(idx) else 0L
        }

        @JvmStatic
        fun getStringColumn(name: String, cursor: Cursor): String {
            val idx = cursor.getColumnIndex(name)
            // Both a missing column and an SQL NULL come back as "", so callers never see null.
            return if (idx >= 0) cursor.getString(idx) ?: "" else ""
        }
    }
}
