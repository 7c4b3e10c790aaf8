package com.solmeno.id3.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/ECB with the 16-byte keys used on the LAN.
 * <ul>
 * <li>Hub UDP packets ({@link #encryptAES}/{@link #decryptAES}): no cipher padding; the plain text
 * is padded with zero bytes to the next 16-byte block (always at least one zero), so a receiver
 * that decrypts its whole receive buffer cuts the text at the first zero byte.</li>
 * <li>LAN control access tokens ({@link #encryptAES2HexString}/{@link #decryptHexStringAES}):
 * PKCS5 padding, hex text, so a token made with another key fails to parse.</li>
 * </ul>
 */
public class AESUtils {

    /**
     * The LAN key of a user: the first 16 bytes of the user code, zero-filled when shorter.
     */
    public static byte[] getKey(String userCode) {
        byte[] code = (userCode == null ? "" : userCode).getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(code, 16);
    }

    public static byte[] encryptAES(byte[] data, byte[] key) {
        try {
            byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
            return cipher(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key).doFinal(padded);
        } catch (Exception e) {
            throw new IllegalStateException("AES encrypt failed", e);
        }
    }

    /**
     * Decrypts whole blocks of data (a trailing partial block is ignored) and returns the text up
     * to the first zero byte.
     */
    public static byte[] decryptAES(byte[] data, byte[] key) {
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", key)
                    .doFinal(data, 0, data.length / 16 * 16);
            int end = 0;
            while (end < plain.length && plain[end] != 0) {
                end++;
            }
            return Arrays.copyOf(plain, end);
        } catch (Exception e) {
            throw new IllegalStateException("AES decrypt failed", e);
        }
    }

    public static String encryptAES2HexString(byte[] data, byte[] key) throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", key).doFinal(data);
        StringBuilder sb = new StringBuilder(encrypted.length * 2);
        for (byte b : encrypted) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] decryptHexStringAES(String hex, byte[] key) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return cipher(Cipher.DECRYPT_MODE, "AES/ECB/PKCS5Padding", key).doFinal(data);
    }

    private static Cipher cipher(int mode, String transformation, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
