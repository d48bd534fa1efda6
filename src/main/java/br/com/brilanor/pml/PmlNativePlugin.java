/*
 * Bridges the web page to the device through a Capacitor plugin. Text values are kept in a private
 * SharedPreferences file, sealed with AES-GCM under an Android key store key. Attachments go to
 * AttachmentStore, sync snapshots to SyncWatch, and network classification to PmlPolicy and
 * OriginCollector. Audio recording uses MediaRecorder plus a RecordingFinalizer marker file. The
 * recorder fields carry one recording from startRecording to stopRecording. OriginCollector exists
 * only after load() has run. The static key(), readSecure and writeSecure all lock the class
 * monitor.
 */
package br.com.brilanor.pml;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Ponte da página com o aparelho: armazenamento cifrado, cache de anexos, estado das pendências,
 * origem do aparelho e gravação de áudio.
 */
@CapacitorPlugin(name = "PmlNative", permissions = {
		@Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION }),
		@Permission(alias = "phone", strings = { Manifest.permission.READ_PHONE_STATE }),
		@Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }) })
public class PmlNativePlugin extends Plugin {
	// Alias of the key store entry. key() looks the key up by this alias and creates a fresh key
	// when it is absent, so renaming it leaves every stored value undecryptable (GCM tag failure).
	private static final String KEY_ALIAS = "pml.secure";
	private static final String SECURE_PREFS = "pml_secure";
	// decrypt takes this many leading bytes as the IV, so it must equal the length of the IV that
	// encrypt writes in front.
	private static final int IV_BYTES = 12;

	// Created in load(); network and startLocation dereference it without a null check.
	private OriginCollector origin;
	// Non-null exactly while a recording runs; startRecording refuses to start a second one and
	// stopRecording refuses when it is null.
	private MediaRecorder recorder;
	private File recording;
	private String recordingId;
	// Taken from elapsedRealtime, so the reported duration ignores wall-clock changes made during
	// the recording.
	private long recordingStart;

	// ==== Cifra: AES-GCM com a chave guardada no key store do aparelho ====

	private static synchronized SecretKey key() throws Exception {
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		// An AndroidKeyStore instance must be loaded, here with no parameters, before entries can
		// be read.
		store.load(null);
		// getKey yields null when no entry has this alias. Because the method is synchronized on
		// the class, two concurrent first calls cannot both generate a key; the second one finds
		// the first one's key.
		SecretKey key = (SecretKey) store.getKey(KEY_ALIAS, null);
		if (key != null) return key;
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		// The key is restricted to GCM without padding. The cipher in encrypt and decrypt must
		// request exactly that transformation.
		generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.setKeySize(256).build());
		return generator.generateKey();
	}

	/** IV de 12 bytes seguido do texto cifrado com a etiqueta GCM. */
	static byte[] encrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// No IV is passed, so the provider draws a fresh random one on every call; getIV then
		// reads it back to store alongside the data.
		cipher.init(Cipher.ENCRYPT_MODE, key());
		byte[] iv = cipher.getIV();
		// The 128-bit tag is appended to the ciphertext, so 7 input bytes give a 12 + 7 + 16 =
		// 35-byte blob.
		byte[] body = cipher.doFinal(data);
		byte[] blob = new byte[iv.length + body.length];
		System.arraycopy(iv, 0, blob, 0, iv.length);
		System.arraycopy(body, 0, blob, iv.length, body.length);
		return blob;
	}

	static byte[] decrypt(byte[] blob) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// Reads the IV in place from the blob's first 12 bytes and expects a 128-bit tag. A blob
		// shorter than that, a changed byte or a different key makes this call or doFinal throw
		// rather than return garbage.
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, blob, 0, IV_BYTES));
		return cipher.doFinal(blob, IV_BYTES, blob.length - IV_BYTES);
	}

	private static SharedPreferences secure(Context c) {
		// Uses the application context, so every caller reaches the same private file whatever
		// Context it passes.
		return c.getApplicationContext().getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Valor guardado sob a chave, ou "" quando não há nenhum. Synchronized on the class, the lock
	 * that MainActivity holds around its read-modify-write of "share.v3".
	 */
	static synchronized String readSecure(Context c, String key) throws Exception {
		String stored = secure(c).getString(key, null);
		// A missing key and a stored empty string both come back as "".
		if (stored == null) return "";
		return new String(decrypt(Base64.decode(stored, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	static synchronized void writeSecure(Context c, String key, String value) throws Exception {
		// commit() writes synchronously, so the value is persisted before the class lock is
		// released. A following readSecure in another thread then sees it.
		String blob = Base64.encodeToString(encrypt(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		secure(c).edit().putString(key, blob).commit();
	}

	// ==== Métodos da página ====

	@Override
	public void load() {
		origin = new OriginCollector(getContext());
	}

	@Override
	protected void handleOnResume() {
		// Runs on every return of the host activity to the foreground, not only at plugin load.
		SyncWatch.touch(getContext());
	}

	@PluginMethod
	public void readSecure(PluginCall call) {
		try {
			call.resolve(new JSObject().put("value", readSecure(getContext(), call.getString("key"))));
		} catch (Exception e) {
			// Decryption, Base64 and key store failures all reach the page as a rejection carrying
			// the exception message.
			call.reject(e.getMessage());
		}
	}

	@PluginMethod
	public void writeSecure(PluginCall call) {
		try {
			// An absent "value" is stored as "", which readers cannot tell apart from no value at
			// all.
			writeSecure(getContext(), call.getString("key"), call.getString("value", ""));
			call.resolve();
		} catch (Exception e) {
			call.reject(e.getMessage());
		}
	}

	@PluginMethod
	public void putAttachment(PluginCall call) {
		try {
			// DEFAULT decoding tolerates line breaks in the page's Base64. A missing "data" stores
			// an empty attachment.
			byte[] data = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
			call.resolve(new JSObject().put("size", AttachmentStore.put(getContext(), call.getString("id"), data)));
		} catch (Exception e) {
			call.reject(e.getMessage());
		}
	}

	@PluginMethod
	public void readAttachment(PluginCall call) {
		try {
			byte[] data = AttachmentStore.read(getContext(), call.getString("id"));
			// NO_WRAP keeps the reply on one line, so the page gets back the same form it sent.
			call.resolve(new JSObject().put("data", Base64.encodeToString(data, Base64.NO_WRAP)));
		} catch (Exception e) {
			call.reject(e.getMessage());
		}
	}

	@PluginMethod
	public void hasAttachment(PluginCall call) {
		try {
			call.resolve(new JSObject().put("exists", AttachmentStore.exists(getContext(), call.getString("id"))));
		} catch (Exception e) {
			call.reject(e.getMessage());
		}
	}

	@PluginMethod
	public void deleteAttachment(PluginCall call) {
		try {
			AttachmentStore.delete(getContext(), call.getString("id"));
			call.resolve();
		} catch (Exception e) {
			call.reject(e.getMessage());
		}
	}

	@PluginMethod
	public void listAttachments(PluginCall call) {
		Context c = getContext();
		// Not wrapped in try, so an exception here escapes the plugin method instead of rejecting
		// the call. minAgeMs defaults to 0, which lists every id.
		call.resolve(new JSObject()
				.put("ids", new JSArray(AttachmentStore.list(c, call.getData().optLong("minAgeMs", 0))))
				.put("totalBytes", AttachmentStore.totalBytes(c)));
	}

	@PluginMethod
	public void saveSync(PluginCall call) {
		SyncWatch.save(getContext(), call.getData());
		// Runs after save, so whatever arm schedules works from the snapshot just stored.
		SyncWatch.arm(getContext());
		call.resolve();
	}

	@PluginMethod
	public void network(PluginCall call) {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		Network active = cm == null ? null : cm.getActiveNetwork();
		NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
		// With no connectivity service, no active network or no capabilities, all four flags are
		// false, which classifies as "none". Otherwise the fourth flag is true, and the VPN, Wi-Fi
		// and cellular flags are tested in that order of precedence.
		String kind = caps == null ? PmlPolicy.classify(false, false, false, false)
				: PmlPolicy.classify(caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
						caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
						caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR), true);
		// The label is derived from the kind, for example "wifi" gives "Wi-Fi", and is added to
		// OriginCollector's snapshot.
		call.resolve(origin.snapshot(kind).put("label", PmlPolicy.label(kind)));
	}

	@PluginMethod
	public void startLocation(PluginCall call) {
		// Replies with OriginCollector's status string, for example "denied" when location
		// permission is missing.
		call.resolve(new JSObject().put("status", origin.startLocation()));
	}

	@PluginMethod
	public void startRecording(PluginCall call) {
		try {
			if (recorder != null) throw new Exception("Já existe uma gravação em andamento.");
			String id = UUID.randomUUID().toString();
			// The temporary file is named after the recording id, so a marker holding that name
			// can point recovery at it.
			File tmp = new File(RecordingFinalizer.dir(getContext()), id + ".aac");
			MediaRecorder mr = new MediaRecorder();
			// MediaRecorder requires this order: source, then output format, then encoder and its
			// parameters, then output file, and only then prepare.
			mr.setAudioSource(MediaRecorder.AudioSource.MIC);
			mr.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mr.setAudioEncodingBitRate(96000);
			mr.setAudioSamplingRate(44100);
			mr.setOutputFile(tmp.getAbsolutePath());
			boolean marked = false;
			try {
				mr.prepare();
				// The marker is written after prepare succeeds and before start. A recording cut
				// off by process death therefore always has a marker that recoverRecording can
				// follow.
				RecordingFinalizer.writeMarker(getContext(), id, tmp.getName(), true, call.getString("userId"));
				marked = true;
				mr.start();
			} catch (Exception e) {
				// Releases the native recorder before rethrowing, so the outer catch rejects the
				// call without leaking it.
				mr.release();
				// An earlier interrupted recording's marker stays for recoverRecording.
				if (marked) RecordingFinalizer.clearMarker(getContext());
				throw e;
			}
			// The fields are assigned only after start succeeds, so a failed attempt leaves
			// recorder null and a later startRecording can proceed.
			recorder = mr;
			recording = tmp;
			recordingId = id;
			recordingStart = SystemClock.elapsedRealtime();
			call.resolve(new JSObject().put("id", id));
		} catch (Exception e) {
			call.reject(e.getMessage());
		}
	}

	@PluginMethod
	public void stopRecording(PluginCall call) {
		if (recorder == null) {
			call.reject("Nenhuma gravação em andamento.");
			return;
		}
		try {
			try {
				recorder.stop();
			} finally {
				// The finally block clears the recorder even when stop throws, which MediaRecorder
				// does when no valid audio was captured. This keeps a failed stop from blocking
				// every later recording.
				recorder.release();
				recorder = null;
			}
			// Duration comes from the elapsed clock. Three seconds between start and stop gives
			// 3000 ms.
			RecordingFinalizer.Result r = RecordingFinalizer.finish(recording, true,
					SystemClock.elapsedRealtime() - recordingStart);
			// Stored as an attachment first. If put throws, the temporary file and the marker
			// remain, so recoverRecording can still retrieve the audio.
			AttachmentStore.put(getContext(), recordingId, r.bytes);
			recording.delete();
			RecordingFinalizer.clearMarker(getContext());
			call.resolve(new JSObject().put("id", recordingId).put("name", r.name).put("mime", r.mime)
					.put("size", r.bytes.length).put("duration", r.durationMs));
		} catch (Exception e) {
			call.reject(e.getMessage());
		}
	}

	@PluginMethod
	public void recoverRecording(PluginCall call) {
		try {
			JSONObject found = RecordingFinalizer.recover(getContext());
			// A null result means no interrupted recording and yields {found: false}; otherwise
			// RecordingFinalizer's JSON is passed through unchanged.
			call.resolve(found == null ? new JSObject().put("found", false) : JSObject.fromJSONObject(found));
		} catch (Exception e) {
			call.reject(e.getMessage());
		}
	}
}
