/*
 * Calls saveFile through the running bridge, as the page does. It checks the returned path and the
 * written bytes, and the reject message for each kind of bad input.
 */
package ir.obmenix.app.download

import android.os.Environment
import ir.obmenix.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AtlasDownloadPluginTest : AppTest() {
    @Test
    fun savesTheContentIntoTheDownloadsSubfolder() {
        start()
        // The data is base64; the file's text must equal the decoded value read back below.
        val path = call("AtlasDownload", "saveFile", "fileName" to "note.txt", "data" to "c2FsYW0=").data!!.getString("path")!!
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertEquals(File(downloads, "AtlasGPT/note.txt").absolutePath, path)
        assertEquals("salam", File(path).readText())
    }

    @Test
    fun rejectsMissingOrUnreadableContent() {
        start()
        assertEquals("fileName الزامی است", call("AtlasDownload", "saveFile", "data" to "c2FsYW0=").error!!.getString("message"))
        // A single space counts as blank because of isBlank, so this is rejected before any
        // decoding.
        assertEquals("data الزامی است", call("AtlasDownload", "saveFile", "fileName" to "a.txt", "data" to " ").error!!.getString("message"))
        // Five characters can never be a whole base64 length, so decode throws and the message
        // comes from the catch block.
        val invalid = call("AtlasDownload", "saveFile", "fileName" to "a.txt", "data" to "c2FsY").error!!
        assertTrue(invalid.getString("message")!!.startsWith("ذخیره‌ی فایل ناموفق بود"))
    }
}
