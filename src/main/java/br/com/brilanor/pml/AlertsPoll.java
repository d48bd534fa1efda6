package br.com.brilanor.pml;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Consulta o /alerts pela rede da empresa e dispara alertas LOCAIS:
 *  - atribuições novas e respostas (um resumo por tipo);
 *  - pendências vencidas e lembretes pedidos para hoje;
 *  - aviso de que o aparelho está fora da rede da empresa; e
 *  - aviso de que o PlasOne não é aberto há horas.
 */
final class AlertsPoll {

    static final int ID_ASSIGNED = 2001;   // resumo "X pendências para você"
    static final int ID_REPLY = 2002;
    static final int ID_DUE = 2003;
    static final int ID_IDLE = 2004;       // há horas sem abrir o PlasOne
    static final int ID_OUTSIDE = 2005;    // fora da rede da empresa
    static final int ID_REMIND = 2006;

    private AlertsPoll() {
    }

    /**
     * Returns without polling or alerting when alerts are off or any of token, userId, url or
     * serverId is empty. After a 401 the token is removed, so every later run stops here until a
     * new token is stored.
     */
    static void run(Context context) {
        SharedPreferences p = SyncWatch.prefs(context);
        String token = p.getString("token", "");
        String myUser = p.getString("userId", "");
        String url = p.getString("url", "");
        String serverId = p.getString("serverId", "");
        if (!p.getBoolean("alerts", true) || token.isEmpty() || myUser.isEmpty()
                || url.isEmpty() || serverId.isEmpty()) return;

        long now = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        Set<String> off = PmlPolicy.parseOffDays(p.getString("offDays", ""));

        // A consulta só sai pela rede da EMPRESA (internet pode ser celular).
        JSONObject r = null;
        Network netPoll = companyNetwork(context, url, serverId);
        if (netPoll != null) {
            try {
                // The saved alertCursor only counts when alertUser matches the current user.
                // Otherwise it counts as 0 and the shared "cursor" value decides.
                long cursor = Math.max(p.getLong("cursor", 0),
                        // Cursor por usuário: troca de login não aproveita o fim
                        // da sessão anterior.
                        p.getString("alertUser", "").equals(myUser)
                                ? p.getLong("alertCursor", 0) : 0);
                JSONObject body = new JSONObject().put("serverId", serverId)
                        .put("cursor", cursor > 0 ? cursor : JSONObject.NULL);
                r = post(context, netPoll, url, "/alerts", token, body);
            } catch (Exception e) {
                // Empresa inalcançável: a próxima volta tenta.
            }
        }

        SharedPreferences.Editor ed = p.edit();
        if (r != null) {
            // lastContact is written only when a response arrived. The outside alert below depends
            // on it.
            ed.putLong("lastContact", now);
            ed.putString("alertUser", myUser);
            // If the response has no cursor, 0 is stored, and the next poll falls back to the
            // shared "cursor" value.
            ed.putLong("alertCursor", r.optLong("cursor", 0));
            ed.putString("dueDay", r.optString("today", ""));
            ed.putInt("dueCount", r.optInt("dueToday", 0));
            ed.putInt("mine", r.optInt("mine", 0));
            // Pendências que o próprio usuário pediu para lembrar hoje.
            ed.putInt("remindCount", r.optInt("remindToday", 0));

            int assigned = 0, replies = 0;
            String firstAssigned = "", firstReply = "";
            JSONArray items = r.optJSONArray("items");
            // A missing items array ends the loop at once. Entries that are not objects, and kinds
            // other than assigned and reply, are skipped. Only the first line of each kind is kept
            // for display.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                String line = it.optString("code", "") + " · " + it.optString("text", "");
                if ("assigned".equals(it.optString("kind"))) {
                    assigned++;
                    if (assigned == 1) firstAssigned = line;
                } else if ("reply".equals(it.optString("kind"))) {
                    replies++;
                    if (replies == 1) firstReply = line;
                }
            }
            // The edits must be applied before the checks below, which read dueDay and the counts
            // back from p. apply() updates the in-memory values at once.
            ed.apply();

            if (assigned > 0) {
                String title = PmlPolicy.assignedTitle(assigned);
                // Example: 3 assigned items give "<first> e mais 2".
                String text = firstAssigned + (assigned > 1 ? " e mais " + (assigned - 1) : "");
                SyncWatch.alert(context, ID_ASSIGNED, title, text);
            }
            if (replies > 0) {
                String text = firstReply + (replies > 1 ? " e mais " + (replies - 1) : "");
                SyncWatch.alert(context, ID_REPLY, PmlPolicy.replyTitle(replies), text);
            }
        } else {
            // Nothing was put in the editor here, so the counts from the last successful poll stay
            // and the checks below use them.
            ed.apply();
        }

        // Pendências vencidas: a cadência e a janela ficam a cargo de
        // PmlPolicy.shouldNotifyDue.
        String dueDay = p.getString("dueDay", "");
        int dueCount = p.getInt("dueCount", 0);
        if (PmlPolicy.shouldNotifyDue(dueDay, dueCount, p.getString("lastDueDay", ""), now, tz, off)) {
            // Stamps the server's day string, not the device date.
            p.edit().putString("lastDueDay", dueDay).apply();
            SyncWatch.alert(context, ID_DUE, PmlPolicy.dueTitle(dueCount),
                    "Abra o PlasOne e resolva ou reagende.");
        }

        // Mesma lógica para as pendências pedidas para hoje, com carimbo
        // próprio (lastRemindDay).
        int remindCount = p.getInt("remindCount", 0);
        // Uses the same server dueDay as the due check, but with remindCount and its own stamp.
        if (PmlPolicy.shouldNotifyDue(dueDay, remindCount, p.getString("lastRemindDay", ""), now, tz, off)) {
            p.edit().putString("lastRemindDay", dueDay).apply();
            SyncWatch.alert(context, ID_REMIND, PmlPolicy.remindTitle(remindCount),
                    "Você pediu para ser lembrado hoje. Toque para ver.");
        }

        // ALERTA DE DESCONEXÃO: só quando esta volta não falou com a empresa.
        long lastContact = Math.max(p.getLong("lastContact", 0), p.getLong("appSync", 0));
        if (netPoll == null && PmlPolicy.shouldNotifyOutside(
                lastContact, p.getLong("lastOutside", 0), now, tz, off)) {
            p.edit().putLong("lastOutside", now).apply();
            SyncWatch.alert(context, ID_OUTSIDE,
                    "Você está fora da rede da Brilanor",
                    "Pendências novas só chegam no Wi-Fi da empresa. Se for urgente, fale pelo WhatsApp.");
        }

        // ATIVIDADE: avisa quando o PlasOne não é aberto há horas.
        long lastOpen = p.getLong("lastOpen", 0);
        if (PmlPolicy.shouldNotifyIdle(lastOpen, p.getLong("lastIdle", 0), now, tz, off)) {
            p.edit().putLong("lastIdle", now).apply();
            int mine = p.getInt("mine", 0);
            // The hour count in the title is fixed text. When the alert fires is decided only by
            // shouldNotifyIdle.
            SyncWatch.alert(context, ID_IDLE,
                    "Faz 4 horas que você não abre o PlasOne",
                    mine > 0
                    ? "Você tem " + mine + (mine == 1 ? " pendência ativa." : " pendências ativas.")
                    + " Toque para ver."
                    : "Toque para ver suas pendências.");
        }
    }

    /**
     * Uma rede Wi-Fi (sem VPN) pela qual o servidor da empresa responde;
     * null se não houver.
     */
    private static Network companyNetwork(Context context, String url, String serverId) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                // Only Wi-Fi networks without VPN transport are probed. The first one that passes
                // the health check is used.
                if (c == null || !c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                if (SyncWatch.healthy(n, url, serverId)) return n;
            }
        } catch (Exception e) {
            // Sem acesso à lista de redes: não se sonda.
        }
        return null;
    }

    /** POST JSON pela rede dada; null se a resposta não for 200. */
    private static JSONObject post(Context context, Network net, String url, String path,
            String token, JSONObject body) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) net.openConnection(PmlPolicy.privateUrl(
                    url.replaceAll("/+$", "") + path));
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(4000);
            c.setReadTimeout(8000);
            // Redirects are not followed, so a 3xx reply returns null.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }
            if (c.getResponseCode() == 401) {
                // Sessão caída: descarta o token.
                SyncWatch.prefs(context).edit().remove("token").apply();
                return null;
            }
            if (c.getResponseCode() != 200) return null;
            try (InputStream is = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] tmp = new byte[4096];
                int n;
                while ((n = is.read(tmp)) != -1 && buf.size() < 262144) buf.write(tmp, 0, n);
                return new JSONObject(buf.toString("UTF-8"));
            }
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
