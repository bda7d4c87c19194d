/*
 * Checks what MainActivity's legacy_migration channel answers when the older app's data is laid
 * out under Robolectric. That data can be SQLite tables under a data directory, SharedPreferences
 * strings or media files. Each test builds such fixtures through the helpers, calls one method
 * through callFromDart and compares the maps it gets back. The tests also cover the choice between
 * data roots and between preferences files, and which data clearLegacyData keeps.
 */
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import host.Reply

import java.io.File

import org.cyvifen.a.b.sjt.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegacyMigrationTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // setup() runs onCreate, where the host's configureChannels registers the handlers;
        // without it every call would answer not implemented.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun call(method: String, arguments: Map<String, Any?>? = null): Reply =
        activity.callFromDart("legacy_migration", method, arguments)

    @Suppress("UNCHECKED_CAST")
    private fun rows(method: String, arguments: Map<String, Any?>? = null) = call(method, arguments).value as List<Map<String, Any?>>

    /**
     * The default root is the external files dir with the name .bibleAlone. mkdirs runs even when
     * nothing is written, and a bare directory alone changes which root is read, as
     * theRootWithTheDatabaseWinsThenTheFirstFound shows.
     */
    private fun dataDir(root: File = activity.getExternalFilesDir(null)!!, name: String = ".bibleAlone") =
        File(root, name).apply { mkdirs() }

    // Writes [rows] into [table] of the SQLite file [file], creating the table from the first row's columns.
    private fun table(file: File, table: String, vararg rows: Map<String, Any?>) {
        // openOrCreateDatabase does not create missing parent directories, such as cache under the
        // data dir.
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS $table (${rows[0].keys.joinToString()})")
            for (row in rows) {
                val values = ContentValues()
                // A null becomes SQL NULL. For example, b2's verseId is written as NULL and is
                // expected to come back as 0.
                row.forEach { (k, v) -> if (v == null) values.putNull(k) else values.put(k, v.toString()) }
                // insertOrThrow makes a bad fixture fail at once instead of silently skipping the
                // row.
                db.insertOrThrow(table, null, values)
            }
        }
    }

    /**
     * label_save, high_light and note_save all live in this one database file.
     */
    private fun cacheDb(dir: File = dataDir()) = File(dir, "cache/cache_save.db")

    /**
     * Editing adds to the file rather than replacing it, so earlier keys stay. commit writes
     * before returning, so the next call sees the values.
     */
    private fun prefs(vararg pairs: Pair<String, String>, name: String = "bible_vip_zhu_nei") {
        val editor = activity.getSharedPreferences(name, 0).edit()
        pairs.forEach { (k, v) -> editor.putString(k, v) }
        editor.commit()
    }

    /**
     * Only the id differs between rows built from this, so tests can tell rows apart by id.
     */
    private fun verse(id: String) = mapOf(
        "id" to id, "bibleId" to "cuv", "bibleName" to "CUV", "bookId" to 43, "bookName" to "John",
        "chapterId" to 3, "verseId" to 16, "createTime" to 1700000000000L, "userId" to 42,
    )

    @Test
    fun userInfoComesFromThePrefs() {
        // user_info carries no phone, so the test expects an empty string for it, not a missing
        // key.
        prefs("user_account_key" to "42", "user_token_key" to "t", "user_info" to """{"nickName":"Ruth","icon":"i.png"}""")
        val info = call("getLegacyUserInfo").value as Map<*, *>
        assertEquals(listOf("42", "t", "Ruth", "i.png", ""), listOf("userId", "token", "nickname", "icon", "phone").map { info[it] })
    }

    @Test
    fun userInfoNeedsAnAccountAndWellFormedJson() {
        prefs("user_account_key" to "", "user_info" to "{}")
        assertNull(call("getLegacyUserInfo").value)
        // The account 42 stays in the file for the next two steps, because prefs only adds keys.
        // An empty user_info still yields a map, with empty fields.
        prefs("user_account_key" to "42", "user_info" to "")
        assertEquals("", (call("getLegacyUserInfo").value as Map<*, *>)["nickname"])
        // Malformed JSON must end in the error code "error". That is also the code the host gives
        // any thrown RuntimeException, so this check does not show which of the two paths produced
        // it.
        prefs("user_info" to "{broken")
        val reply = call("getLegacyUserInfo")
        assertEquals("error", reply.errorCode)
    }

    @Test
    fun plansTakeTheFirstPositiveJoinTime() {
        // The first plan has joinTime 0 and start_time 5, so its jointime is 5. The second has
        // both at 0, so the key must be absent. There is no records column, so the test expects
        // "".
        val plan = mapOf("planid" to "p1", "name" to "Gospels", "days" to 30, "joinTime" to 0, "start_time" to 5L, "bodyText" to "b")
        table(File(dataDir(), "cache/plan_save_local_data"), "MyPlanDto", plan, plan + mapOf("planid" to "p2", "start_time" to 0))
        val plans = rows("getLegacyPlans")
        assertEquals(listOf("p1", "p2"), plans.map { it["id"] })
        assertEquals(listOf("Gospels", 30, "b", ""), listOf("title", "days", "body", "records").map { plans[0][it] })
        assertEquals(5L, plans[0]["jointime"])
        assertFalse(plans[1].containsKey("jointime"))
    }

    @Test
    fun bookmarksComeFromLabelSave() {
        table(cacheDb(), "label_save", verse("b1"), verse("b2") + ("verseId" to null))
        val bookmarks = rows("getLegacyBookmarks")
        assertEquals(listOf("b1", "b2"), bookmarks.map { it["id"] })
        assertEquals(listOf<Any>(43, 16, 1700000000000L), listOf("bookId", "verseId", "createTime").map { bookmarks[0][it] })
        assertEquals(0, bookmarks[1]["verseId"])
    }

    @Test
    fun highlightsComeFromHighLight() {
        table(cacheDb(), "high_light", verse("h1"), verse("h2"))
        assertEquals(listOf("h1", "h2"), rows("getLegacyHighlights").map { it["id"] })
    }

    @Test
    fun notesComeFromNoteSave() {
        // content is NULL and gives "". bookId and bibleName have no columns and give 0 and "".
        // The bible column is expected back under the key bibles.
        val note = mapOf("id" to "n1", "verses" to "1,2", "title" to "T", "content" to null, "bible" to "cuv,kjv", "lastTime" to 9L)
        table(cacheDb(), "note_save", note, note + ("id" to "n2"))
        val notes = rows("getLegacyNotes")
        assertEquals(listOf("n1", "n2"), notes.map { it["id"] })
        assertEquals(listOf<Any>("1,2", "", "cuv,kjv", 9L, 0, ""), listOf("verses", "content", "bibles", "lastTime", "bookId", "bibleName").map { notes[0][it] })
    }

    @Test
    fun readHistoryDropsShortRecordsAndOtherKeys() {
        // Keys are day numbers and entries are split on '#'. "cuv#1#3" gives id cuv_1_3_19000 with
        // bookId 1 and chapterId 3. "short#1" has only two parts and is dropped. "kjv#43#3#16"
        // ignores its fourth part. The key "today" is not a number, so its entry is dropped.
        val history = JSONObject().put("19000", JSONArray(listOf("cuv#1#3", "short#1", "kjv#43#3#16"))).put("today", JSONArray(listOf("x#1#1")))
        prefs("read_record_list" to history.toString())
        val records = rows("getLegacyReadHistory")
        assertEquals(listOf("cuv_1_3_19000", "kjv_43_3_19000"), records.map { it["id"] })
        assertEquals(listOf<Any>(43, 3, 19000L), listOf("bookId", "chapterId", "epochDays").map { records[1][it] })
    }

    @Test
    fun mediaDownloadsKeepRecordsOfTheKindWithTheirFile() {
        val dir = dataDir()
        File(dir, "video/2").mkdirs()
        File(dir, "video/2/v9.mp3").writeText("audio")
        File(dir, "video/1").mkdirs()
        File(dir, "video/1/v8.mp4").writeText("video")
        val records = JSONArray()
            .put(JSONObject("""{"isAudio":true,"sizeType":2,"progress":40.7,"detail":{"id":"v9","ulw":3.5,"typeid":7},"seriesInfo":{"id":5,"title":"Psalms","cover":"","icon":"s.png"}}"""))
            .put(JSONObject("""{"isAudio":true,"detail":{"id":"missing"}}"""))
            .put(JSONObject("""{"isAudio":true,"detail":{}}"""))
            .put(JSONObject("""{"detail":{"id":"v8","mw":9.0,"typeid":7}}"""))
        prefs("KEY_VIDEO_DOWNLOAD_LIST" to records.toString())
        // Only v9 survives for audio. "missing" has no file and the third record has no id. v9 is
        // found under video/2 from its sizeType, progress 40.7 is expected as 40, the key ulw maps
        // to weight "l" with size 3.5, and cover is empty so icon is used.
        val audio = rows("getLegacyMediaDownloads", mapOf("isAudio" to true)).single()
        assertEquals(listOf("v9", "5", "Psalms", "s.png", 40, "l", 1, 3.5), listOf("vid", "gid", "group", "categoryCover", "progress", "weight", "type", "size").map { audio[it] })
        assertEquals(File(dir, "video/2/v9.mp3").absolutePath, audio["oldFilePath"])
        val video = rows("getLegacyMediaDownloads", mapOf("isAudio" to false)).single()
        // v8 has no isAudio and no seriesInfo, so it is a video of type 0. Its gid "7" comes from
        // typeid and its weight "m" from mw. It is found under video/1 although it has no
        // sizeType.
        assertEquals(listOf("v8", "7", "m", 0, 9.0), listOf("vid", "gid", "weight", "type", "size").map { video[it] })
    }

    @Test
    fun mediaFilesResolveUnderTheirSizeType() {
        File(dataDir(), "video/0").mkdirs()
        File(dataDir(), "video/0/m1.mp4").writeText("video")
        // typeId picks the video/0 folder and isAudio picks the extension. The same id asked for
        // as audio looks for m1.mp3, which does not exist, so the answer is null.
        val path = call("resolveLegacyMediaFile", mapOf("typeId" to 0L, "mediaId" to "m1", "isAudio" to false)).value
        assertEquals(File(dataDir(), "video/0/m1.mp4").absolutePath, path)
        assertNull(call("resolveLegacyMediaFile", mapOf("typeId" to 0L, "mediaId" to "m1", "isAudio" to true)).value)
    }

    @Test
    fun downloadedResourcesStopAtAMalformedList() {
        prefs(
            "already_down_list" to """[{"id":"cuv","title":"CUV","iso":"zh"},{"id":"kjv"}]""",
            "annotation_down_list_history" to """[{"id":"a1","name":"Notes","iso":"en"}]""",
            "DictionaryDownList" to """[{"id":"d1","name":"Easton"}]""",
        )
        val resources = call("getLegacyDownloadedResources").value as Map<*, *>
        assertEquals(2, (resources["bibles"] as List<*>).size)
        assertEquals(mapOf("id" to "a1", "title" to "Notes", "iso" to "en"), (resources["annotations"] as List<*>)[0])
        assertEquals(1, (resources["dictionaries"] as List<*>).size)
        // Once the annotations list is bad, dictionaries are also expected empty although their
        // list is intact. Bibles, read first, still answer both entries.
        prefs("annotation_down_list_history" to "not json")
        val afterBadList = call("getLegacyDownloadedResources").value as Map<*, *>
        assertEquals(listOf(2, 0, 0), listOf("bibles", "annotations", "dictionaries").map { (afterBadList[it] as List<*>).size })
    }

    @Test
    fun clearingKeepsMediaAndTheDoneFlag() {
        val dir = dataDir()
        table(cacheDb(dir), "label_save", verse("b1"))
        table(File(dir, "cache/plan_save_local_data"), "MyPlanDto", mapOf("planid" to "p1"))
        File(dir, "video/1").mkdirs()
        File(dir, "video/1/v.mp3").writeText("audio")
        prefs("user_account_key" to "42")
        // Written with putBoolean because prefs only writes strings. Clearing must keep this flag
        // and drop every other key, here and in wei_du_save_data.
        activity.getSharedPreferences("bible_vip_zhu_nei", 0).edit().putBoolean("legacy_migration_done", true).commit()
        prefs("read_record_list" to "{}", name = "wei_du_save_data")
        assertNull(call("clearLegacyData").value)
        assertFalse(cacheDb(dir).exists())
        assertFalse(File(dir, "cache/plan_save_local_data").exists())
        assertTrue(File(dir, "video/1/v.mp3").exists())
        assertEquals(mapOf("legacy_migration_done" to true), activity.getSharedPreferences("bible_vip_zhu_nei", 0).all)
        assertTrue(activity.getSharedPreferences("wei_du_save_data", 0).all.isEmpty())
        assertNull(call("getLegacyUserInfo").value)
    }

    @Test
    fun theRootWithTheDatabaseWinsThenTheFirstFound() {
        // While only .bibleVip exists under the external root, its database is read. The internal
        // .bibleAlone with a database then beats the empty external one. Once both roots hold a
        // database, the external root wins.
        table(cacheDb(dataDir(name = ".bibleVip")), "label_save", verse("vip"))
        assertEquals(listOf("vip"), rows("getLegacyBookmarks").map { it["id"] })
        // .bibleAlone hides .bibleVip under the same root, even without a database.
        dataDir()
        assertEquals(emptyList<Any>(), rows("getLegacyBookmarks"))
        table(cacheDb(dataDir(activity.filesDir)), "label_save", verse("internal"))
        assertEquals(listOf("internal"), rows("getLegacyBookmarks").map { it["id"] })
        table(cacheDb(), "label_save", verse("external"))
        assertEquals(listOf("external"), rows("getLegacyBookmarks").map { it["id"] })
    }

    @Test
    fun theFirstNonEmptyPrefsFileWins() {
        // bible_vip_zhu_nei is still empty, so wei_du_save_data is read. Once the first file has
        // any key, it is read instead.
        prefs("user_account_key" to "old", name = "wei_du_save_data")
        assertEquals("old", (call("getLegacyUserInfo").value as Map<*, *>)["userId"])
        prefs("user_account_key" to "new")
        assertEquals("new", (call("getLegacyUserInfo").value as Map<*, *>)["userId"])
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // A method the handler does not know must answer not implemented, not an error.
        assertTrue(call("getLegacyBackup").notImplemented)
    }
}
