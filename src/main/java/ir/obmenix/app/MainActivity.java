/*
 * Hosts the Capacitor web app, registering three native plugins before the bridge starts, and
 * hands files that the WebView starts downloading to the system DownloadManager. The download
 * listener accepts only http and https URLs and packs the request details into a PendingDownload.
 * Below Android 10 without storage permission, it parks that object in one field and asks for
 * permission, and the permission callback then takes it and enqueues it. enqueueDownload sends the
 * WebView's cookies and user agent along, so the server sees the same session the page had.
 */
package ir.obmenix.app;

import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import ir.obmenix.app.download.AtlasDownloadPlugin;
import ir.obmenix.app.install.InstallSourcePlugin;
import ir.obmenix.app.payment.bazaar.BazaarPaymentPlugin;

public class MainActivity extends BridgeActivity {
    @Nullable
    private ActivityResultLauncher<String> legacyStoragePermissionLauncher;

    /**
     * Holds at most one download waiting for permission; a second download started before the
     * callback fires replaces the first.
     */
    @Nullable
    private PendingDownload pendingLegacyDownload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge, so the bridge
        // includes them.
        registerPlugin(BazaarPaymentPlugin.class);
        registerPlugin(InstallSourcePlugin.class);
        registerPlugin(AtlasDownloadPlugin.class);
        super.onCreate(savedInstanceState);

        // AndroidX requires result launchers to be registered during onCreate, before the activity
        // is started, so this cannot wait until the first download.
        legacyStoragePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                final PendingDownload pendingDownload = pendingLegacyDownload;
                // Cleared before use so a later grant cannot replay an old request; a grant with
                // nothing pending does nothing.
                pendingLegacyDownload = null;
                if (granted && pendingDownload != null) {
                    enqueueDownload(pendingDownload);
                } else if (!granted) {
                    Toast.makeText(this, "مجوز ذخیره\u200cسازی داده نشد", Toast.LENGTH_SHORT).show();
                }
            }
        );

        final WebView webView = bridge.getWebView();
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies set by the page are kept so enqueueDownload can read them back for the download
        // URL.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // DownloadManager fetches only http and https, so blob:, data: and similar links are
            // refused here with a toast.
            if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
                Toast.makeText(this, "این نوع لینک دانلود باید از مسیر داخلی AtlasGPT ذخیره شود.", Toast.LENGTH_SHORT).show();
                return;
            }

            final PendingDownload pendingDownload = new PendingDownload(url, userAgent, contentDisposition, mimeType);
            // Before Android 10, writing to the public Downloads folder needs the storage permission
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {
                pendingLegacyDownload = pendingDownload;
                legacyStoragePermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }

            enqueueDownload(pendingDownload);
        });
    }

    private void enqueueDownload(@NonNull PendingDownload pendingDownload) {
        try {
            // The name comes from Content-Disposition, the URL path or the MIME type; for example,
            // a URL ending in report.pdf with no disposition gives report.pdf.
            final String fileName = URLUtil.guessFileName(
                pendingDownload.url,
                pendingDownload.contentDisposition,
                pendingDownload.mimeType
            );

            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pendingDownload.url));
            request.setTitle(fileName);
            request.setDescription("دانلود از AtlasGPT");
            if (pendingDownload.mimeType != null && !pendingDownload.mimeType.isEmpty()) {
                request.setMimeType(pendingDownload.mimeType);
            }
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            // Files land in the public Downloads folder under an AtlasGPT subfolder.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "AtlasGPT/" + fileName);

            // DownloadManager does its own HTTP request, so the session cookies must be copied in
            // or authenticated downloads would fail.
            final String cookies = CookieManager.getInstance().getCookie(pendingDownload.url);
            if (cookies != null && !cookies.isEmpty()) {
                request.addRequestHeader("Cookie", cookies);
            }
            if (pendingDownload.userAgent != null && !pendingDownload.userAgent.isEmpty()) {
                request.addRequestHeader("User-Agent", pendingDownload.userAgent);
            }

            final DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
            Toast.makeText(this, "دانلود شروع شد", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            Toast.makeText(this, "شروع دانلود ناموفق بود", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the download listener's arguments so they survive until the permission result
     * arrives.
     */
    private static final class PendingDownload {
        final String url;
        final String userAgent;
        final String contentDisposition;
        final String mimeType;

        PendingDownload(String url, String userAgent, String contentDisposition, String mimeType) {
            this.url = url;
            this.userAgent = userAgent;
            this.contentDisposition = contentDisposition;
            this.mimeType = mimeType;
        }
    }
}
