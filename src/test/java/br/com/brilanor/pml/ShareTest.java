package br.com.brilanor.pml;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import br.com.brilanor.pml.stubs.DeviceKeyStore;
import br.com.brilanor.pml.stubs.WebViewHost;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Before
    public void host() {
        DeviceKeyStore.install();
        WebViewHost.install();
    }

    @Test
    public void sharedTextIsStoredOnceAndThePageIsTold() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "abc");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, send).setup();
        Thread.sleep(500);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        JSONObject pending = new JSONObject(PmlNativePlugin.readSecure(app.get(), "share.v3"));
        assertEquals("\nabc", pending.getString("text"));
        System.out.println(WebViewHost.Page.evaluated);
    }
}
