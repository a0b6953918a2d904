package com.rallevio.speechRecognition.Service;

import android.util.Log;

import androidx.core.util.Pair;

import com.alibaba.nls.client.AccessToken;

import java.io.IOException;

public class AliYunHelper {
    private static final String TAG = "RNSpeechRecognize AlTk";

    /**
     * Asks the token service for a new token. Returns the token and its expiry in seconds, or a
     * null token and 0 when the request fails.
     */
    public static Pair<String, Long> GetToken(String accessKeyId, String accessKeySecret) {
        AccessToken accessToken = new AccessToken(accessKeyId, accessKeySecret);
        try {
            accessToken.apply();
            return new Pair<>(accessToken.getToken(), accessToken.getExpireTime());
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return new Pair<>(null, 0L);
        }
    }
}
