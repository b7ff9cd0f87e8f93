/*
 * Base for signed GET calls: a subclass appends a path and query parameters, then calls
 * baseRequestGet, which signs with a timestamp and MD5 key, sends through Ion and routes the
 * reply. A 304, or being offline with a stored Last-Modified, yields onComplete(null); a 406
 * resets the clock offset and calls reloadRequest; other codes store Last-Modified per URL and
 * reach parseResponse.
 */
package ru.synovia.gtrfaudio.core;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.Serializable;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import ru.synovia.gtrfaudio.utils.Utils;

import trikita.log.Log;

public abstract class BaseApi<T extends Serializable> {
    /**
     * The base URL comes from the gtrf.server system property, falling back to the built-in
     * default.
     */
    public static final String SERVER = System.getProperty("gtrf.server", "http://app-backend.example/api/");

    protected Context mContext;
    /**
     * Seconds subtracted from device time to match the server clock; set from the body of a 406
     * reply and kept for later requests on this instance.
     */
    private int delta = 0;
    /**
     * Counts 406 replies on this instance and is never reset; the fourth one ends in an error
     * instead of a retry.
     */
    private int countReload = 0;
    /**
     * Begins as SERVER; subclasses append a path, baseRequestGet appends the query, and the
     * finished string doubles as the preference key for Last-Modified.
     */
    protected StringBuilder url = new StringBuilder();
    private Map<String, String> GETParams = new HashMap<String, String>();

    public BaseApi(Context context) {
        this.mContext = context;
        url.append(SERVER);
    }

    protected void addGetParams(String key, String value) {
        GETParams.put(key, value);
    }

    protected void baseRequestGet(final ICallBackTApi<T> callBackApi) {
        // request signature: md5 of the server-adjusted timestamp plus the app secret
        final int timestamp = (int)(new Date().getTime()/1000) - delta;
        // Example: a device clock of 1000000 s with delta 20 gives timestamp 999980, which also
        // goes out as App-Time so the server can recompute the key.
        String key = Utils.md5(timestamp + "<APP_SECRET>");

        boolean first = true;
        for (String getKey: GETParams.keySet()) {
            if (first) {
                url.append("?");
                first = false;
            } else {
                url.append("&");
            }

            url.append(getKey).append("=").append(URLEncoder.encode(GETParams.get(getKey)));
        }
        // They are in url now, so a 406 retry, which comes back here, does not add them again.
        GETParams.clear();

        Log.d("isInternetOn", Utils.isInternetOn(mContext));
        if (!Utils.isInternetOn(mContext)) {
            // Offline, a stored Last-Modified for this exact URL means an earlier reply exists, so
            // onComplete(null) tells the caller to keep what it has; with none stored it is an
            // error.
            if(!getLastTimeByUrl(url.toString()).isEmpty()){
                callBackApi.onComplete(null);
            }else{
                callBackApi.onException(new RequestException("Отлючен интернет"));
            }
            return;
        }

        Ion.with(mContext)
                .load("GET", url.toString())
                .setHeader("App-Time", "" + timestamp)
                .setHeader("App-Key", key)
                .noCache()
                .asString(Charset.forName("UTF-8"))
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        if (callBackApi == null) {
                            return;
                        }
                        if (isException(e, callBackApi)) {
                            return;
                        }

                        if (response != null) {
                            parse(response, url.toString(), callBackApi);
                        } else {
                            Log.e("Unknown error");
                            callBackApi.onException(new RequestException("Unknown error"));
                        }
                    }
                });
    }

    private String getLastTimeByUrl(final String requestUrl) {
        return Utils.getSharedPreferences(mContext).getString(requestUrl, "");
    }

    private void setLastTimeByUrl(final String requestUrl, final String time) {
        Utils.getSharedPreferencesEditor(mContext).putString(requestUrl, time).commit();
    }

    private boolean isException(Exception e, final ICallBackTApi<T> callBackApi) {
        if (e != null) {
            // Matching is by exact class, so subclasses of these exceptions fall to the plain
            // message case; the flags mark host-lookup and timeout failures.
            if (e.getClass() == UnknownHostException.class) {
                callBackApi.onException(new RequestException(e.getMessage(), true, false));
                return true;
            } else if (e.getClass() == TimeoutException.class) {
                callBackApi.onException(new RequestException(e.getMessage(), false, true));
                return true;
            } else {
                callBackApi.onException(new RequestException(e.getMessage()));
                return true;
            }
        }
        return false;
    }

    private void parse(Response<String> response, final String originalRequestUrl, final ICallBackTApi<T> callBackApi) {
        final String result = response.getResult();
        final int code = response.getHeaders().code();
        String modified = response.getHeaders().getHeaders().get("Last-Modified");

        String text = result == null ? "" : result;

        if (code == 304) {
            callBackApi.onComplete(null);
        } else if (code == 406) {
            // the server returns the clock offset in the body; retry with it
            try {
                // A non-numeric body throws here and lands in the catch as error 406, with no
                // retry.
                delta = Integer.valueOf(text);

                // countReload reaches 1, 2 and 3 with a retry each time; the fourth 406 gives 4 >
                // 3 and stops.
                if (++countReload > 3) {
                    callBackApi.onException(new RequestException("ошибка delta"));
                    return;
                }

                reloadRequest(callBackApi);

            } catch (Exception e) {
                callBackApi.onException(new RequestException("ошибка 406"));
            }
        } else {
            // Last-Modified is stored for every code reaching this branch, errors included, before
            // the subclass sees the reply.
            setLastTimeByUrl(originalRequestUrl, modified);
            parseResponse(code, text, modified, callBackApi);
        }
    }

    /**
     * Receives every code except 304 and 406, with a null body already turned into an empty
     * string.
     */
    protected abstract void parseResponse(final int code, final String jsonObject, final String modified, final ICallBackTApi<T> callBackApi);

    /**
     * Called after delta changes; the implementations shown call baseRequestGet again with url as
     * already built.
     */
    protected abstract void reloadRequest(final ICallBackTApi<T> callBackApi);
}
