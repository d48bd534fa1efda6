package br.com.brilanor.pml.stubs;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's WebView provider, which Robolectric lacks: an installed WebView
 * package, a service-worker controller, and a page that keeps every script the app evaluates in
 * it, in order. The page's own code is not run.
 */
public final class WebViewHost {
    private WebViewHost() { }

    public static void install() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Page.evaluated.clear();
    }

    private static int calls;

    /**
     * The page's call of a plugin method: posts the message the page's Capacitor posts to the
     * androidBridge handler, and returns the reply the bridge evaluates in the page.
     */
    public static JSONObject call(BridgeActivity activity, String plugin, String method, JSONObject options)
            throws Exception {
        String callbackId = "page-" + (++calls);
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : Page.evaluated) {
                String text = reply(script);
                JSONObject reply = text == null ? null : new JSONObject(text);
                if (reply != null && callbackId.equals(reply.optString("callbackId"))) return reply;
            }
        }
        throw new IllegalStateException("No reply to " + method);
    }

    /** The JSON of a plugin reply that the bridge evaluates in the page, or null for another script. */
    public static String reply(String script) {
        String prefix = "window.Capacitor.fromNative(";
        return script.startsWith(prefix) ? script.substring(prefix.length(), script.length() - 1) : null;
    }

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        public static final List<String> evaluated = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            evaluated.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class Workers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient c) { }
            };
        }
    }
}
