/*
 * Bundles many unrelated roles into one class: the integer type picks the role, and payload and
 * target hold that role's state. The roles include clipboard operations on a Context, use-case
 * attach bookkeeping keyed by name, key-event forwarding, motion-event lookup by timestamp,
 * image-reader delegation, flow operators and method-channel setup. Each constructor fixes the
 * type and seeds the two fields. Most methods then cast payload or target to the type they expect
 * without checking type, so a method called on an instance built for another role fails with a
 * ClassCastException. The companion helpers turn JSON platform messages into typed values and
 * build text-editing state maps.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package platform.bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Rect
import android.os.Build
import android.util.ArrayMap
import android.util.Log
import android.util.LongSparseArray
import android.util.Pair
import android.util.Size
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.media3.common.C
import androidx.viewpager.widget.ViewPager
import clipboard.ClipboardApi
import clipboard.ClipboardError
import com.google.common.base.Ascii
import com.google.common.collect.ImmutableList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catchImpl
import kotlinx.coroutines.flow.internal.AbortFlowException
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor

// Each instance plays one role, chosen by [type]; payload and target hold that role's state.
class PlatformBridge(@JvmField val type: Int, @JvmField var payload: Any?, @JvmField var target: Any?) :
    ClipboardApi,
    N1.r_2,
    C4.G_2,
    L.c_2<Void?>,
    H.u0_2,
    G0.u_2,
    J3.c_2,
    Flow<Any?>,
    M4.p_2,
    M4.c_2<Any?> {

    /**
     * Type 0: the Context goes into payload, where the clipboard methods read it back.
     */
    constructor(context: Context) : this(0, context, null)

    /**
     * Type 4: payload is the channel that key events are sent on, and target converts each event's
     * unicode value into the reported character.
     */
    constructor(keyEventChannel: L4.b_2) : this(4, keyEventChannel, C4.D_2())

    companion object {
        var sharedInstance: PlatformBridge? = null

        // Keeps entries in array order, duplicates included, and keeps only TOP_OVERLAYS and
        // BOTTOM_OVERLAYS; L4.l_2.a may throw NoSuchFieldException for a name it does not know.
        @JvmStatic
        @Throws(NoSuchFieldException::class, JSONException::class)
        fun parseSystemOverlays(bridge: PlatformBridge, array: JSONArray): ArrayList<L4.l_2> {
            val list = ArrayList<L4.l_2>()
            for (i in 0 until array.length()) {
                when (L4.l_2.a(array.getString(i))) {
                    L4.l_2.TOP_OVERLAYS -> list.add(L4.l_2.TOP_OVERLAYS)
                    L4.l_2.BOTTOM_OVERLAYS -> list.add(L4.l_2.BOTTOM_OVERLAYS)
                    else -> {}
                }
            }
            return list
        }

        // The four known modes map to themselves, and any other result of L4.k.a falls back to
        // EDGE_TO_EDGE instead of failing.
        @JvmStatic
        @Throws(NoSuchFieldException::class)
        fun parseSystemUiMode(bridge: PlatformBridge, str: String): L4.k {
            return when (L4.k.a(str)) {
                L4.k.LEAN_BACK -> L4.k.LEAN_BACK
                L4.k.IMMERSIVE -> L4.k.IMMERSIVE
                L4.k.IMMERSIVE_STICKY -> L4.k.IMMERSIVE_STICKY
                L4.k.EDGE_TO_EDGE -> L4.k.EDGE_TO_EDGE
                else -> L4.k.EDGE_TO_EDGE
            }
        }

        // JSONObject.isNull is true both for a missing key and for an explicit JSON null, so
        // either case becomes a Kotlin null field rather than a default value.
        @JvmStatic
        @Throws(NoSuchFieldException::class, JSONException::class)
        fun parseSystemChromeStyle(bridge: PlatformBridge, json: JSONObject): androidx.appcompat.widget.p1_2 {
            // The status-bar color is read from "statusBarColor", while every other key in this
            // method carries the "system" prefix.
            val statusBarColor = if (!json.isNull("statusBarColor")) json.getInt("statusBarColor") else null
            val statusBarIconBrightness = if (!json.isNull("statusBarIconBrightness"))
                // Brightness names go through L4.f_2.a, which may throw NoSuchFieldException for
                // an unknown name.
                L4.f_2.a(json.getString("statusBarIconBrightness")) else null
            val statusBarContrastEnforced = if (!json.isNull("systemStatusBarContrastEnforced"))
                json.getBoolean("systemStatusBarContrastEnforced") else null
            val navigationBarColor = if (!json.isNull("systemNavigationBarColor"))
                json.getInt("systemNavigationBarColor") else null
            val navigationBarIconBrightness = if (!json.isNull("systemNavigationBarIconBrightness"))
                L4.f_2.a(json.getString("systemNavigationBarIconBrightness")) else null
            val navigationBarDividerColor = if (!json.isNull("systemNavigationBarDividerColor"))
                json.getInt("systemNavigationBarDividerColor") else null
            val navigationBarContrastEnforced = if (!json.isNull("systemNavigationBarContrastEnforced"))
                json.getBoolean("systemNavigationBarContrastEnforced") else null
            // The arguments are positional: the three status-bar values come first, then the four
            // navigation-bar values, in this order.
            return androidx.appcompat.widget.p1_2(
                statusBarColor,
                statusBarIconBrightness,
                statusBarContrastEnforced,
                navigationBarColor,
                navigationBarIconBrightness,
                navigationBarDividerColor,
                navigationBarContrastEnforced
            )
        }

        // Values are stored unchecked, so a selection whose base is past its extent is passed on
        // exactly as given.
        @JvmStatic
        fun buildEditingState(selectionBase: Int, selectionExtent: Int, composingBase: Int, composingExtent: Int, text: String): HashMap<String, Any> {
            val map = HashMap<String, Any>()
            map["text"] = text
            map["selectionBase"] = selectionBase
            map["selectionExtent"] = selectionExtent
            map["composingBase"] = composingBase
            map["composingExtent"] = composingExtent
            return map
        }
    }

    /**
     * Decodes the bytes, re-encodes them as PNG into a cache file, exposes that file through
     * FileProvider and sets it as the primary clip; each stage reports its own ClipboardError
     * code.
     */
    @Throws(ClipboardError::class)
    fun copyImageToClipboard(bytes: ByteArray) {
        val context = payload as Context
        val bitmap = try {
            // The byte-array overload of ImageDecoder.createSource needs API 31. BitmapFactory
            // returns null instead of throwing, so that null is turned into an IOException and
            // shares the catch below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(bytes))
            } else {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: throw IOException("Image could not be decoded using the `BitmapFactory.decodeByteArray`.")
            }
        } catch (e: IOException) {
            throw ClipboardError(
                "INVALID_IMAGE",
                "The provided image bytes are invalid, image could not be decoded: ${e.message}",
                e.toString()
            )
        }
        // The file name is fixed, so each call overwrites the image left by the previous call.
        val file = File(context.cacheDir, "temp_clipboard_image.png")
        try {
            file.outputStream().use { stream ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw ClipboardError("COULD_NOT_COMPRESS_IMAGE", "Unknown error while compressing the image", null)
                }
            }
        } catch (e: Exception) {
            throw ClipboardError(
                "COULD_NOT_SAVE_TEMP_FILE",
                "Unknown error while compressing and saving the temporary image file: ${e.message}",
                e.toString()
            )
        }
        if (!file.exists()) {
            throw ClipboardError(
                "TEMP_FILE_NOT_FOUND",
                "Recently created temporary file for copying the image to the clipboard is missing.",
                null
            )
        }
        // FileProvider.getUriForFile throws IllegalArgumentException when no provider with this
        // authority is declared or when the file lies outside its configured paths.
        val authority = "${context.packageName}.fileprovider"
        val uri = try {
            FileProvider.getUriForFile(context, authority, file)
        } catch (e: IllegalArgumentException) {
            throw ClipboardError(
                "ANDROID_MANIFEST_NOT_CONFIGURED",
                "You need to configure your AndroidManifest.xml file to register the provider with the meta-data with authority $authority",
                e.toString()
            )
        }
        try {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // ClipData.newUri asks the content resolver for the URI's MIME types to fill the clip
            // description.
            clipboardManager.setPrimaryClip(ClipData.newUri(context.contentResolver, "Image", uri))
        } catch (e: Exception) {
            throw ClipboardError(
                "COULD_NOT_COPY_IMAGE_TO_CLIPBOARD",
                "Unknown error while copying the image to the clipboard: ${e.message}",
                e.toString()
            )
        }
    }

    /**
     * Type 13: returns field a of each entry whose e flag is set, in map insertion order, as a
     * read-only view of a new list.
     */
    fun getActiveUseCases(): Collection<H.U0_2> {
        val list = ArrayList<H.U0_2>()
        val map = target as LinkedHashMap<String, H.j1_2>
        for (entry in map.entries) {
            if (entry.value.e) {
                list.add(entry.value.a)
            }
        }
        return Collections.unmodifiableCollection(list)
    }

    /**
     * Only reorders arguments for the primary constructor.
     */
    constructor(target: Any?, type: Int, payload: Any?, flag: Boolean) : this(type, payload, target)

    /**
     * Posts A1.u_2 to period.b instead of running it inline on the calling thread.
     */
    override fun q() {
        val period = target as A1.A_2
        period.b.post(A1.u_2(period, 0))
    }

    /**
     * Unknown keys are ignored, so this can only replace an existing entry. Copying e and f from
     * the old entry keeps its attach flags across the replacement.
     */
    fun updateUseCase(key: String, sessionConfig: H.U0_2, useCaseConfig: H.m1_2, streamSpec: H.p_2, captureTypes: List<*>) {
        val map = target as LinkedHashMap<String, H.j1_2>
        if (!map.containsKey(key)) return
        val info = H.j1_2(sessionConfig, useCaseConfig, streamSpec, captureTypes)
        val previous = map[key]!!
        info.e = previous.e
        info.f = previous.f
        map[key] = info
    }

    /**
     * An entry counts only when both f and e are set; the matching keys are logged with the camera
     * id kept in payload.
     */
    fun buildActiveAttachState(): H.T0_2 {
        val builder = H.T0_2()
        val list = ArrayList<String>()
        val map = target as LinkedHashMap<String, H.j1_2>
        for (entry in map.entries) {
            val value = entry.value
            if (value.f && value.e) {
                val key = entry.key
                builder.a(value.a)
                list.add(key)
            }
        }
        N0.b_2.j("UseCaseAttachState", "Active and attached use case: $list for camera: ${payload as String?}")
        return builder
    }

    /**
     * Unlike buildActiveAttachState, this needs only the e flag.
     */
    fun getAllAttachState(): H.T0_2 {
        val builder = H.T0_2()
        val list = ArrayList<String>()
        val map = target as LinkedHashMap<String, H.j1_2>
        for (entry in map.entries) {
            val value = entry.value
            if (value.e) {
                builder.a(value.a)
                list.add(entry.key)
            }
        }
        N0.b_2.j("UseCaseAttachState", "All use case: $list for camera: ${payload as String?}")
        return builder
    }

    /**
     * A missing key gives false instead of an exception.
     */
    fun isAttached(key: String): Boolean {
        val map = target as LinkedHashMap<String, H.j1_2>
        if (!map.containsKey(key)) return false
        return map[key]!!.e
    }

    /**
     * Only key down and key up are sent on; any other action is answered with false at once and is
     * never sent.
     */
    override fun a(event: KeyEvent, callback: C4.E_2) {
        val action = event.action
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            callback.h(false)
            return
        }
        // The character is computed through target before the map is built and is sent as its
        // string form.
        val character = (target as C4.D_2).a(event.unicodeChar)
        val keyUp = action != KeyEvent.ACTION_DOWN
        val reply = A1.w_2(callback, 3)
        val channel = payload as L4.b_2
        val map = HashMap<String, Any>()
        // Any action other than ACTION_DOWN is sent as keyup.
        map["type"] = if (keyUp) "keyup" else "keydown"
        map["keymap"] = "android"
        map["flags"] = event.flags
        // getUnicodeChar(0) gives the character with no modifier keys applied, while codePoint
        // reflects the event's current meta state.
        map["plainCodePoint"] = event.getUnicodeChar(0)
        map["codePoint"] = event.unicodeChar
        map["keyCode"] = event.keyCode
        map["scanCode"] = event.scanCode
        map["metaState"] = event.metaState
        map["character"] = character.toString()
        map["source"] = event.source
        map["deviceId"] = event.deviceId
        map["repeatCount"] = event.repeatCount
        val wrappedReply = A1.w_2(reply, 10)
        channel.a.W(map, wrappedReply)
    }

    /**
     * Returns null when there is no clip, when the clip has no items or when its description lacks
     * text/html. It reads only the first item and throws if that item has no HTML despite the MIME
     * type.
     */
    @Throws(ClipboardError::class)
    fun readHtmlFromClipboard(): String? {
        val context = payload as Context
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        if (!clipboardManager.hasPrimaryClip()) return null

        val primaryClip = clipboardManager.primaryClip
        if (primaryClip == null || primaryClip.itemCount == 0) return null
        if (!primaryClip.description.hasMimeType("text/html")) return null

        return primaryClip.getItemAt(0).htmlText
            ?: throw ClipboardError("HTML_TEXT_NULL", "Expected the HTML Text from the Clipboard to be not null", null)
    }

    /**
     * The HTML is passed as both the plain-text and the HTML form, so readers that take plain text
     * receive the raw markup.
     */
    @Throws(ClipboardError::class)
    fun copyHtmlToClipboard(html: String) {
        val context = payload as Context
        try {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newHtmlText("HTML", html, html)
            clipboardManager.setPrimaryClip(clipData)
        } catch (e: Exception) {
            throw ClipboardError(
                "COULD_NOT_COPY_HTML_TO_CLIPBOARD",
                "Unknown error while copying the HTML to the clipboard: ${e.message}",
                e.toString()
            )
        }
    }

    /**
     * Type 9: registers on the reader in payload, passing this together with the listener to
     * A.i_2.
     */
    override fun b(listener: H.t0_2, executor: Executor) {
        val wrappedListener = A.i_2(5, this, listener)
        (payload as B.c_2).b(wrappedListener, executor)
    }

    /**
     * k1.j_2.h is given the check client.o == 2 before o is set to 1 and r is cleared. A stored
     * position in s is passed on only when it is not C.TIME_UNSET.
     */
    fun resumeRtspLoading() {
        val client = target as A1.r_2
        k1.j_2.h(client.o == 2)
        client.o = 1
        client.r = false
        val pendingSeekUs = client.s
        if (pendingSeekUs != C.TIME_UNSET) {
            client.h(k1.u_2.X(pendingSeekUs))
        }
    }

    override fun e() {
        (payload as B.c_2).e()
    }

    /**
     * Ignores both id and trackType and returns the single output held in payload for every track.
     */
    override fun x(id: Int, trackType: Int): N1.J_2 {
        return payload as F1.j0_2
    }

    override fun j(seekMap: N1.D_2) {}

    /**
     * Drops this instance's config from the queue held in target's b field, then logs when
     * anything is still left in the queue.
     */
    override fun f(message: Any?) {
        val configurationQueue = target as android.support.v4.media.session.u_2
        val queue = configurationQueue.b as ConcurrentLinkedQueue<Any?>
        val config = payload as L4.s_2
        queue.remove(config)
        if (!queue.isEmpty()) {
            Log.e("SettingsChannel", "The queue becomes empty after removing config generation " + config.a.toString())
        }
    }

    /**
     * Reads the optional "range" attribute, keeps the media whose encoding is in the list below,
     * starts a loader for each kept track and then updates the source's duration. A bad range or
     * an empty track list is reported through client.a and ends the method early.
     */
    fun configureRtspTracks(response: PlatformBridge) {
        // A1.O_2.c is the timing used when the response carries no "range".
        var timing = A1.O_2.c
        val range = (response.target as A1.S_2).a["range"] as String?
        val client = target as A1.r_2
        if (range != null) {
            try {
                timing = A1.O_2.a(range)
            } catch (e: h1.y_2) {
                client.a.F("SDP format error.", e)
                return
            }
        }
        val uri = client.h
        val builder = ImmutableList.Builder<A1.F_2>()
        var i = 0
        while (i < (response.target as A1.S_2).b.size) {
            val media = (response.target as A1.S_2).b[i] as A1.c_2
            // Ascii.toUpperCase ignores the locale, so the encoding match is case-insensitive on
            // any device.
            when (Ascii.toUpperCase(media.j.b)) {
                "MPEG4-GENERIC", "L8", "AC3", "AMR", "L16", "VP8", "VP9", "H264", "H265", "OPUS", "PCMA", "PCMU",
                "MP4A-LATM", "AMR-WB", "MP4V-ES", "H263-1998", "H263-2000" -> {
                    builder.add(A1.F_2(response.payload as A1.t_2, media, uri))
                }
                else -> {}
            }
            i++
        }
        val tracks = builder.build()
        val listener = client.a
        if (tracks.isEmpty()) {
            listener.F("No playable track.", null)
            return
        }
        var index = 0
        var period: A1.A_2
        // Reads period from listener.b again on each pass. The break leaves the last value in
        // place for the timeline update after the loop.
        do {
            period = listener.b as A1.A_2
            if (index >= tracks.size) break
            val track = tracks[index]
            val loaderWrapper = A1.y_2(period, track, index, period.h)
            period.e.add(loaderWrapper)
            val loadable = loaderWrapper.a.b
            loaderWrapper.b.f(loadable, period.c, 0)
            index++
        } while (true)
        val timelineListener = period.g
        val startTime = timing.a
        val stopTime = timing.b
        // The duration comes from stop minus start, converted by k1.u_2.L.
        val durationUs = k1.u_2.L(stopTime - startTime)
        val source = timelineListener.b as A1.E_2
        source.l = durationUs
        // m and n are always set to opposite values: m is true only when a stop time is known.
        source.m = stopTime != C.TIME_UNSET
        source.n = stopTime == C.TIME_UNSET
        source.o = false
        source.w()
        // p is set only on this success path; the early returns above leave it unchanged.
        client.p = true
    }

    /**
     * A result code of 0 runs the success task with result.a on the executor; any other code runs
     * a failure task that carries the code.
     */
    fun onTypefaceResult(result: D0.g_2) {
        val resultCode = result.b
        val executor = target as K.f_2
        val callback = payload as q1.v_2
        if (resultCode == 0) {
            executor.execute(L.j_2(1, callback, result.a))
            return
        }
        executor.execute(D0.a_2(resultCode, 0, callback))
    }

    /**
     * Type 5: the queue holds timestamps smallest first. Older entries are dropped together with
     * their events. Example: queue [10, 20, 30] and request 20 removes 10 and its event, polls 20
     * and returns event 20, leaving [30]. A request for 15 removes 10 and returns null, and 20
     * stays.
     */
    fun pollMotionEvent(eventId: C4.M_2): MotionEvent? {
        val queue = target as PriorityQueue<Long>
        val array = payload as LongSparseArray<MotionEvent>
        val timestamp = eventId.a

        while (queue.isNotEmpty() && queue.peek()!! < timestamp) {
            val oldTimestamp = queue.poll()!!
            array.remove(oldTimestamp)
        }

        // Kotlin == calls equals here, so the boxed Long values are compared by value, not by
        // identity.
        if (queue.isNotEmpty() && queue.peek() == timestamp) {
            queue.poll()
        }

        // LongSparseArray.get returns null when no event was stored under this timestamp.
        val event = array.get(timestamp)
        array.remove(timestamp)
        return event
    }

    /**
     * payload and target are parallel arrays; the first index whose type matches selects the
     * output. With no match, the miss is logged and N1.o_2 is returned in place of an output.
     */
    fun getChunkOutput(type: Int): N1.J_2 {
        val types = payload as IntArray
        for (i in types.indices) {
            if (type == types[i]) {
                return (target as Array<F1.j0_2>)[i]
            }
        }
        k1.j_2.n("BaseMediaChunkOutput", "Unmatched track of type: $type")
        return N1.o_2()
    }

    /**
     * toImageProxy uses and then clears the request held in target, so only the first image
     * acquired afterwards carries its tag.
     */
    override fun acquireLatestImage(): B.p0_2? {
        return toImageProxy((payload as B.c_2).acquireLatestImage())
    }

    override fun c(): Int {
        return (payload as B.c_2).c()
    }

    override fun close() {
        (payload as B.c_2).close()
    }

    override fun getHeight(): Int {
        return (payload as B.c_2).height
    }

    override fun getSurface(): Surface? {
        return (payload as B.c_2).surface
    }

    override fun getWidth(): Int {
        return (payload as B.c_2).width
    }

    override fun h(): Int {
        return (payload as B.c_2).h()
    }

    override fun i(): B.p0_2? {
        return toImageProxy((payload as B.c_2).i())
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (type) {
            17 -> {
                // Type 17 runs the payload block through a SafeCollector, which checks that
                // emissions stay in the collecting context. It is released in finally even if the
                // block throws, and only then is target's flow collected with the plain collector.
                val safeCollector = SafeCollector(collector, currentCoroutineContext())
                try {
                    (payload as suspend FlowCollector<Any?>.() -> Unit).invoke(safeCollector)
                } finally {
                    safeCollector.releaseIntercepted()
                }
                (target as Flow<Any?>).collect(collector)
            }
            18 -> {
                // catchImpl returns an exception only when it came from upstream, so the handler
                // in target never sees failures thrown by the downstream collector.
                val exception = (payload as Flow<Any?>).catchImpl(collector)
                if (exception != null) {
                    (target as suspend FlowCollector<Any?>.(Throwable) -> Unit).invoke(collector, exception)
                }
            }
            19 -> {
                // A new state object is made on each collect call, so separate collections never
                // share state.
                val state = kotlin.jvm.internal.q_2()
                (payload as PlatformBridge).collect(J5.p_2(state, collector, target as K0.q_2))
            }
            else -> {
                // The wrapping collector stops upstream by throwing AbortFlowException. An abort
                // owned by another collector is rethrown, and ensureActive still raises a
                // cancellation that arrived in the meantime.
                val stopCollector = J5.n_2(target as K0.p_2, collector)
                try {
                    (payload as PlatformBridge).collect(stopCollector)
                } catch (e: AbortFlowException) {
                    // Only the abort raised by our own collector ends the flow quietly.
                    if (e.owner !== stopCollector) {
                        throw e
                    }
                    currentCoroutineContext().ensureActive()
                }
            }
        }
    }

    override fun o(): String {
        return payload as String
    }

    /**
     * Type 15 runs J3.d_2 on the IO dispatcher; every other type returns the bytes kept in target,
     * which the type 16 constructor sets.
     */
    override suspend fun k(): Any? {
        return when (type) {
            15 -> withContext(Dispatchers.IO, J3.d_2(this, null))
            else -> target as ByteArray?
        }
    }

    /**
     * Sends the insets to the pager itself first and returns at once if applied.a.n() holds.
     * Otherwise each side becomes the smallest value among the pager's result and every child's
     * result: pager left 24 with children at 24 and 0 yields left 0.
     */
    override fun onApplyWindowInsets(view: View, insets: G0.u0_2): G0.u0_2 {
        val applied = G0.Q_2.h(view, insets)
        if (applied.a.n()) {
            return applied
        }
        // The same Rect is reused on every call, and all four sides are overwritten before being
        // read.
        val rect = payload as Rect
        rect.left = applied.b()
        rect.top = applied.d()
        rect.right = applied.c()
        rect.bottom = applied.a()
        val pager: ViewGroup = target as ViewPager
        val childCount = pager.childCount
        for (i in 0 until childCount) {
            val childInsets = G0.Q_2.b(pager.getChildAt(i), applied)
            rect.left = Math.min(childInsets.b(), rect.left)
            rect.top = Math.min(childInsets.d(), rect.top)
            rect.right = Math.min(childInsets.c(), rect.right)
            rect.bottom = Math.min(childInsets.a(), rect.bottom)
        }
        return applied.f(rect.left, rect.top, rect.right, rect.bottom)
    }

    /**
     * Type 8 acts only when the failed request is still node.b: it logs the abort, clears the
     * pending bridge's target and clears node.b, while a failure for a stale request is ignored.
     * Other types report the error unless the request's g flag is set, then call callback.b.J().
     */
    override fun onFailure(t: Throwable) {
        when (type) {
            8 -> {
                N0.b_2.c()
                val node = target as u.B0
                val current = node.b as G.p_2?
                if (payload as G.p_2? === current) {
                    N0.b_2.I("CaptureNode", "request aborted, id=" + (node.b as G.p_2).a)
                    val pending = node.g as PlatformBridge?
                    if (pending != null) {
                        pending.target = null
                    }
                    node.b = null
                }
            }
            else -> {
                val request = payload as PlatformBridge
                if (!(request.target as G.r_2).g) {
                    // Only the first item in the request's list provides the id used in the error.
                    val requestId = ((request.payload as ArrayList<*>)[0] as H.b0_2).b()
                    val isCaptureException = t is B.i0_2
                    val callback = target as G.t_2
                    if (isCaptureException) {
                        val listener = callback.c
                        val exception = t as B.i0_2
                        val error = G.e_2(requestId, exception)
                        N0.b_2.c()
                        (listener.f as G.a_2).k.accept(error)
                    } else {
                        val listener = callback.c
                        // Any throwable that is not already a B.i0_2 is wrapped in one, so the
                        // listener always receives that exception type.
                        val exception = B.i0_2("Failed to submit capture request", t)
                        val error = G.e_2(requestId, exception)
                        N0.b_2.c()
                        (listener.f as G.a_2).k.accept(error)
                    }
                    callback.b.J()
                }
            }
        }
    }

    /**
     * While handler.b is null, every call is answered with the cached map in payload. Otherwise
     * only "getKeyboardState" gets a map reply, and any other method is answered through b().
     */
    override fun onMethodCall(call: M4.o_2, result: M4.q_2) {
        val handler = target as J1.d_2
        if (handler.b == null) {
            (result as L4.r_2).a(payload as Map<*, *>)
            return
        }
        val method = call.a
        if (method != "getKeyboardState") {
            (result as L4.r_2).b()
            return
        }
        // The map taken from the first C4.G_2 is cached as a read-only view. If reading it throws
        // IllegalStateException, the error is sent as the reply and the previous cache is kept.
        try {
            payload = Collections.unmodifiableMap(
                ((((handler.b as android.support.v4.media.session.u_2).b as Array<C4.G_2>)[0]) as C4.C_2).b
            )
        } catch (e: IllegalStateException) {
            (result as L4.r_2).c("error", e.message, null)
            return
        }
        (result as L4.r_2).a(payload as Map<*, *>)
    }

    /**
     * Type 8 ignores success; every other type calls callback.b.J(), the same step that ends the
     * failure path.
     */
    override fun onSuccess(result: Void?) {
        when (type) {
            8 -> return
            else -> (target as G.t_2).b.J()
        }
    }

    /**
     * A null image passes straight through. Otherwise the tag bundle maps request.i to
     * request.j[0] when target holds a request, or is H.g1_2.b when it does not.
     */
    fun toImageProxy(image: B.p0_2?): B.E0_2? {
        if (image == null) {
            return null
        }
        val tagBundle: H.g1_2
        if (target == null) {
            tagBundle = H.g1_2.b
        } else {
            val request = target as G.p_2
            val pair = Pair<Any?, Any?>(request.i, request.j[0])
            val map = ArrayMap<String, Any?>()
            map[pair.first as String] = pair.second
            tagBundle = H.g1_2(map)
        }
        // Clearing target here means a request's tag is attached to one image only.
        target = null
        return B.E0_2(
            image,
            Size(image.width, image.height),
            M.c_2(V.i_2(null, tagBundle, image.x().timestamp))
        )
    }

    /**
     * Type 11 prints payload as the lower bound and target as the upper bound.
     */
    override fun toString(): String {
        return when (type) {
            11 -> "Bounds{lower=" + (payload as x0.d_2?) + " upper=" + (target as x0.d_2?) + "}"
            else -> super.toString()
        }
    }

    /**
     * Uses the same e filter as getActiveUseCases but collects field b.
     */
    fun getActiveUseCaseInfos(): Collection<H.m1_2> {
        val list = ArrayList<H.m1_2>()
        val map = target as LinkedHashMap<String, H.j1_2>
        for (entry in map.entries) {
            if (entry.value.e) {
                list.add(entry.value.b)
            }
        }
        return Collections.unmodifiableCollection(list)
    }

    /**
     * Fails fast with IllegalStateException instead of returning a null binding.
     */
    fun getActivityBinding(): J4.b_2 {
        val binding = target as J4.b_2?
        if (binding == null) {
            throw IllegalStateException(
                "The Flutter activity binding was not set. This indicates a bug in `" +
                    BridgePlugin::class.simpleName + "`."
            )
        }
        return binding
    }

    /**
     * Type 22: the empty map in payload is what onMethodCall returns until handler.b is set.
     */
    constructor(handler: J1.d_2) : this(22, HashMap<Any?, Any?>(), handler)

    constructor(extractorFactory: L1.q_2, extractor: L1.u_2) : this(21, extractorFactory, extractor) {
        val builder = h1.k()
        androidx.media3.common.b_2(builder)
    }

    /**
     * Type 13: payload is the camera id used in log lines; a LinkedHashMap keeps use cases in
     * insertion order.
     */
    constructor(cameraId: String) : this(13, cameraId, LinkedHashMap<String, H.j1_2>())

    /**
     * Type 5: PriorityQueue uses the natural order of Long, so peek always returns the oldest
     * stored timestamp.
     */
    constructor() : this(5, LongSparseArray<MotionEvent>(), PriorityQueue<Long>())

    constructor(reader: B.c_2) : this(9, reader, null)

    /**
     * The type picks the channel name, the codec and the handler tag; any type not listed falls
     * back to "flutter/localization". The channel is stored in payload before the handler is
     * attached.
     */
    constructor(messenger: E4.b_2, type: Int) : this(type, null, null) {
        when (type) {
            24 -> {
                val handler = J1.d_2(this, 20)
                val channel = M4.r_2(messenger, "flutter/platform", M4.m_2.a, null)
                payload = channel
                channel.b(handler)
            }
            25 -> {
                val handler = J1.d_2(this, 22)
                val channel = M4.r_2(messenger, "flutter/platform_views_2", M4.y_2.b, null)
                payload = channel
                channel.b(handler)
            }
            26 -> {
                val handler = J1.d_2(this, 21)
                val channel = M4.r_2(messenger, "flutter/platform_views", M4.y_2.b, null)
                payload = channel
                channel.b(handler)
            }
            29 -> {
                val handler = J1.d_2(this, 29)
                val channel = M4.r_2(messenger, "flutter/textinput", M4.m_2.a, null)
                payload = channel
                channel.b(handler)
            }
            else -> {
                val handler = J1.d_2(this, 17)
                val channel = M4.r_2(messenger, "flutter/localization", M4.m_2.a, null)
                payload = channel
                channel.b(handler)
            }
        }
    }

    /**
     * Type 27 keeps only the PackageManager in payload; the "flutter/processtext" channel is
     * registered but not stored.
     */
    constructor(messenger: E4.b_2, packageManager: PackageManager) : this(27, packageManager, null) {
        val handler = J1.d_2(this, 23)
        M4.r_2(messenger, "flutter/processtext", M4.y_2.b, null).b(handler)
    }

    /**
     * Type 16: the text goes into payload and the bytes into target, which k() returns.
     */
    constructor(bytes: Any?, text: String) : this(16, text, bytes as ByteArray?)

    /**
     * Type 14: the Rect is the scratch space that onApplyWindowInsets reuses on every call.
     */
    constructor(pager: ViewPager) : this(14, Rect(), pager)

    /**
     * Type 1: target holds the client that resumeRtspLoading and configureRtspTracks read and
     * update.
     */
    constructor(client: A1.r_2) : this(1, k1.u_2.m(null), client)
}
