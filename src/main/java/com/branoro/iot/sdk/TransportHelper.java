/*
 * Sends one datagram over a DeviceChannel and delivers the outcome once, through a ResultCallback.
 * transport wraps a TransportCallable in an AsyncTask on the helper's executor. The callable
 * registers as frame and connection listener, writes the packet, and blocks on a latch until the
 * matching reply, a disconnect or the timeout. Its result, parsed by the Parser into a
 * TransportResult, goes back to the future, whose done flag makes sure the callback fires at most
 * once and never after cancellation.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 消息收发助手
 */

public final class TransportHelper {

    private final static String TAG = "TransportHelper";

    /**
     * Every AsyncTask started by transport runs here.
     */
    private final Executor executor;

    public TransportHelper(Executor executor) {
        this.executor = executor;
    }

    public TransportHelper() {
        // Without an executor, a cached pool of daemon threads is used: idle threads are reused,
        // and the threads do not keep the process alive.
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "TransportThread");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * 需要应答的报文收发
     *
     * @param connection 连接
     * @param params     消息发送参数
     * @param resolver   结果解析器
     * @param callback   结果回调
     * @return 未来任务
     */
    public <T> TransportFuture<T> transport(DeviceChannel connection, DatagramParams params, Parser<T> resolver, ResultCallback<T> callback) {

        // Builds the callable, the future and the AsyncTask; nothing is sent until
        // executeOnExecutor runs at the end.
        Logger.logDebug(TAG, "Transport data need response");

        //创建可执行任务
        final TransportCallable<T> transportCallable = new TransportCallable<T>(connection, params, resolver);

        // Shared between the AsyncTask callbacks and the caller; its done flag is the single guard
        // against delivering twice.
        final TransportFuture<T> future = new TransportFuture<T>();

        //创建异步任务
        AsyncTask<Void, Bundle, TransportResult<T>> task = new AsyncTask<Void, Bundle, TransportResult<T>>() {

            // Turns every outcome into a TransportResult: a timeout becomes -102 and any other
            // exception becomes -101.
            private TransportResult<T> runTransport() {

                TransportResult<T> result;

                try {
                    result = transportCallable.doTransport();
                } catch (TimeoutException e) {
                    Logger.logError(TAG, e.toString());
                    result = new TransportResult<T>(-102, "Timeout", null);
                } catch (Exception e) {
                    Logger.logError(TAG, e.toString());
                    result = new TransportResult<T>(-101, "Transport failed", null);
                }

                //任务是否已取消
                if (isCancelled()) {
                    // A cancelled task yields null, which onPostExecute ignores.
                    return null;
                }

                return result;
            }

            //后台任务
            @Override
            protected TransportResult<T> doInBackground(Void... params) {
                return runTransport();
            }

            //更新进度
            @Override
            protected void onProgressUpdate(Bundle... values) {
                if (values != null && values.length > 0) {

                    if (future.done) {
                        return;
                    }
                }
            }

            @Override
            protected void onCancelled() {
                // Marks the future done, so no later path delivers a result once the task is
                // cancelled.
                if (future.done) {
                    return;
                }
                future.done = true;
            }

            //收到结果
            @Override
            protected void onPostExecute(TransportResult<T> result) {

                // A null result means the task was cancelled mid-run; nothing is reported.
                if (result == null) {
                    return;
                }

                if (future.done) {
                    return;
                }

                // Requires the future to still hold this task, uncancelled, before the callback is
                // called.
                if (future.task == null || future.task.isCancelled()) {
                    return;
                }

                if (result != null) {

                    // Set before the callback, so a second delivery attempt returns early.
                    future.done = true;

                    if (future.callback != null) {
                        if (result.isSuccess()) {
                            // Success carries the whole TransportResult, including the parsed
                            // value and the raw packet.
                            future.callback.handle(result);
                        } else {
                            // Failures pass only the code and message, such as -102 for a timeout
                            // or -103 when parsing fails.
                            future.callback.onError(result.code, result.message);
                        }
                    }
                }
            }
        };

        // Both are assigned before the task starts, so onPostExecute always sees them.
        future.task = task;
        future.callback = callback;

        task.executeOnExecutor(executor);

        //返回Future
        return future;
    }

    /**
     * 远程调用执行体
     *
     * @param <T> 结果类型
     */
    final class TransportCallable<T> implements DeviceChannel.FrameListener, DeviceChannel.ConnectionListener, Callable<TransportResult<T>> {

        /**
         * Read from the params once; it decides whether doTransport waits on the latch or answers
         * at once.
         */
        private final boolean waitForResponse;
        private final DeviceChannel connection;
        private final DatagramParams params;
        private final Parser<T> resolver;

        /**
         * Created fresh for each send that needs a reply; it is released either by a matching
         * frame or by a disconnect.
         */
        private CountDownLatch responseLatch;
        /**
         * Volatile because onFrame and onDisconnected run on the channel's threads while the
         * waiting thread sets and clears it.
         */
        private volatile boolean awaiting;

        /**
         * Volatile because onFrame compares it from another thread after doTransport replaces it
         * with the packet's id.
         */
        private volatile int messageId;
        /**
         * Written in onFrame before countDown and read after await; the latch makes the write
         * visible to the waiting thread.
         */
        private Packet response;

        public TransportCallable(DeviceChannel connection, DatagramParams params, Parser<T> resolver) {
            this.connection = connection;
            this.params = params;
            this.resolver = resolver;
            this.waitForResponse = this.params.isResponseRequired();
            this.messageId = params.getMessageId();
        }

        public TransportResult<T> doTransport() throws InterruptedException, TimeoutException {

            // The connection is checked before any packet is built, so a null or closed channel
            // returns -101 without sending.
            if (connection == null || !connection.isConnected()) {
                return buildResult(-101, "Device not connected!", null);
            }

            // Packet.create may return null for input it rejects, which is handled just below.
            Packet datagram = Packet.create(params.getPayload()
                    , params.getMessageType(), params.getMessageId()
                    , params.getAddress(), params.isResponseRequired(), params.isPersistent());

            if (datagram == null) {
                Logger.logError(TAG, "Transport device datagram illegal!");
                return buildResult(-101, "Datagram illegal", null);
            }

            // The packet's id, not the one requested, is the id used from here on for matching
            // replies and is written back to params.
            messageId = datagram.messageId;
            params.setMessageId(messageId);

            //发送接口
            StringBuilder builder = new StringBuilder();
            builder.append("Transport datagram: ").append('[').append(HexUtils.toHex(datagram.payload)).append(']');
            builder.append(" messageID: ").append(messageId);
            Logger.logInfo(TAG, builder.toString());

            //初始化等待，先于写出报文，以免错过很快到达的应答
            if (waitForResponse) {
                responseLatch = new CountDownLatch(1);
                connection.addConnectionListener(this);
                connection.addFrameListener(this);
                awaiting = true;
            }

            //写出报文，失败时为-1
            int sentId;
            byte[] data;
            // Sending counts as done only if the channel is still connected, serialization gives
            // bytes and the socket reports success; the send listener is told only then.
            if (connection.isConnected() && datagram != null && (data = datagram.toBytes()) != null && connection.socket.send(data)) {
                if (connection.sendListener != null) {
                    connection.sendListener.onDataSent();
                }
                sentId = datagram.messageId;
            } else {
                sentId = -1;
            }

            // Only a positive id counts as sent. For example, a packet whose id is 0 gives sentId
            // 0 and takes the failure branch, as a failed send does.
            if (sentId > 0) {

                //若要应答
                if (waitForResponse) {

                    // The wait is bounded by the params timeout, and the finally block unregisters
                    // the listeners on every exit: reply, timeout, disconnect or interrupt.
                    try {

                        //确定开始等待应答
                        boolean counted = responseLatch.await(params.getTimeoutMillis(), TimeUnit.MILLISECONDS);

                        // A timeout surfaces as TimeoutException, which runTransport turns into
                        // -102.
                        if (!counted) {
                            throw new TimeoutException("RequestTimeout");
                        }

                        // The latch is also released by onDisconnected, so the connection state
                        // tells a real reply (0) from a disconnect (-104).
                        if (connection.isConnected()) {
                            return buildResult(0, "Success", response);
                        } else {
                            return buildResult(-104, "Device disconnected", null);
                        }

                    } finally {
                        connection.removeConnectionListener(this);
                        connection.removeFrameListener(this);
                        awaiting = false;
                    }

                } else {
                    // When no reply is expected, an empty packet with the same type and id stands
                    // as the response, so the resolver still runs.
                    response = Packet.create(null, params.getMessageType(), messageId, this.params.address, false, false);
                    return buildResult(0, "Success!", response);
                }

            } else {
                // Listeners are removed and -101 is returned when the write fails or the id is not
                // positive.
                connection.removeConnectionListener(this);
                connection.removeFrameListener(this);
                return buildResult(-101, "Message id is valid!", null);
            }
        }

        /**
         * When there is both a packet and a resolver, the parse result decides the outcome: the
         * given code is kept but the message comes from the resolver. A null parse result or an
         * exception gives -103 with the exception message. Otherwise the given code and message
         * are used as they are.
         */
        private TransportResult<T> buildResult(int code, String msg, Packet response) {

            if (response != null && resolver != null) {
                try {
                    T result = resolver.parse(response);
                    TransportResult<T> transportResult = new TransportResult<T>(code, resolver.getMessage(), response);
                    if (result != null) {
                        transportResult.setResult(result);
                    } else {
                        throw new IllegalArgumentException("Resolver failed!");
                    }
                    return transportResult;
                } catch (Exception e) {
                    return new TransportResult<T>(-103, e.getMessage(), response);
                }
            } else {
                return new TransportResult<T>(code, msg, response);
            }
        }

        /**
         * A frame is accepted only while awaiting and only if its type equals the expected
         * response type.
         */
        @Override
        public void onFrame(DeviceChannel connection, Packet packet) {
            if (awaiting && responseLatch != null) {
                if (packet != null) {
                    if (packet.messageType == params.getResponseType()) {
                        // A matching id stores the packet and releases the waiting thread.
                        if (packet.messageId == messageId) {
                            response = packet;
                            responseLatch.countDown();
                            StringBuilder builder = new StringBuilder();
                            builder.append("Receive device datagram: ").append('[').append(HexUtils.toHex(packet.payload)).append(']');
                            builder.append(" messageID: ").append(messageId);
                            Logger.logInfo(TAG, builder.toString());
                        } else if (packet.messageType == -32632) {
                            response = packet;
                            responseLatch.countDown();
                            StringBuilder builder = new StringBuilder();
                            builder.append("Receive device datagram: ").append('[').append(HexUtils.toHex(packet.payload)).append(']');
                            builder.append(" messageID: ").append(messageId);
                            Logger.logInfo(TAG, builder.toString());
                        } else {
                            Logger.logInfo("Receive datagram message ID illegal!");
                        }
                    }
                }
            }
        }

        @Override
        public void onConnected(DeviceChannel connection) {

        }

        @Override
        public void onConnectError(DeviceChannel connection, int status) {

        }

        /**
         * Wakes the waiter early; doTransport then sees the channel disconnected and returns -104.
         */
        @Override
        public void onDisconnected(DeviceChannel connection) {
            if (awaiting && responseLatch != null) {
                responseLatch.countDown();
            }
        }

        /**
         * Lets the callable run on any Executor; it blocks the calling thread just like
         * doTransport.
         */
        @Override
        public TransportResult<T> call() throws InterruptedException, TimeoutException {
            return doTransport();
        }
    }
}
