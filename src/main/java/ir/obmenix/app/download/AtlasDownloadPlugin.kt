package ir.obmenix.app.download

import android.os.Environment
import android.util.Base64

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File

/**
 * Saves a file whose content the page holds (blob or data links, which the WebView's download
 * listener refuses). The page hands the content over in base64.
 */
@CapacitorPlugin(name = "AtlasDownload")
class AtlasDownloadPlugin : Plugin() {
    @PluginMethod
    fun saveFile(call: PluginCall) {
        val fileName = call.getString("fileName")?.trim().orEmpty()
        val data = call.getString("data").orEmpty()

        if (fileName.isBlank()) {
            call.reject("fileName الزامی است")
            return
        }
        if (data.isBlank()) {
            call.reject("data الزامی است")
            return
        }

        try {
            // Content that is not whole base64 throws here and is rejected below like a failed write.
            val bytes = Base64.decode(data, Base64.DEFAULT)
            // The same Downloads subfolder that MainActivity.enqueueDownload saves into.
            val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AtlasGPT")
            folder.mkdirs()
            val file = File(folder, fileName)
            file.writeBytes(bytes)

            val ret = JSObject()
            ret.put("path", file.absolutePath)
            call.resolve(ret)
        } catch (t: Throwable) {
            call.reject("ذخیره‌ی فایل ناموفق بود: ${t.message ?: "unknown"}")
        }
    }
}
