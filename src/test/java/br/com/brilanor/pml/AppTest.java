package br.com.brilanor.pml;

import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import br.com.brilanor.pml.stubs.DeviceKeyStore;
import br.com.brilanor.pml.stubs.WebViewHost;

/** The app as the device starts it, with the host's stand-ins installed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> activity;

    @Before
    public void host() throws Exception {
        DeviceKeyStore.install();
        WebViewHost.install();
        // a new process: nothing armed yet
        Field armed = SyncWatch.class.getDeclaredField("armed");
        armed.setAccessible(true);
        armed.set(null, false);
    }

    MainActivity launch(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Start.settle();
        return activity.get();
    }

    void newIntent(Intent intent) throws Exception {
        activity.newIntent(intent);
        Start.settle();
    }

    /** The page's call of PmlNative.method; the data of its reply, or the error's message. */
    JSONObject call(String method, String options) throws Exception {
        JSONObject reply = WebViewHost.call(activity.get(), "PmlNative", method, new JSONObject(options));
        return reply.getBoolean("success") ? reply.optJSONObject("data")
                : new JSONObject().put("error", reply.getJSONObject("error").getString("message"));
    }

    /** The scripts of the app's own that were evaluated in the page. */
    static List<String> page() {
        List<String> scripts = new ArrayList<>();
        for (String script : WebViewHost.Page.evaluated) if (script.startsWith("window.pml")) scripts.add(script);
        return scripts;
    }

    String share() throws Exception {
        return PmlNativePlugin.readSecure(app, "share.v3");
    }
}
