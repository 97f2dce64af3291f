/*
 * Runs the receiving side of a TFTP write. receive reads datagrams in a loop, writes each in-order
 * DATA block to the stream, and acknowledges every DATA block it gets, repeats included. The
 * constructor only stores the client's address and port, the stream and the socket; from then on
 * receive owns the last two.
 */
package com.branoro.iot.sdk;

import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Takes one file from the TFTP client that asked to write it (RFC 1350, after the caller has
 * acknowledged block 0) over the socket the caller opened: each DATA block in order goes to the
 * stream and is acknowledged; a block under 512 bytes ends the transfer. The stream and the
 * socket are closed at the end; a silent client ends it with a SocketTimeoutException.
 */
public final class TftpReceiver {
    private final InetAddress address;
    private final int port;
    private final DataOutputStream stream;
    private final DatagramSocket socket;

    public TftpReceiver(InetAddress address, int port, DataOutputStream stream, DatagramSocket socket) {
        this.address = address;
        this.port = port;
        this.stream = stream;
        this.socket = socket;
    }

    public void receive() throws IOException {
        try {
            socket.setSoTimeout(5000);
            int expected = 1;
            int length = TFTPDataPacket.MAX_DATA_LENGTH;
            // length starts at 512 so the loop runs at least once, then holds the size of the last
            // block written. A 1024-byte file arrives as blocks of 512, 512 and 0 bytes and ends
            // after the third.
            while (length == TFTPDataPacket.MAX_DATA_LENGTH) {
                final DatagramPacket datagram = new DatagramPacket(new byte[TFTPPacket.SEGMENT_SIZE + 4], TFTPPacket.SEGMENT_SIZE + 4);
                socket.receive(datagram);
                final TFTPPacket packet;
                try {
                    packet = TFTPPacket.newTFTPPacket(datagram);
                } catch (TFTPPacketException e) {
                    // An unparseable datagram is dropped without an acknowledgement, and the wait
                    // continues.
                    continue;
                }
                if (!(packet instanceof TFTPDataPacket)) {
                    // Any other packet type, such as an ERROR, ends the transfer quietly; the
                    // finally block still closes both resources.
                    return;
                }
                final TFTPDataPacket data = (TFTPDataPacket) packet;
                // A repeated block, sent again because an acknowledgement was lost, is not written
                // a second time but is acknowledged again below.
                if (data.getBlockNumber() == expected) {
                    stream.write(data.getData(), data.getDataOffset(), data.getDataLength());
                    length = data.getDataLength();
                    // Block numbers wrap at 16 bits: after 65535 the next expected block is 0.
                    expected = (expected + 1) & 0xFFFF;
                }
                socket.send(new TFTPAckPacket(address, port, data.getBlockNumber()).newDatagram());
            }
        } finally {
            stream.close();
            socket.close();
        }
    }
}
