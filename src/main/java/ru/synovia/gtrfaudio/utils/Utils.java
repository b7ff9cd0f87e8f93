/*
 * Static helpers for an Android app: two accessors for one private preferences file, string keys,
 * a network check, keyboard hiding, dp-to-pixel conversion, hashing to lowercase hex, and
 * formatting seconds as clock text. The preference accessors depend on the shared STORAGE_NAME
 * field. The other methods keep no state and can be called in any order.
 */
package ru.synovia.gtrfaudio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

import java.security.MessageDigest;

import trikita.log.Log;

public class Utils {
    /**
     * Both preference accessors open the file under this name, so values written through the
     * editor are read back through getSharedPreferences.
     */
    private static String STORAGE_NAME = "GTRF";

    /**
     * Each key's value equals its field name, except SHOW_MINI_PLAYER, whose value is lowercase.
     */
    public static String TITLE_ID = "TITLE_ID";
    public static String PART = "PART";
    public static String AUDIO_ID = "AUDIO_ID";
    public static String AUDIO_LIST = "AUDIO_LIST";
    public static String PART_CURRENT = "PART_CURRENT";
    public static String AUDIO_ID_CURRENT = "AUDIO_ID_CURRENT";
    public static String POSITION = "POSITION";
    public static String AUDIO_LIST_CURRENT = "AUDIO_LIST_CURRENT";

    public static String NEXT_COMP = "NEXT_COMP";

    public static String IS_TIMER = "IS_TIMER";
    public static String TIME_TIMER = "TIME_TIMER";

    public static String CLICK_PLAYER_ADAPTER = "CLICK_PLAYER_ADAPTER";
    public static String AUDIO_ID_PLAYER = "AUDIO_ID_PLAYER";
    public static String AUDIO_LIST_PLAYER = "AUDIO_LIST_PLAYER";
    public static String PART_PLAYER = "PART_PLAYER";

    public static String CLICK_PLAY_PAUSE = "CLICK_PLAY_PAUSE";

    public static String CLICK_COMP = "CLICK_COMP";
    public static String FLAG_NEXT_PREV_COMP = "FLAG_NEXT_PREV_COMP";
    public static String FLAG_CLOSE_COMP = "FLAG_CLOSE_COMP";
    public static String AUDIO_ID_PLAYER_COMP = "AUDIO_ID_PLAYER_COMP";

    public static String FLAG_TIMER = "FLAG_TIMER";
    public static String FLAG_TIMER_PAUSE = "FLAG_TIMER_PAUSE";
    public static String FLAG_CLOSE = "FLAG_CLOSE";

    public static String SHOW_MINI_PLAYER = "show_mini_player";
    public static String TITLE_FAVORITE = "TITLE_FAVORITE";

    /**
     * Each call returns a new editor, and its changes appear only after the caller commits or
     * applies them.
     */
    public static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
        return context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE).edit();
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns true only when an active network exists and is connected or connecting.
     */
    public static boolean isInternetOn(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null
                    && activeNetwork.isConnectedOrConnecting()) {
                Log.d("", "Internet enable");
                return true;
            } else {
                Log.d("", "Internet desable");
                return false;
            }
        } catch (Exception e) {
            // Any exception here, such as a failed service lookup, yields true, so the check then
            // reports online.
            return true;
        }
    }

    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus can return null when no view has focus; the exception is then
            // swallowed and the call does nothing.
            imm.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Converts dp to pixels, truncated toward zero. For example, 10 at
     * density 1.5 gives 15.
     */
    public static int dptopx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static String md5(String input)
    {
        // Stays empty when the digest throws, so failure returns an empty string rather than an
        // exception.
        String md5 = "";

        try {
            MessageDigest mDigest = MessageDigest.getInstance("md5");
            // getBytes uses the platform default charset, so the hash depends on that encoding.
            mDigest.update(input.getBytes());
            byte[] md5Bytes = mDigest.digest();

            StringBuilder hexString = new StringBuilder();

            for (int i = 0; i < md5Bytes.length; i++)
            {
                // %02X writes each byte as two unsigned hex digits, so -1 becomes FF; after
                // lowercasing, the 16 bytes give 32 characters.
                hexString.append(String.format("%02X", md5Bytes[i]));
            }

            md5 = hexString.toString().toLowerCase();
        } catch (Exception e) {
            return md5;
        }

        return md5;
    }

    public static String sha256(String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes());
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // The 0xff mask maps negative bytes into 0 to 255, and a single digit gets a
                // leading zero. For example, byte 10 becomes 0a, so the result is always 64
                // characters.
                String hex = Integer.toHexString(0xff & hash[i]);
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch(Exception ex){
            // Digest failures are rethrown unchecked, unlike md5, which returns an empty string.
            throw new RuntimeException(ex);
        }
    }

    public static String secToStringTime(int sec) {
        // For example, 125 splits into min 2 and sec 5, giving 2:05.
        int min = sec / 60;
        sec = sec - min * 60;
        // A negative input leaves a negative remainder, which is clamped, so -30 gives 0:00.
        if (sec < 0)
            sec = 0;

        // Hours appear only above 60 minutes, so 3600 gives 60:00, while 3725 gives hour 1, min 2
        // and sec 5, which is 1:02:05.
        if (min > 60){
            int hour = min / 60;
            min = min - hour * 60;

            return hour + ":" + (min < 10 ? "0" + min : min) + ":" + (sec < 10 ? "0" + sec : sec);
        } else {
            return min + ":" + (sec < 10 ? "0" + sec : sec);
        }
    }

}
