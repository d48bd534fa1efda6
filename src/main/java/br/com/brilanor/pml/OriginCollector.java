/*
 * Builds, on request, a description of where the device is: Wi-Fi names, mobile generation, best
 * location fix, and device and app version, as a JSObject. startLocation seeds the best fix from
 * last known positions, then listens to GPS and network providers on the main looper until a fix
 * within 30 m or 12 s. snapshot reads that shared fix under the object's lock, so callers and
 * main-thread callbacks see one value. Missing permissions or services give status strings or
 * omitted fields rather than exceptions.
 */
package br.com.brilanor.pml;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

// Origem do aparelho (Wi-Fi, rede móvel, localização), lida na hora do pedido.
final class OriginCollector {
	private final Context ctx;
	private final Handler main = new Handler(Looper.getMainLooper());
	private LocationManager manager;
	private LocationListener listener;
	private Location best;

	OriginCollector(Context context) {
		// The application context avoids holding an activity.
		ctx = context.getApplicationContext();
	}

	private boolean granted(String permission) {
		return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
	}

	boolean hasLocation() {
		return granted(Manifest.permission.ACCESS_FINE_LOCATION)
				|| granted(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	boolean hasPhone() {
		return granted(Manifest.permission.READ_PHONE_STATE);
	}

	/**
	 * Replaces best if none, if newer by over 30 s, or if more accurate and at most 30 s older:
	 * best at 100000 ms with 50 m takes a 90000 ms fix with 20 m, but not a 60000 ms fix with 5 m.
	 */
	private synchronized void consider(Location location) {
		if (location == null) return;
		if (best == null
				|| location.getTime() > best.getTime() + 30000
				|| (location.hasAccuracy() && best.hasAccuracy()
					&& location.getAccuracy() < best.getAccuracy()
					&& location.getTime() >= best.getTime() - 30000)) best = location;
	}

	/**
	 * Only the listener is cleared; best stays for later snapshots, and a null listener lets the
	 * next startLocation arm again.
	 */
	private synchronized void stopLocation() {
		if (listener != null && manager != null) {
			try {
				manager.removeUpdates(listener);
			} catch (Exception ignored) { }
		}
		listener = null;
	}

	// Arma leitura curta: GPS + rede em paralelo, melhor fix vence e finaliza em 12 s.
	String startLocation() {
		// Returns "denied", "off" or "started".
		if (!hasLocation()) return "denied";
		manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) return "off";
		boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gps && !network) return "off";
		try {
			// Each provider is tried separately, so one failing still lets the other seed best.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
				try {
					consider(manager.getLastKnownLocation(provider));
				} catch (SecurityException | IllegalArgumentException ignored) { }
			synchronized (this) {
				// A reading in progress is reused instead of registering a second listener.
				if (listener != null) return "started";
				// Drops the stop of an earlier reading, which would otherwise cut this one short.
				main.removeCallbacksAndMessages(null);
				listener = new LocationListener() {
					public void onLocationChanged(Location location) {
						consider(location);
						// Fixes without accuracy never end the reading early; the 12 s timer does.
						if (location.hasAccuracy() && location.getAccuracy() <= 30) stopLocation();
					}
					public void onStatusChanged(String provider, int status, Bundle extras) { }
					public void onProviderEnabled(String provider) { }
					public void onProviderDisabled(String provider) { }
				};
			}
			if (gps) manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
			if (network) manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
			// Ends the reading after 12 s even if no fix arrived.
			main.postDelayed(this::stopLocation, 12000);
			return "started";
		} catch (SecurityException exception) {
			// Clears the listener so a later call can retry.
			stopLocation();
			return "denied";
		}
	}

	// Geração da tecnologia móvel (2G/3G/4G/5G); vazio sem permissão ou sem informação.
	private String generation() {
		if (!hasPhone()) return "";
		try {
			TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// For example, type 13 maps to "4G"; unlisted types give "".
			return manager == null ? "" : PmlPolicy.generation(manager.getDataNetworkType());
		} catch (Exception exception) {
			return "";
		}
	}

	JSObject snapshot(String kind) {
		JSObject out = new JSObject().put("kind", kind);
		// SSID and BSSID are cleaned first, and a null result leaves the field out.
		if ("wifi".equals(kind)) {
			try {
				WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = manager == null ? null : manager.getConnectionInfo();
				if (info != null) {
					String ssid = PmlPolicy.cleanSsid(info.getSSID()), bssid = PmlPolicy.cleanBssid(info.getBSSID());
					if (ssid != null) out.put("ssid", ssid);
					if (bssid != null) out.put("bssid", bssid);
				}
			} catch (Exception ignored) { }
		}
		if ("cellular".equals(kind)) {
			String gen = generation();
			if (!gen.isEmpty()) out.put("gen", gen);
		}
		Location location;
		synchronized (this) {
			// Copied under the lock, since listener callbacks may replace best meanwhile.
			location = best;
		}
		if (location != null) {
			out.put("lat", location.getLatitude()).put("lon", location.getLongitude());
			// Accuracy is rounded to whole meters; ageMs is clamped at 0 when the fix time is
			// ahead of the clock.
			if (location.hasAccuracy()) out.put("acc", Math.round(location.getAccuracy()));
			out.put("ageMs", Math.max(0, System.currentTimeMillis() - location.getTime())).put("provider",
					location.getProvider() == null ? "" : location.getProvider());
		} else {
			// "none" means permission exists but no fix yet; "denied" means no location
			// permission.
			out.put("geoStatus", hasLocation() ? "none" : "denied");
		}
		out.put("brand", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER)
				.put("model", Build.MODEL == null ? "" : Build.MODEL)
				.put("android", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
		try {
			// Left out if the package info cannot be read.
			out.put("app", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
		} catch (Exception ignored) { }
		return out;
	}
}
