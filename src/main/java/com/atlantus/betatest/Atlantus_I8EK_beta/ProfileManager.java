/*
 * Keeps one JSON string in a private SharedPreferences file named by the caller, always under the
 * key "list".
 */
package com.atlantus.betatest.Atlantus_I8EK_beta;

import android.content.Context;
import android.content.SharedPreferences;

/** A JSON list kept under a name: load reads it ("[]" when empty), save writes it. */
public class ProfileManager {

    private final SharedPreferences store;

    public ProfileManager(Context context, String name) {
        store = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String load() {
        return store.getString("list", "[]");
    }

    public void save(String json) {
        // commit writes synchronously, so a load right after save returns the new JSON.
        store.edit().putString("list", json).commit();
    }
}
