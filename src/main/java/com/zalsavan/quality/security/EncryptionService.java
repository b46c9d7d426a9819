package com.zalsavan.quality.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM encryption of strings with the key and lengths of an {@link EncryptionConfig}.
 * Each call uses a fresh IV, written before the ciphertext; the whole is Base64 text.
 */
public final class EncryptionService {

    private final EncryptionConfig config;

    public EncryptionService(EncryptionConfig config) {
        this.config = config;
    }

    /** Encrypts the UTF-8 bytes of {@code plaintext}; returns Base64 of IV + ciphertext. */
    public String encrypt(String plaintext) {
        try {
            byte[] iv = config.generateIv();
            Cipher cipher = Cipher.getInstance(EncryptionConfig.TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, config.getSecretKey(),
                    new GCMParameterSpec(config.getTagLengthBits(), iv));
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + ciphertext.length).put(iv).put(ciphertext).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /** Reverses {@link #encrypt}; fails for text not encrypted under this key. */
    public String decrypt(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        int ivLength = config.getIvLengthBytes();
        if (data.length < ivLength) {
            throw new IllegalArgumentException("Encrypted value too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(EncryptionConfig.TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, config.getSecretKey(),
                    new GCMParameterSpec(config.getTagLengthBits(), data, 0, ivLength));
            byte[] plaintext = cipher.doFinal(data, ivLength, data.length - ivLength);
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Decryption failed", e);
        }
    }
}
