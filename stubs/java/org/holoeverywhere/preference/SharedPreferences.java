// Stand-in for HoloEverywhere 2.x org.holoeverywhere.preference.SharedPreferences: framework preferences that also hold integer sets and JSON objects.
package org.holoeverywhere.preference;

import java.util.Set;

import org.json.JSONObject;

public interface SharedPreferences extends android.content.SharedPreferences {

    Set<Integer> getIntSet(String key, Set<Integer> defValues);

    JSONObject getJSONObject(String key, JSONObject defValue);

    @Override
    Editor edit();

    interface Editor extends android.content.SharedPreferences.Editor {

        Editor putIntSet(String key, Set<Integer> values);

        Editor putJSONObject(String key, JSONObject value);
    }
}
