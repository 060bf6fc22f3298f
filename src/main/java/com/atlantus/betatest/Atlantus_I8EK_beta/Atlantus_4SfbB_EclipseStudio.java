package com.atlantus.betatest.Atlantus_I8EK_beta;

import android.content.Context;
import android.content.SharedPreferences;

/** A JSON list kept under a name: Atlantus_RV reads it ("[]" when empty), Atlantus_RV_2 writes it. */
public class Atlantus_4SfbB_EclipseStudio {

    private final SharedPreferences store;

    public Atlantus_4SfbB_EclipseStudio(Context context, String name) {
        store = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String Atlantus_RV() {
        return store.getString("list", "[]");
    }

    public void Atlantus_RV_2(String json) {
        store.edit().putString("list", json).commit();
    }
}
