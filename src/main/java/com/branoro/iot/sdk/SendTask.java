/*
 * Both fields are volatile, so writes made on one thread are seen by others.
 */
package com.branoro.iot.sdk;

import java.util.concurrent.Future;

/**
 * A submitted send: its future, and whether it has ended.
 */
final class SendTask {
    volatile Future<?> future;
    volatile boolean finished;
}
