/*
 * Runs the sending side of a TFTP read in lock-step. send cuts the file into 512-byte blocks and
 * hands each one to sendBlock, which transmits it and waits for the matching acknowledgement
 * before the next block is read. Progress is reported between blocks. send owns the socket and
 * closes it on every exit, and try-with-resources closes the file stream.
 */
package com.branoro.iot.sdk;

import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Serves one file to the TFTP client that asked for it (RFC 1350: 512-byte DATA blocks, each
 * acknowledged, a shorter block ends the transfer) over the socket the caller opened, and closes
 * it at the end. The listener gets (1, percent sent) as blocks are acknowledged and (4, 0) when
 * the client stops answering.
 */
public final class TftpSender {
    private static final int TIMEOUT_MILLIS = 5000;
    /**
     * Each block gets up to five sends, and each wait for a reply times out after five seconds, so
     * a silent client costs about 25 seconds before (4, 0) is reported.
     */
    private static final int MAX_TRIES = 5;

    private final ProtocolPacket.Listener listener;
    private final InetAddress address;
    private final int port;
    private final String fileName;
    private final DatagramSocket socket;

    public TftpSender(ProtocolPacket.Listener listener, InetAddress address, int port, String fileName, DatagramSocket socket) {
        this.listener = listener;
        this.address = address;
        this.port = port;
        this.fileName = fileName;
        this.socket = socket;
    }

    public void send() throws IOException {
        try (InputStream in = new FileInputStream(fileName)) {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            // The size is read once at the start and only drives the percentage.
            final long total = new File(fileName).length();
            final byte[] block = new byte[TFTPDataPacket.MAX_DATA_LENGTH];
            long sent = 0;
            int progress = -1;
            int blockNumber = 1;
            int length;
            // A full last block means one more, empty block follows: a 1024-byte file goes as 512,
            // 512 and 0 bytes.
            do {
                length = 0;
                int n;
                // read may return fewer bytes than asked, so the block is filled until it is full
                // or the file ends; only the last block can be short.
                while (length < block.length && (n = in.read(block, length, block.length - length)) > 0) {
                    length += n;
                }
                if (!sendBlock(new TFTPDataPacket(address, port, blockNumber, block, 0, length).newDatagram(), blockNumber)) {
                    notify(4, 0);
                    return;
                }
                sent += length;
                // A 1000-byte file gives 512 * 100 / 1000 = 51, then 100 after the 488-byte block.
                // An empty file sends one empty block and reports 100. A percent equal to the
                // previous one is not reported again.
                final int percent = total == 0 ? 100 : (int) (sent * 100 / total);
                if (percent != progress) {
                    progress = percent;
                    notify(1, percent);
                }
                // Block numbers wrap from 65535 to 0.
                blockNumber = (blockNumber + 1) & 0xFFFF;
            } while (length == block.length);
        } finally {
            socket.close();
        }
    }

    private boolean sendBlock(DatagramPacket data, int blockNumber) throws IOException {
        for (int tries = 0; tries < MAX_TRIES; tries++) {
            socket.send(data);
            try {
                // Replies that are neither an ERROR nor the matching ACK, such as a stale ACK for
                // an earlier block, are ignored. Each receive waits up to five seconds afresh.
                while (true) {
                    final DatagramPacket reply = new DatagramPacket(new byte[TFTPPacket.SEGMENT_SIZE + 4], TFTPPacket.SEGMENT_SIZE + 4);
                    socket.receive(reply);
                    final TFTPPacket packet = TFTPPacket.newTFTPPacket(reply);
                    // An ERROR from the client ends the transfer at once, with no further tries.
                    if (packet instanceof TFTPErrorPacket) {
                        Logger.logError(ProtocolPacket.TAG, "TFTP client error: " + ((TFTPErrorPacket) packet).getMessage());
                        return false;
                    }
                    if (packet instanceof TFTPAckPacket && ((TFTPAckPacket) packet).getBlockNumber() == blockNumber) {
                        return true;
                    }
                }
            } catch (SocketTimeoutException e) {
                Logger.logInfo(ProtocolPacket.TAG, "TFTP block " + blockNumber + " not acknowledged, resend");
            } catch (TFTPPacketException e) {
                Logger.logError(ProtocolPacket.TAG, "Bad TFTP packet: " + e.getMessage());
            }
        }
        return false;
    }

    private void notify(int status, int count) {
        if (listener != null) {
            listener.onResult(status, count);
        }
    }
}
