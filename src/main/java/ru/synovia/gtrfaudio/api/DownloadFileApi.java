/*
 * Fetches a server path through BaseApi and hands the decoded body back as a String. Signing,
 * offline handling, 304 and 406 retries all happen in BaseApi before parseResponse runs.
 */
package ru.synovia.gtrfaudio.api;

import android.content.Context;

import com.google.gson.Gson;

import ru.synovia.gtrfaudio.core.BaseApi;
import ru.synovia.gtrfaudio.core.ICallBackTApi;
import ru.synovia.gtrfaudio.core.RequestException;

public class DownloadFileApi extends BaseApi<String> {

    public DownloadFileApi(Context context) {
        super(context);
    }

    public void request(String filePath, ICallBackTApi<String> callBackApi) {
        // The path is appended right after SERVER, which the constructor already placed in url.
        url.append(filePath);

        baseRequestGet(callBackApi);
    }

    @Override
    protected void parseResponse(int code, final String result, final String modified, final ICallBackTApi<String> callBackApi) {
        if (code == 200) {
            // Gson decodes the body as a JSON string value, so surrounding quotes and escape
            // sequences in the reply are removed.
            callBackApi.onComplete(new Gson().fromJson(result, String.class));
        } else {
            callBackApi.onException(new RequestException("Error server " + code));
        }
    }

    @Override
    protected void reloadRequest(final ICallBackTApi<String> callBackApi) {
        baseRequestGet(callBackApi);
    }
}
