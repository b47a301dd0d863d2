package li.yapp.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import li.yapp.sdk.R;

/**
 * Holds the activation code, the app's identity towards its server. A code built into the app
 * (R.string.activation_code) always wins; otherwise the one that sign-in stored is used.
 */
public class YLActivationCodeManager {
    private static final String PREFERENCES = "activation";
    private static final String KEY_ACTIVATION_CODE = "activation_code";

    private final Context context;
    private final SharedPreferences preferences;

    private YLActivationCodeManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static YLActivationCodeManager getInstance(Context context) {
        return new YLActivationCodeManager(context);
    }

    private boolean hasBuiltInActivationCode() {
        return !context.getString(R.string.activation_code).isEmpty();
    }

    /** The built-in code, else the stored one, else null. */
    public String getActivationCode() {
        if (hasBuiltInActivationCode()) {
            return context.getString(R.string.activation_code);
        }
        return preferences.getString(KEY_ACTIVATION_CODE, null);
    }

    public void setActivationCode(String activationCode) {
        if (hasBuiltInActivationCode()) return;
        preferences.edit().putString(KEY_ACTIVATION_CODE, activationCode).commit();
    }

    public void clear() {
        preferences.edit().remove(KEY_ACTIVATION_CODE).commit();
    }
}
