package me.dortetix.rabbit.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

public class EncryptDecrypt {

    // The AES key that the line sources encrypt the line list with.
    private static final byte[] KEY = "dortetixRabbit16".getBytes(StandardCharsets.UTF_8);

    /**
     * Decrypts hex text that holds AES/ECB/PKCS5Padding ciphertext under KEY, as UTF-8 text.
     */
    public static String decryptStringFromHex(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        // Odd-length or non-hex text makes decodeHex throw; ciphertext that is not whole 16-byte
        // blocks, or has bad padding, makes doFinal throw.
        byte[] plain = cipher.doFinal(ByteString.decodeHex(hex).toByteArray());
        return new String(plain, StandardCharsets.UTF_8);
    }
}
