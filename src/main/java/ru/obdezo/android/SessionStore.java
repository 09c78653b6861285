package ru.obdezo.android;

import android.content.Context;
import android.content.SharedPreferences;

// The page's session and each user's secret-chat vault, as JSON, in one private preferences file.
final class SessionStore {
    private static SharedPreferences preferences(Context context) { return context.getSharedPreferences("session", Context.MODE_PRIVATE); }
    static String read(Context context) { return preferences(context).getString("session", null); }
    static String readVault(Context context, String userId) { return preferences(context).getString("vault:" + userId, null); }
    // null clears.
    static void write(Context context, String json) { preferences(context).edit().putString("session", json).apply(); }
    static void writeVault(Context context, String userId, String json) { preferences(context).edit().putString("vault:" + userId, json).apply(); }
}
