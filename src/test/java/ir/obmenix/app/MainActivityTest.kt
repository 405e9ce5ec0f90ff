/*
 * Runs MainActivity under Robolectric and calls the WebView's download listener directly, then
 * checks the shadow DownloadManager and the latest toast. An http link is queued with the page's
 * cookie and user agent, into the AtlasGPT subfolder of Downloads. A blob, data or null link only
 * shows a toast. On API 28 the activity first asks for the storage permission, and
 * answerPermission feeds the user's answer back through onRequestPermissionsResult.
 */
package ir.obmenix.app

import android.Manifest
import android.app.DownloadManager
import android.content.pm.PackageManager
import android.os.Environment
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    /**
     * This is a getter, so it runs on each read, after start() has set activity. A plain
     * initialiser would read the lateinit activity while the test is being built and throw.
     */
    private val downloads get() = shadowOf(activity.getSystemService(DownloadManager::class.java))

    /**
     * The content disposition always names report.pdf, so that name becomes the title and file
     * name whatever the URL ends with. For example, b.pdf in the granted-permission test still
     * lands as AtlasGPT/report.pdf.
     */
    private fun download(url: String?) = shadowOf(activity.bridge.webView).downloadListener
        .onDownloadStart(url, "TestAgent/1.0", "attachment; filename=\"report.pdf\"", "application/pdf", 10)

    @Test
    fun startsTheBridgeWithThePluginsAndCookies() {
        start()
        for (plugin in listOf("BazaarPayment", "InstallSource", "AtlasDownload")) {
            assertNotNull(activity.bridge.getPlugin(plugin))
        }
        assertEquals("https://localhost", shadowOf(activity.bridge.webView).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun enqueuesAnHttpDownloadWithTheSession() {
        start()
        // The cookie is set for this exact URL, so the Cookie header checked below can only come
        // from the session CookieManager holds.
        CookieManager.getInstance().setCookie("https://example.com/files/report", "session=42")
        download("https://example.com/files/report")

        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("report.pdf", request.title)
        assertEquals("دانلود از AtlasGPT", request.description)
        assertEquals("application/pdf", request.mimeType)
        // This is the same Downloads/AtlasGPT folder that AtlasDownloadPlugin writes page-held
        // content into.
        assertTrue(request.destination.path!!.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/AtlasGPT/report.pdf"))
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "session=42" })
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "TestAgent/1.0" })
        assertEquals("دانلود شروع شد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusesLinksThatAreNotHttp() {
        start()
        // The null case shows that a missing URL takes the same toast path as blob and data links,
        // with nothing queued.
        for (url in listOf("blob:https://localhost/1234", "data:text/plain;base64,aGk=", null)) {
            ShadowToast.reset()
            download(url)
            assertEquals("این نوع لینک دانلود باید از مسیر داخلی AtlasGPT ذخیره شود.", ShadowToast.getTextOfLatestToast())
        }
        assertEquals(0, downloads.requestCount)
    }

    /**
     * On API 28 the activity asks for WRITE_EXTERNAL_STORAGE before it queues anything, as the two
     * following tests rely on.
     */
    @Test
    @Config(sdk = [28])
    fun dropsTheDownloadWhenTheStoragePermissionIsDenied() {
        start()
        download("https://example.com/a.pdf")
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals("مجوز ذخیره\u200cسازی داده نشد", ShadowToast.getTextOfLatestToast())
        assertEquals(0, downloads.requestCount)
    }

    @Test
    @Config(sdk = [28])
    fun startsTheDownloadOnceTheStoragePermissionIsGranted() {
        start()
        download("https://example.com/b.pdf")
        // While the permission request is unanswered the download is held back, not queued.
        assertEquals(0, downloads.requestCount)
        answerPermission(PackageManager.PERMISSION_GRANTED)
        assertEquals(1, downloads.requestCount)
        assertTrue(shadowOf(downloads.getRequest(0)).destination.path!!.endsWith("/AtlasGPT/report.pdf"))
    }

    @Test
    @Config(sdk = [28])
    fun showsTheFailureToastWhenTheDownloadCannotStart() {
        start()
        // The permission is granted up front, so no request is made and the flow goes straight to
        // queuing.
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A file where the Downloads folder should be makes the request fail.
        val downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The folder is deleted first because writeText cannot replace a directory.
        downloadsFolder.deleteRecursively()
        downloadsFolder.writeText("")
        download("https://example.com/c.pdf")
        assertEquals("شروع دانلود ناموفق بود", ShadowToast.getTextOfLatestToast())
        // The failure happens before the request reaches the DownloadManager, so the count stays
        // at zero.
        assertEquals(0, downloads.requestCount)
    }

    /**
     * This asserts that exactly the write permission was asked for. It then answers with the same
     * request code, so the activity can match the answer to its pending download.
     */
    private fun answerPermission(result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }
}
