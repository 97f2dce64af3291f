// Stand-in for one LAN appliance, a device that is not rebuilt here: it lets the SDK's LAN jobs run on loopback.
package appliance;

import com.branoro.iot.sdk.AesUtils;
import com.branoro.iot.sdk.ByteUtils;
import com.branoro.iot.sdk.CryptoUtils;
import com.branoro.iot.sdk.HexUtils;
import com.branoro.iot.sdk.MessageFrame;
import com.branoro.iot.sdk.MultiSender;
import com.branoro.iot.sdk.Packet;
import com.branoro.iot.sdk.PacketProcessor;
import com.branoro.iot.sdk.SdkConfig;
import com.branoro.iot.sdk.Sha256Utils;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for one LAN appliance (an air conditioner, type 0xAC), so the SDK's LAN jobs can run
 * on one machine. It speaks the SDK's LAN protocol in its plain (passthrough) mode, building and
 * reading packets with the SDK's own Packet, MessageFrame and HexUtils:
 * <ul>
 * <li>answers the discovery request (UDP 6445, received on SdkConfig.broadcastAddress, which must
 * be a loopback address) from its own 127.0.0.N with its id, SN, SSID, type, IP and TCP port;
 * in plain mode the SDK starts no key agreement;</li>
 * <li>on its TCP port answers heartbeat (0x7B), appliance bytes (0x20: the a0 info query, and the
 * query/set frames of codec.lua, which change its state), write-id (0x43), version (0x87),
 * firmware update (0x88: fetches the file over TFTP from the SDK's port 6999) and reboot (0x82);
 * each reply is type|0x8000 with the request's message id;</li>
 * <li>{@link #push()} sends its state as a status report (0x40) on every open connection;</li>
 * <li>{@link #unprovisioned} makes it a new appliance, which keeps the router SSID and password it
 * is given (AP mode: the Wi-Fi write 0x68; router mode: MultiSender's datagrams on UDP 15001) and
 * answers in the router LAN only once it holds them.</li>
 * <li>{@link #answer(byte[])} answers an appliance-bytes packet (0x20) that the cloud hands on,
 * as on its TCP port, so an appliance that is not started (not on the LAN) still answers through
 * the cloud.</li>
 * </ul>
 * Started after {@link #secure()} it speaks the secure mode instead: the discovery reply goes out as a
 * plaintext 83 70 frame (type 0xF) followed by its 16-byte UDP id; each TCP connection opens with the
 * token key agreement (the SDK sends the token, it answers with random D encrypted under the key, and
 * both use key XOR D), and then every packet travels in an 83 70 frame (AES-CBC, SHA-256 signed,
 * counted), built and read with the SDK's PacketProcessor, AesUtils and Sha256Utils.
 */
public final class Appliance {
    public static final byte TYPE = (byte) 0xAC;
    /** Name of the firmware file the appliance asks the SDK's TFTP side for. */
    public static final String FIRMWARE_NAME = "firmware.bin";

    public final String ip;
    public final String sn;
    public final String ssid;
    public final short subType = 1;
    public final byte[] mac;
    public volatile String id;
    /** The router's SSID and password it was given while unprovisioned; null until then. */
    public volatile String routerSsid, routerPassword;
    /** Secure mode only: its UDP id, and the token and key the cloud hands out for that id (hex). */
    public String udpId;
    public String token;
    public String key;

    private int power = 0;
    private int mode = 2;
    private int temperature = 24;
    private int firmwareVersion = 10;
    private byte[] firmware;
    private int reboots;
    private volatile int scanAnswers;

    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private DatagramSocket discovery;
    private DatagramSocket replySocket;
    private ServerSocket server;
    private volatile boolean running;
    private volatile boolean unprovisioned, accessPoint;
    private DatagramSocket credentials;
    private final Map<Socket, SecureLink> links = new ConcurrentHashMap<>();

    /**
     * @param ip  its own loopback address, 127.0.0.N (N &gt; 1), one per appliance
     * @param id  the decimal device id, as the cloud knows it
     * @param sn  the 32-character SN
     */
    public Appliance(String ip, String id, String sn, String ssid) {
        if (!ip.startsWith("127.") || sn.length() != 32) {
            throw new IllegalArgumentException("loopback ip and 32-char SN needed");
        }
        this.ip = ip;
        this.id = id;
        this.sn = sn;
        this.ssid = ssid;
        this.mac = new byte[]{0x02, 0x00, (byte) sn.hashCode(), (byte) (sn.hashCode() >> 8), 0x00, (byte) Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1))};
    }

    /** The codec script of this appliance's type, as the cloud serves it for the lua download. */
    public static String luaScript() {
        try {
            return new String(Files.readAllBytes(Paths.get(System.getProperty("user.dir"), "stubs", "appliance", "codec.lua")),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The script as the SDK's LuaEngine reads a downloaded file: AES with the Lua key, as hex text. */
    public static String encryptedLuaScript(String luaKey) {
        return CryptoUtils.encryptAes(luaScript(), luaKey);
    }

    /** Makes it start in secure mode, with a new random UDP id, token and key; the cloud must hold them too. */
    public Appliance secure() {
        udpId = ByteUtils.toHex(randomBytes(16));
        token = ByteUtils.toHex(randomBytes(64));
        key = ByteUtils.toHex(randomBytes(32));
        return this;
    }

    public Appliance start() throws IOException {
        String listen = SdkConfig.getInstance().broadcastAddress;
        if (!InetAddress.getByName(listen).isLoopbackAddress()) {
            throw new IllegalStateException("SdkConfig.broadcastAddress must be a loopback address: " + listen);
        }
        InetAddress own = InetAddress.getByName(ip);
        server = new ServerSocket(0, 5, own);
        replySocket = new DatagramSocket(new InetSocketAddress(own, 0));
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(InetAddress.getByName(listen), 6445));
        running = true;
        thread("discovery", this::discoveryLoop);
        thread("accept", this::acceptLoop);
        if (unprovisioned && !accessPoint) {
            credentials = new DatagramSocket(null);
            credentials.setReuseAddress(true);
            credentials.bind(new InetSocketAddress(InetAddress.getByName(listen), 15001));
            thread("credentials", this::credentialsLoop);
        }
        return this;
    }

    public void stop() {
        running = false;
        close(discovery);
        close(replySocket);
        close(server);
        close(credentials);
        for (Socket s : clients) {
            close(s);
        }
        clients.clear();
    }

    public synchronized int power() {
        return power;
    }

    public synchronized String mode() {
        return new String[]{"auto", "cool", "dry", "heat", "fan"}[mode - 1];
    }

    public synchronized int temperature() {
        return temperature;
    }

    public synchronized byte[] firmware() {
        return firmware;
    }

    public synchronized int reboots() {
        return reboots;
    }

    /** How many discovery requests it has answered. */
    public int scanAnswers() {
        return scanAnswers;
    }

    public int port() {
        return server.getLocalPort();
    }

    public boolean connected() {
        return !clients.isEmpty();
    }

    /** Reports the current state on every connection, as a 0x40 status report with a cmd-04 frame. */
    public void push() throws IOException {
        byte[] report = packet(0x0040, Packet.nextSequence(), stateFrame(0x04));
        for (Socket s : clients) {
            write(s, report);
        }
    }

    /**
     * Makes it a new appliance in its configuration mode, before {@link #start()}: with accessPoint
     * it hosts its own access point, where it answers, and takes the router's SSID and password
     * from the Wi-Fi write; without, it listens for them as MultiSender sends them.
     */
    public Appliance unprovisioned(boolean accessPoint) {
        this.unprovisioned = true;
        this.accessPoint = accessPoint;
        return this;
    }

    /**
     * Router mode: MultiSender tells the SSID and password by the lengths of its datagrams, in
     * blocks of 9: 6, 14, the block's index twice, 4 bytes (each + 256), the SDK's own CRC-8 of
     * index and bytes. Index 4 holds the SSID and password lengths, 8 + 16i the password's bytes
     * from 4i, 20 + 16i the SSID's.
     */
    private void credentialsLoop() {
        int[] last = new int[9];
        Map<Integer, byte[]> blocks = new HashMap<>();
        while (running && routerSsid == null) {
            try {
                DatagramPacket datagram = new DatagramPacket(new byte[512], 512);
                credentials.receive(datagram);
                System.arraycopy(last, 1, last, 0, 8);
                last[8] = datagram.getLength();
                byte[] block = {(byte) last[2], (byte) last[4], (byte) last[5], (byte) last[6], (byte) last[7]};
                if (last[0] == 6 && last[1] == 14 && last[2] == last[3] && last[8] == MultiSender.calculateCrc8(block)) {
                    blocks.put(last[2], Arrays.copyOfRange(block, 1, 5));
                    byte[] lengths = blocks.get(4);
                    String ssid = lengths == null ? null : text(blocks, 20, lengths[0] & 0xFF);
                    String password = lengths == null ? null : text(blocks, 8, lengths[1] & 0xFF);
                    if (ssid != null && password != null) {
                        routerPassword = password;
                        routerSsid = ssid;
                    }
                }
            } catch (IOException e) {
                // closed by stop
            }
        }
    }

    /** The text of length bytes in the blocks first, first + 16, ...; null while one is missing. */
    private static String text(Map<Integer, byte[]> blocks, int first, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i * 4 < length; i++) {
            byte[] block = blocks.get(first + 16 * i);
            if (block == null) {
                return null;
            }
            out.write(block, 0, Math.min(4, length - 4 * i));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The reply packet to an appliance-bytes packet (0x20) the cloud hands on; null for any other. */
    public byte[] answer(byte[] packet) {
        Packet request = Packet.parse(packet);
        return request == null || request.messageType != 0x0020 ? null
                : packet(0x8020, request.messageId, applianceBytes(request.payload == null ? new byte[0] : request.payload));
    }

    private void discoveryLoop() {
        while (running) {
            try {
                DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
                discovery.receive(request);
                Packet p = Packet.parse(Arrays.copyOf(request.getData(), request.getLength()));
                if (p != null && p.messageType == 0x0092 && (!unprovisioned || accessPoint || routerSsid != null)) {
                    byte[] reply = packet(0x8092, 0, scanReply());
                    if (udpId != null) {
                        reply = discoveryFrame(reply);
                    }
                    replySocket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    scanAnswers++;
                }
            } catch (IOException e) {
                // closed by stop, or a stray datagram
            }
        }
    }

    private byte[] scanReply() throws IOException {
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.US_ASCII);
        int l = ssidBytes.length;
        byte[] b = new byte[98 + l];
        byte[] address = InetAddress.getByName(ip).getAddress();
        for (int i = 0; i < 4; i++) {
            b[i] = address[3 - i];
        }
        System.arraycopy(HexUtils.intToBytes(port()), 0, b, 4, 4);
        System.arraycopy(sn.getBytes(StandardCharsets.US_ASCII), 0, b, 8, 32);
        b[40] = (byte) l;
        System.arraycopy(ssidBytes, 0, b, 41, l);
        b[55 + l] = TYPE;
        System.arraycopy(HexUtils.shortToBytes(subType), 0, b, 57 + l, 2);
        System.arraycopy(mac, 0, b, 63 + l, 6);
        b[69 + l] = 1;
        return b;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                clients.add(s);
                thread("client", () -> serve(s));
            } catch (IOException e) {
                // closed by stop
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[6];
            if (udpId != null) {
                serveSecure(s, in);
                return;
            }
            while (running) {
                in.readFully(head, 0, 2);
                if (head[0] != 0x5A || head[1] != 0x5A) {
                    continue;
                }
                in.readFully(head, 2, 4);
                int length = HexUtils.bytesToShort(new byte[]{head[4], head[5]}) & 0xFFFF;
                byte[] bytes = Arrays.copyOf(head, length);
                in.readFully(bytes, 6, length - 6);
                Packet request = Packet.parse(bytes);
                if (request != null) {
                    handle(s, request);
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            clients.remove(s);
            close(s);
        }
    }

    private void handle(Socket s, Packet request) throws IOException {
        int type = request.messageType & 0xFFFF;
        byte[] body = request.payload == null ? new byte[0] : request.payload;
        byte[] reply;
        switch (type) {
            case 0x007B:
                reply = new byte[1];
                break;
            case 0x0020:
                reply = applianceBytes(body);
                break;
            case 0x0043:
                if ("0".equals(id) || id.isEmpty()) {
                    id = HexUtils.hexIdToDecimal(HexUtils.toHex(Arrays.copyOfRange(body, 32, 38)));
                }
                reply = HexUtils.toBytes(HexUtils.parseId(id));
                break;
            case 0x0068: {
                // Wi-Fi configuration written in AP mode: SSID and password, each a length byte and
                // UTF-8, then the BSSID and the random code; the stand-in stays on loopback.
                int ssidLength = body[0] & 0xFF;
                routerPassword = new String(body, 2 + ssidLength, body[1 + ssidLength] & 0xFF, StandardCharsets.UTF_8);
                routerSsid = new String(body, 1, ssidLength, StandardCharsets.UTF_8);
                reply = new byte[1];
                break;
            }
            case 0x0087:
                reply = version();
                break;
            case 0x0088:
                reply = new byte[]{fetchFirmware(s.getInetAddress()) ? (byte) 0 : (byte) 100};
                break;
            case 0x0082:
                reply = new byte[1];
                synchronized (this) {
                    reboots++;
                }
                thread("reboot", () -> {
                    sleep(300);
                    close(s);
                });
                break;
            default:
                return;
        }
        write(s, packet(type | 0x8000, request.messageId, reply));
    }

    private synchronized byte[] applianceBytes(byte[] data) {
        MessageFrame frame = MessageFrame.parse(data);
        int cmd = frame == null ? 0x03 : data[9] & 0xFF;
        if (cmd == 0xA0) {
            byte[] info = new byte[20];
            info[1] = TYPE;
            System.arraycopy(HexUtils.shortToBytes(subType), 0, info, 2, 2);
            return MessageFrame.build(info, (byte) 0xA0, TYPE, data[6]).frame;
        }
        if (cmd == 0x02 && frame.body.length >= 3) {
            power = frame.body[0] == 1 ? 1 : 0;
            mode = Math.max(1, Math.min(5, frame.body[1]));
            temperature = Math.max(16, Math.min(30, frame.body[2]));
        }
        return stateFrame(cmd);
    }

    private synchronized byte[] stateFrame(int cmd) {
        return MessageFrame.build(new byte[]{(byte) power, (byte) mode, (byte) temperature}, (byte) cmd, TYPE, (byte) 0).frame;
    }

    /** 20 bytes, BCD: function code, hardware (2), firmware version, year, week. */
    private synchronized byte[] version() {
        byte[] v = new byte[20];
        v[0] = 0x01;
        v[1] = 0x01;
        v[2] = 0x05;
        v[3] = (byte) ((firmwareVersion / 10) << 4 | firmwareVersion % 10);
        v[4] = 0x26;
        v[5] = 0x12;
        return v;
    }

    private boolean fetchFirmware(InetAddress sdk) {
        TFTPClient tftp = new TFTPClient();
        tftp.setDefaultTimeout(Duration.ofMillis(500));
        tftp.setMaxTimeouts(10);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            tftp.open(0, InetAddress.getByName(ip));
            tftp.receiveFile(FIRMWARE_NAME, TFTP.BINARY_MODE, out, sdk, 6999);
        } catch (IOException e) {
            return false;
        } finally {
            tftp.close();
        }
        synchronized (this) {
            firmware = out.toByteArray();
            firmwareVersion++;
        }
        return firmware.length > 0;
    }

    private byte[] packet(int type, int messageId, byte[] payload) {
        return Packet.create(payload, (short) type, messageId, id, false, false).toBytes();
    }

    private void write(Socket s, byte[] bytes) throws IOException {
        synchronized (s) {
            SecureLink link = links.get(s);
            if (link != null) {
                bytes = seal(link, bytes);
            }
            OutputStream out = s.getOutputStream();
            out.write(bytes);
            out.flush();
        }
    }

    /** The discovery reply in secure mode: the packet as plaintext (type 0xF) in an 83 70 frame, then the UDP id. */
    private byte[] discoveryFrame(byte[] packet) {
        byte[] header = {(byte) 0x83, 0x70, 0, 0, 0x20, 0x0F, 0, 0};
        System.arraycopy(PacketProcessor.uint16ToBytes(packet.length + 16), 0, header, 2, 2);
        return concat(header, packet, ByteUtils.fromHex(udpId));
    }

    /**
     * One secure connection: the token key agreement (a wrong token closes it), then 83 70 frames,
     * each holding one packet.
     */
    private void serveSecure(Socket s, DataInputStream in) throws IOException {
        byte[] request = readFrame(in);
        if (!Arrays.equals(Arrays.copyOfRange(request, 8, request.length), ByteUtils.fromHex(token))) {
            return;
        }
        byte[] k1 = ByteUtils.fromHex(key);
        byte[] random = randomBytes(32);
        byte[] header = {(byte) 0x83, 0x70, 0x00, 0x40, 0x20, 0x01, 0, 0};
        write(s, concat(header, AesUtils.encryptAes(random, k1), Sha256Utils.sha256(random)));
        SecureLink link = new SecureLink(ByteUtils.xorBytes(k1, random));
        links.put(s, link);
        try {
            while (running) {
                byte[] data = open(link, readFrame(in));
                Packet packet = data == null ? null : Packet.parse(data);
                if (packet != null) {
                    handle(s, packet);
                }
            }
        } finally {
            links.remove(s);
        }
    }

    /** One 83 70 frame: the 8 bytes up to the body, then as many as its length field says. */
    private static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] frame = new byte[8];
        in.readFully(frame);
        frame = Arrays.copyOf(frame, 8 + ((frame[2] & 0xFF) << 8 | frame[3] & 0xFF));
        in.readFully(frame, 8, frame.length - 8);
        return frame;
    }

    /** The data of an app frame (type 6), or null if its signature or count is wrong. */
    private static byte[] open(SecureLink link, byte[] frame) throws IOException {
        byte[] plain = AesUtils.decryptAes(Arrays.copyOfRange(frame, 6, frame.length - 32), link.key);
        int count = (plain[0] & 0xFF) << 8 | plain[1] & 0xFF;
        if (!Sha256Utils.verifySha256(concat(Arrays.copyOf(frame, 6), plain, Arrays.copyOfRange(frame, frame.length - 32, frame.length)))
                || count <= link.receiveCount) {
            return null;
        }
        link.receiveCount = count;
        return Arrays.copyOfRange(plain, 2, plain.length - ((frame[5] >> 4) & 0x0F));
    }

    /** Data as a device frame (type 3): header, AES(count, data, padding) and SHA-256 of header and plaintext. */
    private static byte[] seal(SecureLink link, byte[] data) throws IOException {
        byte[] header = new PacketProcessor().buildHeader(data);
        header[5] = (byte) (header[5] & 0xF0 | 3);
        byte[] plain = AesUtils.padToBlock(concat(PacketProcessor.uint16ToBytes(link.sendCount++), data));
        return concat(header, AesUtils.encryptAes(plain, link.key), Sha256Utils.sha256(concat(header, plain)));
    }

    /** The key agreed on one secure connection and the frame counts on it. */
    private static final class SecureLink {
        final byte[] key;
        int sendCount;
        int receiveCount = -1;

        SecureLink(byte[] key) {
            this.key = key;
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, "appliance-" + name);
        t.setDaemon(true);
        t.start();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void close(AutoCloseable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            // already closed
        }
    }
}
