/*
 * Runs a paged text search through BaseApi and decodes a 200 reply into SearchModel; any other
 * code reaching parseResponse becomes a RequestException carrying that code.
 */
package ru.synovia.gtrfaudio.api;

import android.content.Context;

import com.google.gson.Gson;

import ru.synovia.gtrfaudio.core.BaseApi;
import ru.synovia.gtrfaudio.core.ICallBackTApi;
import ru.synovia.gtrfaudio.core.RequestException;
import ru.synovia.gtrfaudio.model.SearchModel;

public class SearchApi extends BaseApi<SearchModel> {
    public SearchApi(Context context) {
        super(context);
    }

    public void request(String term, int page, ICallBackTApi<SearchModel> callBackApi) {
        url.append("search");
        addGetParams("term", term);
        addGetParams("limit", "10");
        // Pages are ten items wide and counted from zero: page 3 gives offset 30 with limit 10.
        addGetParams("offset", "" + page*10);

        baseRequestGet(callBackApi);
    }

    @Override
    protected void parseResponse(int code, final String result, final String modified, final ICallBackTApi<SearchModel> callBackApi) {
        if (code == 200) {
            callBackApi.onComplete(new Gson().fromJson(result, SearchModel.class));
        } else {
            callBackApi.onException(new RequestException("Error server " + code));
        }
    }

    @Override
    protected void reloadRequest(final ICallBackTApi<SearchModel> callBackApi) {
        // url already holds the path and the encoded query from the first call, so the retry
        // reuses it unchanged.
        baseRequestGet(callBackApi);
    }
}
