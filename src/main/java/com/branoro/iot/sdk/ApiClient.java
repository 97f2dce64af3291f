/*
 * Builds the common HTTP requests for the SDK's server API and signs them. The constructor copies
 * the app identity and SDK type from the SdkConfig singleton once. newRequest adds the format,
 * timestamp and language parameters. newAppRequest and newSessionRequest build on it, adding src
 * with either appId or the current sessionId. The static signRequest runs last: it folds any JSON
 * fields into the parameters, hashes the sorted parameter string plus a secret, and adds the
 * result as sign. Parameters added after signing are not covered by sign.
 */
package com.branoro.iot.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    protected final SdkConfig config;

    protected final String appId;
    protected final String appKey;
    protected final String src;
    protected final String appSecret;

    public static final SimpleDateFormat TIMESTAMP_FORMAT
            = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    public ApiClient() {

        // These fields are copied at construction, so later changes to the config's appKey,
        // sdkType or appSecret do not reach an existing client. Host, apiVersion and sessionId are
        // read from config each time a request is built.
        config = SdkConfig.getInstance();

        // appId and appKey both read config.appKey.
        appId = config.appKey;
        appKey = config.appKey;
        src = config.sdkType;
        appSecret = config.appSecret;
    }

    /**
     * 生成无session绑定的请求
     */
    protected final HttpRequest newRequest(String relativePath) {
        // With config.apiVersion "v1" and "appliance/delete" the path becomes "/v1/appliance/delete".
        HttpRequest request = new HttpRequest(config.host, String.format("/%s/%s", config.apiVersion, relativePath));
        request.addParam("format", "2");
        // SimpleDateFormat is not thread-safe and this instance is a shared static, so formatting
        // locks on it; the stamp is a 14-digit year-to-second string in the device's default zone.
        synchronized (TIMESTAMP_FORMAT) {
            request.addParam("stamp", TIMESTAMP_FORMAT.format(new Date()));
        }

        // The context must already be set in SdkConfig, because it is dereferenced here on every
        // request.
        Context context = SdkConfig.getInstance().context;
        String language = context.getResources().getConfiguration().locale.getLanguage();
        // Any language code ending in zh maps to zh_CN, and every other one, e.g. fr, maps to
        // en_US.
        language = language.endsWith("zh") ? "zh_CN" : "en_US";
        request.addParam("language", language);

        return request;
    }

    /**
     * 生成带appId和src的请求
     */
    protected final HttpRequest newAppRequest(String relativePath) {
        HttpRequest request = newRequest(relativePath);
        request.addParam("appId", appId);
        request.addParam("src", src);
        return request;
    }

    /**
     * 生成绑定session的请求
     */
    protected final HttpRequest newSessionRequest(String relativePath) {
        // sessionId is read from config when the request is built; unlike newAppRequest, no appId
        // is added.
        HttpRequest request = newRequest(relativePath);
        request.addParam("src", src);
        request.addParam("sessionId", config.sessionId);
        return request;
    }

    /**
     * The signature input is the request path as it was on entry, then key=value pairs for all
     * params in sorted key order joined by &, then the secret with no separator, hashed to
     * lowercase hex. E.g. path /v1/x with params b=2 and a=1 and secret S hashes "/v1/xa=1&b=2S".
     */
    public static HttpRequest signRequest(HttpRequest request, String secret, String json) {
        StringBuilder sb = new StringBuilder(request.path);
        Map<String, String> maps = new HashMap<>();
        if (!TextUtils.isEmpty(json)) {
            try {
                if (TextUtils.isEmpty(json)) {
                    throw new IllegalArgumentException("Json is empty");
                }
                // Top-level JSON fields with non-null values become extra params, so they fall
                // inside the signature, and are also appended to request.path as a query string;
                // sb already holds the old path, so that query string is not signed.
                Map<String, Object> jsonValueEntity = HexUtils.toMap(new JSONObject(json));
                if (jsonValueEntity.size() > 0) {
                    Set<String> jsonValueEntityKeys = jsonValueEntity.keySet();
                    for (String key : jsonValueEntityKeys) {
                        if (jsonValueEntity.get(key) != null) {
                            maps.put(key, jsonValueEntity.get(key).toString());
                        }
                    }
                    request.addParams(maps);
                    String joining = HexUtils.join(jsonValueEntity, "&");
                    request.path = request.path + "?" + joining;
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged, and signing goes on with the params already
                // present.
                Logger.logError("GenerateSign failed : " + e.getMessage());
            }
        }
        // Keys sort in natural String order, so uppercase names come before lowercase ones;
        // String.valueOf turns a null value into the text null.
        Object[] keys = request.params.keySet().toArray();
        Arrays.sort(keys);
        for (Object key : keys) {
            String v = String.valueOf(request.params.get(key.toString()));
            sb.append(key).append("=").append(v).append("&");
        }

        // Removes the & left after the last pair, so the secret follows the last value directly.
        sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        // This is logged before the secret is appended, so the log line holds no secret.
        Logger.logInfo(sb.toString());
        sb.append(secret);

        request.addParam("sign", CryptoUtils.shaHex(sb.toString()).toLowerCase());
        return request;
    }
}
