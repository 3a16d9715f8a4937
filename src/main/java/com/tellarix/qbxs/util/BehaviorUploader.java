/*
 * Sends four kinds of user-behaviour events to a remote REST service. Each method builds a JSON
 * object with device, mobile, geo and event fields, sets it as the body of a JSON POST and hands
 * it to xUtils, which runs the request asynchronously, so the caller returns before any reply. A
 * successful reply is only logged under the tag "info"; errors, cancellations and completion are
 * ignored and nothing is retried. The methods share no state and can be called in any order.
 */
package com.tellarix.qbxs.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class BehaviorUploader {

    /**
     * Reports a search query and its results. A null argument drops its key from the body, because
     * org.json's put removes the mapping for a null value; an empty string is sent as an empty
     * field.
     */
    public static void reportSearch(String device,String mobile,String searchKey,String searchResult,String geo) {
        try {
            //创建请求对象
            RequestParams params = new RequestParams("http://s1.behavior.example/rest/behavior/search");
            params.addHeader("Content-Type", "application/json");

            JSONObject o = new JSONObject();
            o.put("device",device);
            o.put("mobile",mobile);
            o.put("search_key",searchKey);
            o.put("search_result",searchResult);
            o.put("geo",geo);

            params.setBodyContent(o.toString());

            // x.http() depends on x.Ext.init having run in MyApplication.onCreate; the callbacks
            // run later, after this method has returned.
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i("info", result);
                }

                // Network failures are dropped silently, so a lost event is neither retried nor
                // logged.
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } catch (JSONException e) {
            // If building the JSON fails, nothing is posted and the failure is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Reports which search result the user picked: the reportSearch fields plus selected, posted
     * to the searchresult endpoint.
     */
    public static void reportSearchResult(String device,String mobile,String searchKey,String searchResult,String selected,String geo) {
        try {
            //创建请求对象
            RequestParams params = new RequestParams("http://s1.behavior.example/rest/behavior/searchresult");
            params.addHeader("Content-Type", "application/json");

            JSONObject o = new JSONObject();
            o.put("device",device);
            o.put("mobile",mobile);
            o.put("search_key",searchKey);
            o.put("search_result",searchResult);
            o.put("selected",selected);

            o.put("geo",geo);

            params.setBodyContent(o.toString());

            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i("info", result);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports opening a book, which is identified only by the book and author strings passed in,
     * with no search fields.
     */
    public static void reportBrowseBook(String device,String mobile,String book,String author,String geo) {

        try {
            //创建请求对象
            RequestParams params = new RequestParams("http://s1.behavior.example/rest/behavior/browsebook");
            params.addHeader("Content-Type", "application/json");

            JSONObject o = new JSONObject();
            o.put("device",device);
            o.put("mobile",mobile);
            o.put("book",book);
            o.put("author",author);
            o.put("geo",geo);

            params.setBodyContent(o.toString());

            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i("info", result);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports reading a chapter: the browsebook fields plus chapter, so a chapter event also
     * carries its book and author.
     */
    public static void reportBrowseChapter(String device,String mobile,String book,String author,String chapter,String geo) {
        try {
            //创建请求对象
            RequestParams params = new RequestParams("http://s1.behavior.example/rest/behavior/browsechapter");
            params.addHeader("Content-Type", "application/json");

            JSONObject o = new JSONObject();
            o.put("device",device);
            o.put("mobile",mobile);
            o.put("book",book);
            o.put("author",author);
            o.put("chapter",chapter);
            o.put("geo",geo);

            params.setBodyContent(o.toString());

            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i("info", result);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
