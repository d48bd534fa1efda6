package br.com.brilanor.pml;

import java.net.URL;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Regras puras do cliente: validação, rede, limites, lembretes, jornada e agenda.
// Não encosta em Android/Web para permanecer previsível e testável.
final class PmlPolicy {
	/**
	 * 4 h = 14,400,000 ms. The others are 2 h, 20 min and 12 h.
	 */
	static final long IDLE_MS = 4L * 60 * 60 * 1000;           // sem abertura do app antes do aviso de ociosidade
	static final long OUTSIDE_MS = 2L * 60 * 60 * 1000;        // sem contato antes do aviso de fora da rede
	static final long ARRIVAL_GAP_MS = 20L * 60 * 1000;        // antirruído entre avisos de chegada
	static final long STALE_MS = 12L * 60 * 60 * 1000;         // intervalo de lembrete de pendência antiga

	/**
	 * The regex allows 1 to 3 digits per part. A value such as 999 passes it and is rejected by
	 * the range check below.
	 */
	private static final Pattern IPV4 = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
	private static final Pattern ATTACHMENT_ID = Pattern.compile("^[A-Za-z0-9-]{8,64}$");

	private PmlPolicy() { }

	// SSRF: só IP local privado. Hostname, URL com credencial e IP público são recusados.
	static boolean isPrivateIPv4(String host) {
		if (host == null) return false;
		Matcher matcher = IPV4.matcher(host);
		if (!matcher.matches()) return false;
		int[] part = new int[4];
		for (int i = 0; i < 4; i++) {
			part[i] = Integer.parseInt(matcher.group(i + 1));
			if (part[i] > 255) return false;
		}
		// Accepts only 10/8, 172.16/12 and 192.168/16. Loopback, link-local and public addresses
		// return false.
		return part[0] == 10 || (part[0] == 192 && part[1] == 168)
				|| (part[0] == 172 && part[1] >= 16 && part[1] <= 31);
	}

	static URL privateUrl(String baseUrl) throws Exception {
		URL url = new URL(baseUrl);
		if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https"))
			throw new Exception("Use HTTP ou HTTPS.");
		if (url.getUserInfo() != null) throw new Exception("Configure o IP local do servidor, sem usuário na URL.");
		// Rejects hostnames and bracketed IPv6 before the private-range check.
		if (!IPV4.matcher(url.getHost()).matches()) throw new Exception("Configure o IP local do servidor.");
		if (!isPrivateIPv4(url.getHost())) throw new Exception("Somente endereços privados da empresa são permitidos.");
		return url;
	}

	// Classifica a rede. Precedencia: VPN > Wi-Fi > movel > outra > nenhuma.
	static String classify(boolean vpn, boolean wifi, boolean cellular, boolean other) {
		if (vpn) return "vpn";
		if (wifi) return "wifi";
		if (cellular) return "cellular";
		if (other) return "other";
		return "none";
	}

	// Rotulo amigavel de um tipo de rede: so um nome de categoria.
	static String label(String kind) {
		switch (kind) {
			case "wifi": return "Wi-Fi";
			case "cellular": return "Rede móvel (3G/4G/5G)";
			case "none": return "Sem conexão";
			case "vpn": return "VPN";
			default: return "Outra rede";
		}
	}

	// Id de anexo: 8 a 64 letras, dígitos ou hífen.
	static boolean validAttachmentId(String id) {
		return id != null && ATTACHMENT_ID.matcher(id).matches();
	}

	// Fator de amostragem em potência de 2 que mantém o lado maior acima do alvo.
	static int sampleSize(int width, int height, int target) {
		int sample = 1, longest = Math.max(width, height);
		while (target > 0 && longest / (sample * 2) >= target) sample *= 2;
		return sample;
	}

	// [w,h] que cabe no limite preservando proporção. Dimensões inválidas viram 1×1.
	static int[] fitSize(int width, int height, int target) {
		if (width <= 0 || height <= 0) return new int[] { 1, 1 };
		int longest = Math.max(width, height);
		if (target <= 0 || longest <= target) return new int[] { width, height };
		// Example: 4000×3000 with target 1600 gives scale 0.4, so 1600×1200. Each side is at least
		// 1.
		double scale = (double) target / longest;
		return new int[] { Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale)) };
	}

	// Geração "2G"/"3G"/"4G"/"5G" da tecnologia movel (NetworkType do TelephonyManager).
	// "" = não classificada.
	static String generation(int networkType) {
		switch (networkType) {
			case 20: return "5G";                       // NETWORK_TYPE_NR
			case 13: return "4G";                       // LTE
			case 3: case 5: case 6: case 8: case 9: case 10: case 12: // UMTS/EVDO/HSDPA…
			case 14: case 15: case 17: return "3G";     // eHRPD/HSPA+/TD-SCDMA
			case 1: case 2: case 4: case 7: case 11: case 16: // GPRS/EDGE/CDMA/1xRTT/iDEN/GSM
				return "2G";
			default: return "";                         // UNKNOWN(0), IWLAN(18), etc.
		}
	}

	// SSID pode vir entre aspas do WifiInfo e sentinelas de privacidade/permissão.
	// Não inventa placeholder: sem nome legítimo, devolve null.
	static String cleanSsid(String value) {
		if (value == null) return null;
		String ssid = value.trim();
		// Surrounding quotes are removed. An empty value, "<unknown ssid>" or "0x" then gives
		// null.
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid.isEmpty() || ssid.equalsIgnoreCase("<unknown ssid>") || ssid.equals("0x")
				? null : ssid;
	}

	// Android mascara o BSSID como 02:00:00:00:00:00 sem permissão/localização adequada.
	static String cleanBssid(String value) {
		// Matches in either case and returns lowercase. The masked address returns null.
		if (value == null || !value.matches("(?i)^([0-9a-f]{2}:){5}[0-9a-f]{2}$")
				|| value.equals("02:00:00:00:00:00")) return null;
		return value.toLowerCase();
	}

	// Anti-ruído de chegada e lembrete de pendência antiga.
	static boolean shouldNotifyArrival(int pending, long lastNotificationMs, long nowMs) {
		// A last time of 0 or less means never notified, so it notifies at once when anything is
		// pending.
		return pending > 0 && (lastNotificationMs <= 0 || nowMs - lastNotificationMs >= ARRIVAL_GAP_MS);
	}

	static boolean shouldRemind(int pending, long oldestMs, long lastReminderMs, long nowMs) {
		// Both the oldest item's age and the gap since the last reminder must reach 12 h.
		return pending > 0 && oldestMs > 0 && nowMs - oldestMs >= STALE_MS
				&& (lastReminderMs <= 0 || nowMs - lastReminderMs >= STALE_MS);
	}

	static String pendingText(int pending) {
		return pending == 1 ? "1 pendência aguarda envio" : pending + " pendências aguardam envio";
	}

	static String arrivalText(int pending) {
		return pending == 1 ? "1 pendência pronta para enviar" : pending + " pendências prontas para enviar";
	}

	static String ageLabel(long ageMs) {
		// Examples: 90 min gives "1 h", 47 h gives "47 h", 48 h gives "2 dias". Negative ages show
		// as "0 min".
		long minutes = Math.max(0, ageMs) / 60000;
		if (minutes < 60) return minutes + " min";
		long hours = minutes / 60;
		return hours < 48 ? hours + " h" : (hours / 24) + " dias";
	}

	// Calendário no fuso informado.
	private static java.util.Calendar cal(long ms, TimeZone zone) {
		java.util.Calendar calendar = java.util.Calendar.getInstance(zone);
		calendar.setTimeInMillis(ms);
		return calendar;
	}

	// Seg–sex e fora dos dias de FOLGA (YYYY-MM-DD): fim de semana e feriado da empresa
	// não alertam nada.
	static boolean workday(long ms, TimeZone zone, java.util.Set<String> offDays) {
		int day = cal(ms, zone).get(java.util.Calendar.DAY_OF_WEEK);
		return day >= java.util.Calendar.MONDAY && day <= java.util.Calendar.FRIDAY
				&& (offDays == null || !offDays.contains(dayKey(ms, zone)));
	}
	static boolean workday(long ms, TimeZone zone) { return workday(ms, zone, null); }

	// Dias de folga como "YYYY-MM-DD,YYYY-MM-DD". Entradas malformadas são ignoradas.
	static java.util.Set<String> parseOffDays(String value) {
		java.util.Set<String> out = new java.util.HashSet<>();
		if (value == null) return out;
		for (String day : value.split(",")) {
			String trimmed = day.trim();
			// Only the digit layout is checked. An impossible day still enters the set but never
			// equals a dayKey.
			if (trimmed.matches("\\d{4}-\\d{2}-\\d{2}")) out.add(trimmed);
		}
		return out;
	}

	static int hourOf(long ms, TimeZone zone) {
		return cal(ms, zone).get(java.util.Calendar.HOUR_OF_DAY);
	}

	static String dayKey(long ms, TimeZone zone) {
		java.util.Calendar calendar = cal(ms, zone);
		// Locale.ROOT keeps ASCII digits, so keys compare equal to those from parseOffDays.
		return String.format(java.util.Locale.ROOT, "%04d-%02d-%02d",
				calendar.get(java.util.Calendar.YEAR),
				calendar.get(java.util.Calendar.MONTH) + 1,
				calendar.get(java.util.Calendar.DAY_OF_MONTH));
	}

	static boolean workHours(long ms, TimeZone zone, java.util.Set<String> offDays) {
		int hour = hourOf(ms, zone);
		// From 07:00 to 17:59 in the given zone.
		return workday(ms, zone, offDays) && hour >= 7 && hour < 18;
	}
	static boolean workHours(long ms, TimeZone zone) { return workHours(ms, zone, null); }

	// Gates: abertura parada e fora em horário comercial só em dia útil (nunca em folga).
	static boolean shouldNotifyIdle(long lastLogActivityMs, long lastIdleNoticeMs, long nowMs, TimeZone zone, java.util.Set<String> offDays) {
		// Repeats at most every 4 h while the app stays unopened.
		return lastLogActivityMs > 0 && nowMs - lastLogActivityMs >= IDLE_MS
				&& (lastIdleNoticeMs <= 0 || nowMs - lastIdleNoticeMs >= IDLE_MS) && workHours(nowMs, zone, offDays);
	}
	static boolean shouldNotifyIdle(long lastLogActivityMs, long lastIdleNoticeMs, long nowMs, TimeZone zone) {
		return shouldNotifyIdle(lastLogActivityMs, lastIdleNoticeMs, nowMs, zone, null);
	}

	static boolean shouldNotifyOutside(long lastOnlineMs, long lastOutsideNoticeMs, long nowMs, TimeZone zone) {
		return shouldNotifyOutside(lastOnlineMs, lastOutsideNoticeMs, nowMs, zone, null);
	}
	static boolean shouldNotifyOutside(long lastOnlineMs, long lastOutsideNoticeMs, long nowMs, TimeZone zone, java.util.Set<String> offDays) {
		// From 08:00 to 16:59, at most once per calendar day in the given zone.
		if (lastOnlineMs <= 0 || nowMs - lastOnlineMs < OUTSIDE_MS || !workday(nowMs, zone, offDays)) return false;
		int hour = hourOf(nowMs, zone);
		return hour >= 8 && hour < 17
				&& (lastOutsideNoticeMs <= 0 || !dayKey(lastOutsideNoticeMs, zone).equals(dayKey(nowMs, zone)));
	}

	// Aviso único no dia do vencimento, em dia útil e horário comercial.
	static boolean shouldNotifyDue(String dueDay, int dueCount, String lastNotifiedDay, long nowMs, TimeZone zone) {
		return shouldNotifyDue(dueDay, dueCount, lastNotifiedDay, nowMs, zone, null);
	}
	static boolean shouldNotifyDue(String dueDay, int dueCount, String lastNotifiedDay, long nowMs, TimeZone zone, java.util.Set<String> offDays) {
		int hour = hourOf(nowMs, zone);
		// Once per due day, from 08:00 to 17:59. A null lastNotifiedDay never blocks it.
		return dueCount > 0 && dueDay != null && dueDay.equals(dayKey(nowMs, zone))
				&& !dueDay.equals(lastNotifiedDay) && workday(nowMs, zone, offDays) && hour >= 8 && hour < 18;
	}

	static String assignedTitle(int count) { return count == 1 ? "Nova pendência para você" : count + " novas pendências para você"; }
	static String replyTitle(int count) { return count == 1 ? "Resposta em uma pendência sua" : count + " respostas em pendências suas"; }
	static String remindTitle(int count) { return count == 1 ? "Lembrete de hoje: 1 pendência" : "Lembretes de hoje: " + count + " pendências"; }
	static String dueTitle(int count) { return count == 1 ? "1 pendência sua vence hoje" : count + " pendências suas vencem hoje"; }

	// Nome de arquivo só com caracteres seguros, mantendo os últimos 80.
	static String safeFileName(String value) {
		String name = (value == null ? "" : value).replaceAll("[^a-zA-Z0-9._-]", "_");
		// Names with no letters or digits, such as "../", become "arquivo".
		if (name.isEmpty() || name.replace("_", "").replace(".", "").isEmpty()) name = "arquivo";
		// Keeping the tail preserves the extension.
		return name.length() > 80 ? name.substring(name.length() - 80) : name;
	}
}
