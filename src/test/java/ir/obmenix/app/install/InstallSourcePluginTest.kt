/*
 * Sets the installer that Robolectric's package manager reports, then reads the result of the
 * InstallSource plugin's getInstaller call as the page would.
 */
package ir.obmenix.app.install

import ir.obmenix.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallSourcePluginTest : AppTest() {
    @Test
    fun reportsTheInstallerAndTheChannels() {
        start()
        // Bazaar is set as the installer, so the inferred channel becomes bazaar. The declared
        // channel and the reported channel both stay direct_android, so the reported channel
        // follows the declared one.
        shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, null, "com.farsitel.bazaar")
        val result = call("InstallSource", "getInstaller").data!!
        assertEquals("com.farsitel.bazaar", result.getString("installer"))
        assertEquals("bazaar", result.getString("inferredChannel"))
        assertEquals("direct_android", result.getString("declaredChannel"))
        assertEquals("direct_android", result.getString("channel"))
    }

    @Test
    fun rejectsWhenTheInstallSourceCannotBeRead() {
        start()
        // No install source is set for the package here, and the call is expected to reject with
        // that prefix instead of resolving.
        val answer = call("InstallSource", "getInstaller")
        assertNull(answer.data)
        assertTrue(answer.error!!.getString("message")!!.startsWith("تشخیص کانال اپ ناموفق بود: "))
    }
}
