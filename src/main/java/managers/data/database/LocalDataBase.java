package managers.data.database;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.R;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The app settings, kept in the default preferences file (the one the settings backup copies).
 * A missing key reads as false, 0, "" or an empty list, so callers can chain on the result.
 */
public class LocalDataBase {

    private final SharedPreferences preferences;

    public LocalDataBase(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    /**
     * A stored color, or the app's accent color (att_color) while none has been chosen.
     */
    public int getInt(Context context, String key) {
        if (preferences.contains(key))
            return getInt(key);
        return ContextCompat.getColor(context, R.color.att_color);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * True only when an int is stored under the key; a value written by putDouble is not one, so
     * its readers fall back to their own defaults.
     */
    public boolean hasIntKey(String key) {
        return preferences.getAll().get(key) instanceof Integer;
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Stored as text, which keeps the fraction that an int would lose.
     */
    public void putDouble(String key, double value) {
        putString(key, String.valueOf(value));
    }

    public ArrayList<String> getList(String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++)
                list.add(array.getString(i));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public void putList(String key, List<?> list) {
        putString(key, new JSONArray(list).toString());
    }

    public void putListInt(String key, List<Integer> list) {
        putList(key, list);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
