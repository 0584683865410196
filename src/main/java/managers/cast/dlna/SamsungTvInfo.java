package managers.cast.dlna;

import org.json.JSONObject;

/** What a Samsung TV says about itself at {@code :8001/api/v2/} (JSON). */
public class SamsungTvInfo {

    public final String name;
    public final String modelName;

    SamsungTvInfo(String name, String modelName) {
        this.name = name;
        this.modelName = modelName;
    }

    /** Null unless the body is JSON naming a device (its name or model). */
    public static SamsungTvInfo parse(String body) {
        if (body == null) return null;
        try {
            JSONObject root = new JSONObject(body);
            JSONObject device = root.optJSONObject("device");
            String name = device != null ? emptyToNull(device.optString("name", null)) : null;
            if (name == null) name = emptyToNull(root.optString("name", null));
            String model = device != null ? emptyToNull(device.optString("modelName", null)) : null;
            if (name == null && model == null) return null;
            return new SamsungTvInfo(name, model);
        } catch (Exception e) {
            return null;
        }
    }

    private static String emptyToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
