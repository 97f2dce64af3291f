/*
 * Wraps one prepared HTTP request with the parser for its response and defers sending until
 * execute. The constructor fixes the transport once, from the method string and the SdkConfig
 * secure flag, and signs the request right away with the configured appSecret. Execute then
 * dispatches on that choice to one of four methods of a single HttpClient. That client is shared
 * by every instance and runs on the cached executor from ThreadPools.
 */
package com.branoro.iot.sdk;

public final class ApiCall<T> {

    // Transport modes selected in the constructor
    private static final byte METHOD_PLAIN_GET = 0;
    private static final byte METHOD_PLAIN_POST = 1;
    private static final byte METHOD_SECURE_GET = 2;
    private static final byte METHOD_SECURE_POST = 3;

    private final ApiRequest<T> responseParser;
    private final HttpRequest request;
    private byte httpMethod;
    private static final CertificatePinnedSocketFactory sslFactory = new CertificatePinnedSocketFactory();
    private static final HttpClient httpClient = new HttpClient(ThreadPools.getCachedExecutor());

    /**
     * 创建API调用，此处不会进行网络请求通信，只是会为请求体添加授权算法，
     * 真正执行发送网络请求在下面的execute方法中执行。
     *
     * @param request        Params中封装了此次请求需要执行的url以及输入参数
     * @param responseParser 封装解析响应的逻辑
     * @param httpMethod     通信请求方法，除"GET"（不区分大小写）外均按POST处理
     */
    public ApiCall(HttpRequest request, ApiRequest<T> responseParser, String httpMethod) {
        this(request, responseParser, httpMethod, null);
    }

    /**
     * 创建API调用，此处不会进行网络请求通信，只是会为请求体添加授权算法，
     * 真正执行发送网络请求在下面的execute方法中执行。
     *
     * @param request        Params中封装了此次请求需要执行的url以及输入参数
     * @param responseParser 封装解析响应的逻辑
     * @param httpMethod     通信请求方法，除"GET"（不区分大小写）外均按POST处理
     * @param jsonString     签名时一并使用的字符串，此参数可为空。
     */
    public ApiCall(HttpRequest request, ApiRequest<T> responseParser, String httpMethod, String jsonString) {
        this.request = request;
        this.responseParser = responseParser;
        // Any string other than GET in any letter case, including null, selects POST; for example
        // "get" with secure set gives METHOD_SECURE_GET, and "PUT" with secure unset gives
        // METHOD_PLAIN_POST.
        if ("GET".equalsIgnoreCase(httpMethod)) {
            this.httpMethod = SdkConfig.getInstance().secure ? METHOD_SECURE_GET : METHOD_PLAIN_GET;
        } else {
            this.httpMethod = SdkConfig.getInstance().secure ? METHOD_SECURE_POST : METHOD_PLAIN_POST;
        }
        // Signing runs here, once per instance, and not in execute, so the request must already
        // hold its parameters when it is passed in; jsonString may be null.
        ApiClient.signRequest(this.request, SdkConfig.getInstance().appSecret, jsonString);
    }

    /**
     * 执行此API调用
     * @param callback 回调函数
     *
     * @return 返回响应结果给调用方
     */
    public final ApiResponse<T> execute(ResponseCallback<T> callback) {
        switch (httpMethod) {
            case METHOD_PLAIN_GET:
                return httpClient.get(request, responseParser, callback);
            case METHOD_PLAIN_POST:
                return httpClient.post(request, responseParser, callback);
            case METHOD_SECURE_GET:
                return httpClient.getSecure(request, responseParser, callback);
            case METHOD_SECURE_POST:
                return httpClient.postSecure(request, responseParser, callback);
            // Not reached while httpMethod is set only by the constructor, which always picks one
            // of the four codes.
            default:
                throw new IllegalArgumentException("Http method not support");
        }
    }

}
