package com.cymevex.qhkh.supportlib.nets;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads the body as text. onResultFailed runs on the request's thread and hands the failure to
 * onUIResultFailed on the main thread; a success reaches onUIResultSuccess on the main thread.
 */
public abstract class HttpCallback implements Callback {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onFailure(Call call, IOException e) {
        // Code "-1" marks a transport or read failure and stays apart from HTTP status codes.
        onResultFailed("-1", e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        // try-with-resources closes the body on every path, including the early return for a
        // failed status.
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful()) {
                onResultFailed(String.valueOf(response.code()), response.message());
                return;
            }
            // The body is read fully on the network thread, before the try closes it; only the
            // finished text is posted.
            final String result = body.string();
            mainHandler.post(() -> onUIResultSuccess(result));
        } catch (IOException e) {
            onResultFailed("-1", e.getMessage());
        }
    }

    public void onResultFailed(final String errorCode, final String errorMessage) {
        mainHandler.post(() -> onUIResultFailed(errorCode, errorMessage));
    }

    public void onUIResultSuccess(String result) {
    }

    public void onUIResultFailed(String errorCode, String errorMessage) {
    }
}
