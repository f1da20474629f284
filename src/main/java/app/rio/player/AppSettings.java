/*
 * Reads and writes the app's preferences in a private store; the typed getters fall back to a
 * default when a key is missing or holds another type.
 */
package app.rio.player;

import android.content.Context;
import android.content.SharedPreferences;

final class AppSettings {
    private final SharedPreferences prefs;

    AppSettings(Context context) {
        prefs = context.getSharedPreferences("rio_settings", Context.MODE_PRIVATE);
        // The marker key set here stops later constructions from resetting the vlc flag and
        // decoder again.
        if (!bool("decoder_default_v1", false)) prefs.edit()
                .putBoolean("decoder_default_v1", true).putBoolean("vlc", false)
                .putString("video_decoder", "auto").apply();
    }

private String string(String key, String fallback) {
    Object value = prefs.getAll().get(key);
    return value instanceof String ? (String) value : fallback;
}

private boolean bool(String key, boolean fallback) {
    Object value = prefs.getAll().get(key);
    return value instanceof Boolean ? (Boolean) value : fallback;
}

String startupPortal(PortalStore saved, String[] ids) {
    String selected = portal();
    // A saved last portal wins; otherwise a portal is picked only when exactly one of ids is
    // saved, so two saved ids give an empty string.
    if (!selected.isEmpty() && saved.has(selected)) return selected;
    int count = 0;
    String only = "";
    for (String id : ids) if (saved.has(id)) { count++; only = id; }
    return count == 1 ? only : "";
}
String portal() { return string("last_portal", ""); }
void portal(String id) { prefs.edit().putString("last_portal", id).apply(); }
String language() { return string("language", "nl"); }
/**
 * Any value other than "it" is stored as "nl".
 */
void language(String value) { prefs.edit().putString("language", value.equals("it") ? "it" : "nl").apply(); }
String decoder() {
    String value = string("video_decoder", "auto");
    // An unknown stored value reads back as auto.
    return "hardware".equals(value) || "software".equals(value) ? value : "auto";
}
void decoder(String value) { prefs.edit().putString("video_decoder", value).apply(); }
boolean vlc() { return bool("vlc", false); }
void vlc(boolean value) { prefs.edit().putBoolean("vlc", value).apply(); }

}
