/*
 * Builds a fresh OkHttpClient with only the retry and redirect switches set; every other setting
 * keeps OkHttp's defaults.
 */
package me.ele.okhttp;

import okhttp3.OkHttpClient;

public final class OkHttpFactory {

    private OkHttpFactory() {
    }

    public static OkHttpClient newClient(boolean retryOnConnectionFailure, boolean followRedirects) {
        return new OkHttpClient.Builder()
            .retryOnConnectionFailure(retryOnConnectionFailure)
            .followRedirects(followRedirects)
            .build();
    }
}
