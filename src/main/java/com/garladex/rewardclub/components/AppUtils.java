/*
 * Static helpers that the screens share. String preferences live in the default SharedPreferences.
 * Server settings are read from the MobileSetting table by key1, and each getter supplies its own
 * fallback when the row or its value is missing. The language preference feeds both getLanguage
 * and applyLanguage, and ToolbarActivity applies the latter to every screen's context. The class
 * also holds date reformatting, the e-mail and password checks, the bitmap sample-size step and
 * the logo downloads.
 */
package com.garladex.rewardclub.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Patterns;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.db.MobileSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers: preferences, the settings that getSettings stores as MobileSetting rows, the
 * chosen language, and date, e-mail and image helpers.
 */
public class AppUtils {

    /**
     * key1 of the MobileSetting rows read here. getSettings sends exactly these keys.
     */
    public static final String SETTING_THEME1 = "theme1";
    public static final String SETTING_TEXT1 = "text1";
    public static final String SETTING_THEME2 = "theme2";
    public static final String SETTING_TEXT2 = "text2";
    public static final String SETTING_MIN_VERSION = "minversion";
    public static final String SETTING_DISCOUNT_PASS = "esodexodiscountpass";
    public static final String SETTING_CATALOG_REDEMPTION = "catalogredemption";
    public static final String SETTING_EPASS_REDEMPTION = "epassredemption";
    public static final String SETTING_REDEEM_VOUCHERS = "redeemvouchers";
    /** value1 is the English text, value2 the Indonesian one; both hold {{PointLeft}}. */
    public static final String SETTING_REDEEM_SUCCESS = "redeemsuccess";

    /** Preference holding the chosen language: "en" or "in". */
    public static final String LANGUAGE = "LANGUAGE";

    /** The one date pattern the server sends. */
    public static final String SERVER_DATE_PATTERN = "yyyy-MM-dd";

    public enum ColorTheme { THEME1, TEXT1, THEME2, TEXT2 }

    public enum Language { ENGLISH, INDONESIA }

    /**
     * Returns "" rather than null for a missing key, so callers can test length() without a null
     * check.
     */
    public static String getPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void putPreference(Context context, String key, String value) {
        // apply() writes to disk in the background, but the in-memory value is visible to the next
        // getPreference at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Queries on key1 only. If several rows share the key the first one returned wins, and no row
     * gives null.
     */
    private static MobileSetting getSetting(String key) {
        List<MobileSetting> rows = MobileSetting.find(MobileSetting.class, "key1 = ?", key);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Falls back both when the row is missing and when its value1 is null. An empty value1 is
     * returned as it is.
     */
    private static String getSettingValue(String key, String fallback) {
        MobileSetting setting = getSetting(key);
        return setting == null || setting.value1 == null ? fallback : setting.value1;
    }

    /**
     * THEME2 is the background of toolbars, tabs and bars, TEXT1 the text on it, TEXT2 the text on
     * a light background.
     */
    public static int getThemeColor(ColorTheme theme) {
        // Each case parses its own setting and falls back to a fixed colour, so an unset or
        // malformed theme still colours the view.
        switch (theme) {
            case THEME1:
                return parseColor(getSettingValue(SETTING_THEME1, ""), 0xFF1976D2);
            case TEXT1:
                return parseColor(getSettingValue(SETTING_TEXT1, ""), Color.WHITE);
            case THEME2:
                return parseColor(getSettingValue(SETTING_THEME2, ""), 0xFF0D47A1);
            default:
                // TEXT2 sits in the default branch, so any constant added to ColorTheme later
                // would get the TEXT2 colour.
                return parseColor(getSettingValue(SETTING_TEXT2, ""), 0xFF212121);
        }
    }

    private static int parseColor(String value, int fallback) {
        try {
            // Color.parseColor throws an IllegalArgumentException for "" or an unknown form. For
            // example, "#1A2B3C" parses, while "abc" returns the fallback.
            return Color.parseColor(value);
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    public static int getMinAppVersion() {
        try {
            // trim tolerates padding, so " 12 " gives 12. A missing row gives "0" and so 0, and
            // text such as "1.2" throws and also gives 0.
            return Integer.parseInt(getSettingValue(SETTING_MIN_VERSION, "0").trim());
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    public static String getEsodexoDiscountPass() {
        // This getter and the three below return the raw setting text, "0" when unset, and leave
        // any parsing to the caller.
        return getSettingValue(SETTING_DISCOUNT_PASS, "0");
    }

    public static String getCatalogRedemption() {
        return getSettingValue(SETTING_CATALOG_REDEMPTION, "0");
    }

    public static String getEpassRedemption() {
        return getSettingValue(SETTING_EPASS_REDEMPTION, "0");
    }

    public static String getRedeemVouchers() {
        return getSettingValue(SETTING_REDEEM_VOUCHERS, "0");
    }

    public static String getRedeemSuccessMessage(Context context) {
        MobileSetting setting = getSetting(SETTING_REDEEM_SUCCESS);
        // Picks value2 for Indonesian and value1 otherwise. A missing row, a null text or an empty
        // text falls back to the app's own string. The {{PointLeft}} placeholder is returned
        // unreplaced.
        String message = setting == null ? null
                : getLanguage(context) == Language.INDONESIA ? setting.value2 : setting.value1;
        return message == null || message.length() == 0
                ? context.getString(R.string.redeem_success_message) : message;
    }

    /**
     * The language chosen in ChangelanguageActivity, or the device's when none was chosen.
     */
    public static Language getLanguage(Context context) {
        String language = getPreference(context, LANGUAGE);
        // An empty preference means no choice yet, so the device locale decides.
        if (language.length() == 0) {
            language = Locale.getDefault().getLanguage();
        }
        // Java reports Indonesian as "in" on older runtimes and "id" on newer ones, so both count.
        // A device set to French, for example, gives ENGLISH.
        return language.equals("in") || language.equals("id") ? Language.INDONESIA : Language.ENGLISH;
    }

    /**
     * A context whose resources follow the chosen language, for the screens to attach.
     */
    public static Context applyLanguage(Context base) {
        // Copies the configuration so that the base context's own resources are not changed.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(getLanguage(base) == Language.INDONESIA ? new Locale("in") : Locale.ENGLISH);
        // createConfigurationContext returns a new context, and the base context keeps its locale.
        return base.createConfigurationContext(configuration);
    }

    public static boolean isValidEmail(String email) {
        // Null is rejected here, before the matcher, which would throw on it.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * At least 8 characters with at least one letter and one digit, as R.string.invalid_password
     * says.
     */
    public static boolean isStrongPassword(String password) {
        // Three separate checks. For example, "abcdefg1" passes, "abcdefgh" fails for lack of a
        // digit, and "abc12" fails on length.
        return password != null && password.length() >= 8
                && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
    }

    /**
     * Rewrites a server date (SERVER_DATE_PATTERN) in outPattern, or returns it unchanged when it
     * does not parse.
     */
    public static String reformatDate(String date, Locale locale, String outPattern) {
        try {
            // The input is parsed with Locale.US so the digits parse the same on every device.
            // Only the output uses the caller's locale.
            SimpleDateFormat in = new SimpleDateFormat(SERVER_DATE_PATTERN, Locale.US);
            // Non-lenient parsing rejects an out-of-range month or day instead of rolling it over
            // into the next one.
            in.setLenient(false);
            return new SimpleDateFormat(outPattern, locale).format(in.parse(date));
        } catch (Exception exception) {
            // Any failure, including a null date or an invalid outPattern, returns the input as it
            // is, so a view shows the raw text.
            return date;
        }
    }

    public static String[] getGenderOptions(Context context) {
        return context.getResources().getStringArray(R.array.gender_options);
    }

    /**
     * Expects options filled by a bounds-only decode. It doubles the sample size while both
     * half-dimensions divided by it still reach the request, so the result is a power of two that
     * keeps the image at least the requested size. For example, 4000x3000 requested at 1000x750
     * has halves of 2000x1500. At 1 both pass, giving 2; at 2, 1000>=1000 and 750>=750, giving 4;
     * at 4, 375<750 stops, so 4 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Downloads the logo at the given URL into the files folder and names the file in APP_LOGO.
     * Returns true when the logo was refreshed.
     */
    public static boolean downloadAppLogo(Context context, String url) {
        // APP_LOGO is written only after a download that succeeded, so a failure leaves the
        // preference as it was.
        if (!download(url, new File(context.getFilesDir(), "app_logo.png"))) {
            return false;
        }
        putPreference(context, "APP_LOGO", "app_logo.png");
        return true;
    }

    /**
     * Downloads the home logo at the given URL into the files folder. HOME_LOGO itself holds the
     * Base64 logo that getSettings sends. Returns true when the logo was refreshed.
     */
    public static boolean downloadHomeLogo(Context context, String url) {
        // Unlike downloadAppLogo this writes no preference. The fixed file name is the only link
        // to the logo.
        return download(url, new File(context.getFilesDir(), "home_logo.png"));
    }

    /**
     * Only an HTTP 200 counts. Any other code, or any exception from a bad URL, a timeout or the
     * file, gives false.
     */
    private static boolean download(String url, File file) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Both streams are closed in this finally block whether the copy completes or
                    // throws.
                    out.close();
                    in.close();
                }
                return true;
            } finally {
                // disconnect runs on every path, including the early return on a code other than
                // 200.
                connection.disconnect();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }
}
