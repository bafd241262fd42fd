/*
 * Sends GET requests asynchronously with one shared OkHttpClient and routes each outcome to a
 * CallBackUtil, which moves it onto the main thread.
 */
package me.dortetix.rabbit.okhttp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkhttpUtil {

    /**
     * A single client serves every request, so all calls share its connection pool and its
     * threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * An asynchronous GET of url; its answer or failure goes to callBack on the main thread.
     */
    public static void okHttpGet(String url, final CallBackUtil callBack) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onError(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A failure to read the body is reported like a network failure, and the
                    // finally block closes the response on both paths so its connection is
                    // released.
                    callBack.onSuccess(response);
                } catch (IOException e) {
                    callBack.onError(call, e);
                } finally {
                    response.close();
                }
            }
        });
    }
}
