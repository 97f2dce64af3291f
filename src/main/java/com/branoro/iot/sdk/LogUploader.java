/*
 * Queues log records and uploads them one at a time as signed, compressed and encrypted POSTs. The
 * constructor starts a server reachability check and registers for network events. Each check sets
 * serverReady under the shared lock and notifies it. UploadTask waits on that lock until the
 * server is marked ready, then takes a record, builds the request and posts it asynchronously.
 * logQueue, lock, serverReady and running are shared across the enqueue caller, the upload thread
 * and the checker threads.
 */
package com.branoro.iot.sdk;

import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogUploader {

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    private static final LogUploader INSTANCE = new LogUploader();
    private final LinkedBlockingQueue<ParamsBase> logQueue;
    private final Object lock = new Object();
    private final HttpClient httpClient;
    public final UploadTask uploadTask;
    private NetworkCallback networkListener;
    public volatile boolean running;
    private volatile boolean serverReady;

    public static LogUploader getInstance() {
        return INSTANCE;
    }

    private LogUploader() {
        // Holds at most 40 records; offer returns false when the queue is full, so extra records
        // are dropped rather than blocking the caller.
        logQueue = new LinkedBlockingQueue<ParamsBase>(40);
        httpClient = new HttpClient(ThreadPools.getCachedExecutor());
        uploadTask = new UploadTask();
        networkListener = new NetworkCallback();

        // The first check runs on a pooled thread; until it succeeds, serverReady stays false and
        // the upload loop stays parked.
        ThreadPools.getCachedExecutor().execute(new ServerChecker());

        AppContextHolder.getInstance().addListener(networkListener);
    }

    public final void enqueue(final ParamsBase entry) {
        // Records are accepted only while logging is enabled in the config and running is true;
        // otherwise they are discarded.
        if (SdkConfig.getInstance().loggingEnabled && running) {
            logQueue.offer(entry);
        }
    }

    public final class UploadTask implements Runnable {

        private Thread uploadThread;

        UploadTask() {
        }

        @Override
        public final void run() {
            uploadThread = Thread.currentThread();

            // After running turns false, the loop keeps going until the queue is empty; while
            // running is still true and nothing is queued, it blocks in take.
            while (running || !logQueue.isEmpty()) {
                try {
                    // Block until the server has been reached
                    synchronized (lock) {
                        // Waiting inside a loop re-checks the flag after any wakeup, including
                        // spurious ones.
                        while (!serverReady) {
                            lock.wait();
                        }
                    }

                    final ParamsBase params = logQueue.take();

                    // With an apiVersion of "v1" this yields "/v1/sdk/log/upload".
                    final String path = String.format("/%s/%s", SdkConfig.getInstance().apiVersion, "sdk/log/upload");
                    final HttpRequest request = new HttpRequest(SdkConfig.getInstance().host, path);
                    request.addParam("format", "2");
                    request.addParam("stamp", dateFormat.format(new Date()));
                    // A null session, app or user value is silently left out by addParam.
                    request.addParam("sessionId", SdkConfig.getInstance().sessionId);
                    request.addParam("appId", SdkConfig.getInstance().appKey);
                    request.addParam("userId", SdkConfig.getInstance().userId);

                    Logger.logInfo(params.getExtras());

                    JSONObject data = new JSONObject(params.getParams());
                    // Extras must be a JSON object string; if parsing fails, the exception is
                    // printed and the record is sent without extras.
                    if (params.getExtras() != null && params.getExtras().length() > 0) {
                        try {
                            data.put("extras", new JSONObject(params.getExtras()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    String dataStr = data.toString();
                    Logger.logInfo("Data size: " + dataStr.length());
                    final String edata = compressAndEncrypt(dataStr);
                    Logger.logInfo("EData size: " + edata.length());
                    request.addParam("data", edata);
                    ApiClient.signRequest(request, SdkConfig.getInstance().appSecret, null);

                    // Both outcomes are only logged, so a failed record is not queued again and is
                    // lost.
                    httpClient.post(request, null, new ResponseCallback<Void>() {
                        @Override
                        public void onSuccess(HttpResponse<Void> response) {
                            Logger.logInfo("Upload record success:" + params.toString());
                        }

                        @Override
                        public void onFailure(HttpResponse<Void> response) {
                            Logger.logInfo("Upload record failed:" + ErrorConverter.toErrorMessage(response));
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    uploadThread.isInterrupted();
                }
            }
        }
    }

    /**
     * Compresses first and encrypts only the compressed text with the app secret; the result
     * becomes the data parameter.
     */
    public static String compressAndEncrypt(final String src) {
        final String zipData = HexUtils.compress(src);
        Logger.logInfo("Zip data size:" + zipData.length());
        return CryptoUtils.encryptAes(zipData, SdkConfig.getInstance().appSecret);
    }

    final class ServerChecker implements Runnable {

        HttpURLConnection urlConnection = null;

        @Override
        public final void run() {
            try {
                // Any HTTP status counts as reachable, because only an exception, such as hitting
                // the 5000 ms connect timeout, leads to failure.
                urlConnection = (HttpURLConnection) new URL("http://" + SdkConfig.getInstance().host).openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.getResponseCode();
                Logger.logInfo("Server connection ok......");

                // Setting the flag and notifying under the lock the upload loop waits on means a
                // waiter cannot miss the change between its check and its wait.
                synchronized (lock) {
                    serverReady = true;
                    lock.notify();
                }
            } catch (Exception ex) {
                Logger.logInfo("Server connection failure......");
                ex.printStackTrace();
                // After a failure, the loop stays parked until a later network event starts a
                // fresh check.
                serverReady = false;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    final class NetworkCallback implements NetworkChangeListener {

        @Override
        public final void onNetworkConnected(NetworkInfo info) {
            // Connect and disconnect events both start a new check, so serverReady follows what
            // the check finds, not the event itself.
            ThreadPools.getCachedExecutor().execute(new ServerChecker());
        }

        @Override
        public final void onNetworkLost() {
            // The upload thread stops at its next flag check; a thread already blocked in take is
            // not affected.
            serverReady = false;
        }

        @Override
        public final void onNetworkDisconnected(NetworkInfo info) {
            ThreadPools.getCachedExecutor().execute(new ServerChecker());
        }
    }

}
