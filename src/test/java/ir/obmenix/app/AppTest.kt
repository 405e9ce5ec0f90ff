package ir.obmenix.app

import android.content.pm.PackageInfo
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * Starts MainActivity as Android does and calls the running bridge's plugins as the page's
 * JavaScript does.
 */
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity

    fun start() {
        // Capacitor's bridge checks the installed WebView's version before it loads the page.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.6723.58"
        })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    fun call(plugin: String, method: String, vararg options: Pair<String, Any>): Answer {
        val answer = Answer()
        val data = JSObject()
        options.forEach { (key, value) -> data.put(key, value) }
        activity.bridge.getPlugin(plugin).invoke(method, PluginCall(answer, plugin, "callback", method, data))
        return answer
    }

    /** What the bridge sends back to the page for one call. */
    inner class Answer : MessageHandler(activity.bridge, activity.bridge.webView, null) {
        var data: JSObject? = null
        var error: JSObject? = null

        override fun sendResponseMessage(call: PluginCall, successResult: PluginResult?, errorResult: PluginResult?) {
            data = if (errorResult == null) JSObject(successResult?.toString() ?: "{}") else null
            error = errorResult?.let { JSObject(it.toString()) }
        }
    }
}
