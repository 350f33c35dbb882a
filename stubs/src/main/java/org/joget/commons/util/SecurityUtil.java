// Stands in for the Joget platform: reversible encryption of stored secrets (AES/GCM).
package org.joget.commons.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.joget.host.HostSettings;

/**
 * encrypt gives "%%%%" + Base64(iv + ciphertext) + "%%%%", with an AES key that is the SHA-256
 * of the dobbs.cipher.key setting. decrypt returns its input unchanged when it was not made by
 * encrypt (no markers, or it does not decrypt).
 */
public final class SecurityUtil {

    private static final String MARK = "%%%%";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecurityUtil() {
    }

    public static String encrypt(String content) {
        if (content == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            byte[] out = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return MARK + Base64.getEncoder().encodeToString(out) + MARK;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public static String decrypt(String content) {
        if (content == null || content.length() < 2 * MARK.length()
                || !content.startsWith(MARK) || !content.endsWith(MARK)) {
            return content;
        }
        try {
            byte[] in = Base64.getDecoder().decode(content.substring(MARK.length(), content.length() - MARK.length()));
            if (in.length <= IV_LENGTH) {
                return content;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return content;
        }
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        String secret = HostSettings.get("dobbs.cipher.key");
        if (secret == null) {
            throw new GeneralSecurityException("dobbs.cipher.key is not set");
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
