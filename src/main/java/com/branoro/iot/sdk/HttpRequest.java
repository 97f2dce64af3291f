/*
 * Holds the parts of one outgoing API call: a required host, a changeable path, and thread-safe
 * maps of headers, cookies, params and files that callers fill before passing the request to a
 * client. The add methods skip an empty key or a null value instead of storing it.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HttpRequest implements Serializable {

    final String host;
    final Map<String, String> headers;
    final Map<String, String> cookies;
    public final Map<String, String> params;
    final Map<String, File> files;
    String url;
    public String path;

    /**
     * 构造方法
     *
     * @param host API服务器地址
     * @param path    资源路径
     */
    public HttpRequest(String host, String path) {
        // TextUtils.isEmpty is true for both null and "", so either host is rejected; path is not
        // checked and may be null.
        if (TextUtils.isEmpty(host)) {
            throw new IllegalArgumentException("Host should not be null!");
        }

        this.host = host;
        this.path = path;
        // ConcurrentHashMap throws on null keys and values, which is why the add methods filter
        // those out first.
        this.headers = new ConcurrentHashMap<String, String>();
        this.cookies = new ConcurrentHashMap<String, String>();
        this.params = new ConcurrentHashMap<String, String>();
        this.files = new ConcurrentHashMap<String, File>();
    }

    /**
     * 添加请求参数
     *
     * @param key   键名
     * @param value 键值
     */
    public final void addParam(String key, String value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            params.put(key, value);
        }
    }

    public final void addFile(String key, File file) {
        if (!TextUtils.isEmpty(key) && file != null) {
            files.put(key, file);
        }
    }

    /**
     * 批量添加参数
     *
     * @param params 待添加的键值对
     */
    public final void addParams(Map<String, String> params) {
        if (params != null) {
            // Each entry goes through addParam, so null values are skipped and a key already
            // present is overwritten.
            for (String key : params.keySet()) {
                addParam(key, params.get(key));
            }
        }
    }

}
