/*
 * Builds and parses the fixed-layout packets of key agreement: an 8-byte header, an AES-encrypted
 * block and a 32-byte SHA-256 checksum. deriveWifiKey turns network credentials and the device MAC
 * into the hex key that buildEncryptedPacket encrypts under. decryptUdpPayload unwraps and checks
 * a UDP reply under a hex key.
 */
package com.branoro.iot.sdk;

import java.net.DatagramPacket;
import java.util.Arrays;

public final class KeyAgreementPackets {
	private AesUtils cipher = AesUtils.getInstance();

	protected static byte[] prependHeader(byte[] payload) {
		if (payload == null) {
			Logger.logError("token is null");
			return null;
		}
		byte[] header = makeHeader();
		byte[] packet = new byte[8 + payload.length];
		System.arraycopy(header, 0, packet, 0, 8);
		System.arraycopy(payload, 0, packet, 8, payload.length);
		return packet;
	}

	/**
	 * Layout is the header, then the key encrypted under hexKey, then SHA-256 of the plain key: 8
	 * + ciphertext + 32 bytes.
	 */
	protected static byte[] buildEncryptedPacket(byte[] key, String hexKey) throws SstException {
		byte[] header = makeHeader();
		byte[] checksum = Sha256Utils.sha256(key);
		byte[] encrypted = AesUtils.encryptAes(key, ByteUtils.fromHex(hexKey));

		byte[] packet = new byte[8 + encrypted.length + checksum.length];
		System.arraycopy(header, 0, packet, 0, 8);
		System.arraycopy(encrypted, 0, packet, 8, encrypted.length);
		System.arraycopy(checksum, 0, packet, 8 + encrypted.length, checksum.length);
		return packet;
	}

	protected static byte[] decryptUdpPayload(DatagramPacket dp, String key) throws SstException {
		byte[] raw = Arrays.copyOfRange(dp.getData(), 0, dp.getLength());
		// 88 bytes is the minimum: header, two 32-byte blocks and a 16-byte tail.
		if (raw.length < 8 + 32 + 32 + 16) {
			Logger.logError("kagreement", "udp hash校验失败");
			throw new SstException(115);
		}
		// For an 88-byte reply the ciphertext is bytes 8-39 and the checksum bytes 40-71; the last
		// 16 bytes are not read.
		byte[] encrypted = Arrays.copyOfRange(raw, 8, raw.length - 32 - 16);
		byte[] checksum = Arrays.copyOfRange(raw, 40, raw.length - 16);
		// verifySha256 receives the plaintext followed by the 32-byte checksum; when the plaintext
		// is shorter than 32 bytes the buffer's end stays zero.
		byte[] payload = new byte[64];
		byte[] plain = AesUtils.decryptAes(encrypted, ByteUtils.fromHex(key));
		if (plain == null || plain.length > payload.length - 32) {
			Logger.logError("kagreement", "udp hash校验失败");
			throw new SstException(115);
		}
		System.arraycopy(plain, 0, payload, 0, plain.length);
		System.arraycopy(checksum, 0, payload, plain.length, 32);

		if (!Sha256Utils.verifySha256(payload)) {
			Logger.logError("kagreement", "udp hash校验失败");
			throw new SstException(115);
		}
		return plain;
	}

	private static byte[] makeHeader() {
		byte[] magic = new byte[] { (byte) 0x83, (byte) 0x70 };
		byte[] counter = { 0x20, 0x00 };
		// Byte 5 is zeroed after the counter copy, so the header is always the magic, 0x00 0x40,
		// 0x20 and three zero bytes, whatever the payload size.
		byte[] header = new byte[8];
		byte[] length = { 0x00, 0x40 };
		System.arraycopy(magic, 0, header, 0, 2);
		System.arraycopy(length, 0, header, 2, 2);
		System.arraycopy(counter, 0, header, 4, 2);
		header[5] = 0;
		header[6] = 0;
		header[7] = 0;
		return header;
	}

	public static String deriveWifiKey(String ssid, String password, byte[] mac) throws SstException {
		Logger.logDebug("sstwzs", "getR3 ssid:" + ssid + " mac：" + HexUtils.toHex(mac));
		// Hashes ssid then password (platform default charset) with the raw MAC bytes appended,
		// giving a 64-character hex string.
		byte[] prefix = (ssid + password).getBytes();
		byte[] buffer = new byte[prefix.length + mac.length];
		System.arraycopy(prefix, 0, buffer, 0, prefix.length);
		System.arraycopy(mac, 0, buffer, prefix.length, mac.length);
		byte[] plainText = Sha256Utils.sha256(buffer);
		return ByteUtils.toHex(plainText);
	}
}
