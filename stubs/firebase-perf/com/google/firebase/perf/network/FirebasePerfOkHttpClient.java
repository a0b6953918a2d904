/*
 * Stand-in for Firebase Performance Monitoring's OkHttp wrapper, which the registries here do not
 * serve. It measures nothing: it hands the call on to OkHttp.
 */
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {
    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
