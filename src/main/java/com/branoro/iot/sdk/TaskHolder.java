package com.branoro.iot.sdk;

/**
 * Holder of MultiSender's send tasks; the sender keeps its current one in sendTask.
 */
final class TaskHolder {
}
