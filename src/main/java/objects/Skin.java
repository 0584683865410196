package objects;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A look: dark or light theme, the primary, media (bottom) and widget colours and an optional
 * background image path. Built-in skins ship with the app; saved ones are kept as a JSON list.
 * A media or widget colour of 0 means "follow the primary colour".
 */
public class Skin {

    public final String name;
    public final boolean dark;
    public final int primary;
    public final int media;
    public final int widget;
    public final String background;
    public final boolean builtIn;

    public Skin(String name, boolean dark, int primary, int media, int widget, String background, boolean builtIn) {
        this.name = name;
        this.dark = dark;
        this.primary = primary;
        this.media = media;
        this.widget = widget;
        this.background = background;
        this.builtIn = builtIn;
    }

    public static List<Skin> builtIns() {
        return Arrays.asList(
                new Skin("Night", true, 0xFF2196F3, 0, 0, "", true),
                new Skin("Forest", true, 0xFF43A047, 0xFF1B5E20, 0, "", true),
                new Skin("Sunset", true, 0xFFFF7043, 0xFF6A1B9A, 0, "", true),
                new Skin("Daylight", false, 0xFF3F51B5, 0, 0, "", true));
    }

    /** Saved skins as a JSON array. */
    public static String serializeList(List<Skin> skins) {
        JSONArray array = new JSONArray();
        try {
            for (Skin skin : skins) {
                array.put(new JSONObject()
                        .put("name", skin.name)
                        .put("dark", skin.dark)
                        .put("primary", skin.primary)
                        .put("media", skin.media)
                        .put("widget", skin.widget)
                        .put("background", skin.background == null ? "" : skin.background));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /** Empty or unreadable text gives an empty list; entries without a name are skipped. */
    public static List<Skin> deserializeList(String json) {
        List<Skin> skins = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return skins;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null || o.optString("name", "").trim().isEmpty()) continue;
                skins.add(new Skin(o.optString("name"), o.optBoolean("dark", true), o.optInt("primary"),
                        o.optInt("media"), o.optInt("widget"), o.optString("background", ""), false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return skins;
    }
}
