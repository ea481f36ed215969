/*
 * Lazily builds one shared OkHttp client whose cookie jar reads and writes an in-memory map keyed
 * by request URL. getAsyn sends requests on OkHttp's threads and hands each result to the caller's
 * callback. getCookie and getCookStore expose that same map.
 */
package com.cymevex.qhkh.supportlib.nets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * One OkHttp client for the app. Cookies are kept per URL: a caller that needs a session's
 * cookies for another URL puts them into the store under that URL.
 */
public class HttpUtil {

    private static volatile HttpUtil instance;

    private final Map<HttpUrl, List<Cookie>> cookieStore = new ConcurrentHashMap<>();
    private final OkHttpClient client;

    private HttpUtil() {
        client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // Each response replaces the whole list for its URL, so cookies saved earlier
                // under that URL are dropped rather than merged.
                cookieStore.put(url, cookies);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                // Lookup needs an equal HttpUrl, so a different path or query string finds nothing
                // and the request is sent without cookies.
                List<Cookie> cookies = cookieStore.get(url);
                return cookies != null ? cookies : new ArrayList<>();
            }
        }).build();
    }

    public static HttpUtil getInstance() {
        // Double-checked locking: the volatile field makes the instance built inside the lock
        // visible to threads that skip the lock.
        if (instance == null) {
            synchronized (HttpUtil.class) {
                if (instance == null) {
                    instance = new HttpUtil();
                }
            }
        }
        return instance;
    }

    public Map<HttpUrl, List<Cookie>> getCookStore() {
        return cookieStore;
    }

    public List<Cookie> getCookie(String url) {
        // HttpUrl.parse returns null for an unparseable url, and ConcurrentHashMap.get(null)
        // throws NullPointerException.
        List<Cookie> cookies = cookieStore.get(HttpUrl.parse(url));
        return cookies != null ? cookies : new ArrayList<>();
    }

    public void getAsyn(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
