/*
 * Computes SHA-256 digests with MessageDigest, and checks messages whose final 32 bytes must equal
 * the digest of everything before them.
 */
package com.branoro.iot.sdk;

import android.annotation.SuppressLint;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * 【SHA256算法】
 */
public final class Sha256Utils {

    /**
     * 验证末尾32字节的SHA256校验值
     *
     * @param requestData 校验数据
     * @return 校验结果
     */
    @SuppressLint("NewApi")
    public static boolean verifySha256(byte[] requestData) throws SstException {
        // Input shorter than 32 bytes makes copyOfRange throw. Exactly 32 bytes compares the
        // trailer with the digest of an empty message.
        byte[] allMsgButSha = Arrays.copyOfRange(requestData, 0, requestData.length - 32);
        byte[] sha = Arrays.copyOfRange(requestData, requestData.length - 32, requestData.length);
        return ByteUtils.equalBytes(sha256(allMsgButSha), sha);
    }

    /**
     * 计算SHA256摘要
     *
     * @param src 待计算数据
     * @return 摘要
     */
    public static byte[] sha256(byte[] src) throws SstException {

        MessageDigest sha = null;
        try {
            // A new MessageDigest is created on every call, so concurrent callers share no digest
            // state.
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Logger.logError("encryptAES error", e.getMessage());
            throw new SstException(22);
        }

        sha.update(src);
        return sha.digest();
    }
}
