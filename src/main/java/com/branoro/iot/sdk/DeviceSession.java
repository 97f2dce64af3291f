/*
 * Holds one device's connection state: address, key material, mode flags and an outgoing count. It
 * also filters incoming packet counters against a ring of the last ten received values. The
 * setters are synchronized. The constructor fills the ring before acceptRecvCount can read it.
 */
package com.branoro.iot.sdk;

public final class DeviceSession {
    public String mac = null;
    public String ip = null;
    public boolean authenticated = false;
    public String token = null;
    public String key = null;
    public String udpId = null;

    public String k1 = null;

    public boolean passthrough = false;
    public int sendCount;

    private final int windowSize = 10;

    private Integer[] recvWindow = new Integer[windowSize];

    private int windowIndex = 0;

    // 0: device in AP mode
    public int status = 1;

    public String sn = null;

    public DeviceSession() {
        resetRecvWindow();
    }

    public synchronized void setSendCount(int sendCount) {
        // Stored modulo 65530, so a count of 65535 becomes 5.
        this.sendCount = sendCount % 65530;
    }

    public synchronized void setPassthrough(boolean passthrough) {
        this.passthrough = passthrough;
    }

    public synchronized void setMac(String mac) {
        this.mac = mac;
    }

    public synchronized void setIp(String ip) {
        this.ip = ip;
    }

    public synchronized void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public synchronized void setToken(String token) {
        this.token = token;
    }

    public synchronized void setUdpId(String udpId) {
        this.udpId = udpId;
    }

    public synchronized void setK1(String k1) {
        this.k1 = k1;
    }

    public synchronized void setKey(String key) {
        this.key = key;
    }

    public synchronized void resetRecvWindow() {
        for (int i = 0; i < recvWindow.length; ++i) {
            // 0xFFFF marks an empty slot; while every slot holds it, the maximum stays 0xFFFF and
            // acceptRecvCount accepts any count.
            recvWindow[i] = 0xFFFF;
        }
        windowIndex = 0;
    }

    /**
     * Rejects a count already in the ring. Otherwise it accepts the count if it is above the
     * ring's maximum, or more than 65500 below it (a wrap). Example: ring {5, empty...}: 6 is
     * accepted, but 3 is rejected since 5-3=2. With maximum 65520, 3 is accepted since 65517 >
     * 65500. The count is written over the oldest slot either way.
     */
    public boolean acceptRecvCount(int recvCount) {
        boolean accepted = false;

        int recvMax = 0xFFFF;

        int i;
        for (i = 0; i < recvWindow.length; ++i) {
            int one = recvWindow[i];

            if (recvCount == one) {
                accepted = false;
                break;
            }
            // determine maximum vaule

            if (one > recvMax) {
                // A higher value becomes the maximum unless it is 65500 or more above, which puts
                // it before a wrap.
                int distance = one - recvMax;
                if (distance < 65500) {
                    recvMax = one;
                }
            } else if (one < recvMax) {
                int distance = recvMax - one;
                if (distance > 65500 || recvMax == 0xffff) {
                    recvMax = one;
                }
            }

        }

        if (i >= recvWindow.length) {
            if (recvCount > recvMax || ((recvMax - recvCount) > 65500 || recvMax == 0xffff)) {
                accepted = true;
            }
        }

        recvWindow[windowIndex] = recvCount;
        windowIndex = (++windowIndex) % recvWindow.length;

        return accepted;
    }
}
