/*
 * Reports task results: success with a response, with nothing, or with JSON; errors come as a
 * resource id or as text.
 */
package com.dramevia.gps.callbacks;

import org.json.JSONObject;
import org.jsoup.Connection;

public interface OnAsyncTaskFinishedListener {
    void onSuccess(Connection.Response res);
    void onSuccess();
    void onSuccess(JSONObject jsonObject);
    void onError(int id);
    void onError(String error);
}
