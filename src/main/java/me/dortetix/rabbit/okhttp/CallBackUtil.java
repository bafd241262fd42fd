/*
 * Base class for request callbacks. OkhttpUtil calls onSuccess or onError on OkHttp's thread, and
 * each one hands its result to the main looper through mainHandler, so a subclass's onResponse and
 * onFailure can safely touch views.
 */
package me.dortetix.rabbit.okhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The callback of an OkhttpUtil request. The answer is read on OkHttp's thread, and both callbacks
 * run on the main thread.
 */
public abstract class CallBackUtil {

    /**
     * Bound to the main looper when the callback object is built, so it may be created on any
     * thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract void onFailure(Call call, Exception e);

    abstract void onSuccess(Response response) throws IOException;

    void onError(final Call call, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(call, e);
            }
        });
    }

    public abstract static class CallBackString extends CallBackUtil {

        public abstract void onResponse(String response);

        @Override
        void onSuccess(Response response) throws IOException {
            // The body is read here, off the main thread, because OkhttpUtil closes the response
            // as soon as onSuccess returns; if this read throws, OkhttpUtil passes the failure to
            // onError instead.
            final String body = response.body().string();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onResponse(body);
                }
            });
        }
    }
}
