package br.com.brilanor.pml;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
	/** False while super.onCreate runs: BridgeActivity.load() hands the launch intent to onNewIntent. */
	private boolean created;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registration comes before super.onCreate, which builds the bridge from the registered
		// plugins.
		registerPlugin(PmlNativePlugin.class);
		super.onCreate(savedInstanceState);
		SyncWatch.ensureAlertChannel(this);
		// A restored instance or a relaunch from recents carries the same intent again, and
		// importing it would repeat its text and attachments.
		if (savedInstanceState == null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			receive(getIntent());
			receiveConfig(getIntent());
		}
		created = true;
		// The callback is always enabled, so the system never closes the activity on back; if the
		// page defines no pmlBack, back does nothing.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// o voltar é decidido pela página
				bridge.getWebView().evaluateJavascript("window.pmlBack && window.pmlBack()", r -> { });
			}
		});
		// Screen capture callbacks exist only from API 34, and a failed registration is swallowed
		// so startup continues.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			try {
				registerScreenCaptureCallback(getMainExecutor(), () -> {
					if (bridge != null && bridge.getWebView() != null)
						bridge.getWebView().evaluateJavascript("window.pmlScreenshot && window.pmlScreenshot()", null);
				});
			} catch (Throwable ignored) { }
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The launch intent is imported by onCreate alone, under its fresh-start check.
		if (!created) return;
		// Later getIntent calls then return this intent.
		setIntent(intent);
		receive(intent);
		receiveConfig(intent);
	}

	private void receiveConfig(Intent intent) {
		if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
		Uri uri = intent.getData();
		if (uri == null || !"plasone".equals(uri.getScheme()) || !"configurar".equals(uri.getHost())) return;
		String baseUrl = uri.getQueryParameter("url");
		String token = uri.getQueryParameter("id");
		if (baseUrl == null || token == null) return;
		// quote escapes quotes and backslashes, so both values reach the script as string
		// literals.
		String js = "window.pmlConfigure&&window.pmlConfigure(" + JSONObject.quote(baseUrl) + ","
				+ JSONObject.quote(token) + ")";
		runOnUiThread(() -> {
			if (bridge != null && bridge.getWebView() != null)
				bridge.getWebView().evaluateJavascript(js, null);
		});
	}

	private void receive(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)
				&& !Intent.ACTION_PROCESS_TEXT.equals(action)) return;
		// copia na RAM; varios anexos se somam a uma unica pendencia gravada cifrada
		new Thread(() -> {
			try {
				// The lock makes read, merge and write of "share.v3" one step, so two imports
				// cannot both read the old record and drop each other's additions.
				synchronized (PmlNativePlugin.class) {
					String raw = PmlNativePlugin.readSecure(this, "share.v3");
					JSONObject pending = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
					// The id is replaced on every import, even when merging into an existing
					// record.
					pending.put("id", UUID.randomUUID().toString());
					CharSequence text = intent.getCharSequenceExtra(Intent.ACTION_PROCESS_TEXT.equals(action)
							? Intent.EXTRA_PROCESS_TEXT : Intent.EXTRA_TEXT);
					// Each text is appended after a newline: empty, then "a", then "b" gives
					// "\na\nb".
					pending.put("text",
							pending.optString("text", "") + (text == null ? "" : "\n" + text));
					JSONArray atts = pending.optJSONArray("attachments");
					if (atts == null) atts = new JSONArray();
					ArrayList<Uri> uris = new ArrayList<>();
					if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
						ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
						if (many != null) uris.addAll(many);
					} else {
						Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
						if (one != null) uris.add(one);
					}
					for (Uri uri : uris) {
						// The cap counts attachments already pending; throwing skips writeSecure,
						// so the stored record stays as it was.
						if (atts.length() >= 6)
							throw new Exception("Máximo de seis anexos. Importe os demais separadamente.");
						String mime = getContentResolver().getType(uri);
						if (mime == null) mime = "application/octet-stream";
						String name = "Anexo";
						try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
							if (cursor != null && cursor.moveToFirst()) {
								int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
								if (index >= 0) name = cursor.getString(index);
							}
						}
						ByteArrayOutputStream copied = new ByteArrayOutputStream();
						int count;
						try (InputStream input = getContentResolver().openInputStream(uri)) {
							if (input == null) throw new Exception("Arquivo indisponível.");
							byte[] buffer = new byte[8192];
							while ((count = input.read(buffer)) != -1) {
								// Checked before writing, so exactly 15,728,640 bytes passes and
								// one more byte fails.
								if (copied.size() + count > 15 * 1024 * 1024)
									throw new Exception("Anexo maior que 15 MB.");
								copied.write(buffer, 0, count);
							}
						}
						byte[] data = copied.toByteArray();
						// GIF, SVG and non-image files keep their original bytes and type.
						if (mime.startsWith("image/") && !mime.equals("image/gif") && !mime.equals("image/svg+xml")) {
							// ImageShrink reads from a file, so the bytes go to a cache file that
							// the finally block deletes.
							File temp = File.createTempFile("share", ".img", getCacheDir());
							try {
								try (FileOutputStream output = new FileOutputStream(temp)) {
									output.write(data);
								}
								byte[] small = ImageShrink.shrink(temp, 1600, 80);
								// A null result keeps the original bytes and type.
								if (small != null) {
									data = small;
									mime = "image/jpeg";
								}
							} finally {
								temp.delete();
							}
						}
						// The record holds only metadata; size is the stored size, after any
						// shrink.
						String temporaryId = UUID.randomUUID().toString();
						AttachmentStore.put(this, temporaryId, data);
						atts.put(new JSONObject().put("id", temporaryId).put("name", name)
								.put("mime", mime).put("size", data.length));
					}
					pending.put("attachments", atts);
					PmlNativePlugin.writeSecure(this, "share.v3", pending.toString());
				}
				// The page is told after the lock is released and the record is written.
				runOnUiThread(() -> {
					if (bridge != null && bridge.getWebView() != null)
						bridge.getWebView().evaluateJavascript("window.pmlShare&&window.pmlShare()", null);
				});
			} catch (Exception exception) {
				// Any failure, including the size and count limits, ends up as a long toast.
				runOnUiThread(() -> Toast.makeText(this, "PlasOne: " + exception.getMessage(),
						Toast.LENGTH_LONG).show());
			}
		}, "PML-import").start();
	}
}
