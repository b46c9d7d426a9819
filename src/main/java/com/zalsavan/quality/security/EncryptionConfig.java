package com.zalsavan.quality.security;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * EncryptionConfig provides immutable encryption settings for AES-GCM 256-bit encryption.
 *
 * <p>This class follows the Builder pattern for construction and provides secure
 * key generation using {@link KeyGenerator} and {@link SecureRandom}.
 *
 * <p>Thread-safety: This class is fully thread-safe. All fields are final.
 *
 * <p>Usage examples:
 * <pre>
 * // Generate a new key
 * EncryptionConfig config = EncryptionConfig.generateKey();
 *
 * // Create from existing key bytes (256-bit = 32 bytes)
 * byte[] keyBytes = loadKeyFromSecureStorage();
 * EncryptionConfig config = EncryptionConfig.fromKeyBytes(keyBytes);
 *
 * // Create with custom configuration
 * EncryptionConfig config = EncryptionConfig.builder()
 *     .key(secretKey)
 *     .ivLengthBytes(12)
 *     .tagLengthBits(128)
 *     .build();
 * </pre>
 */
public final class EncryptionConfig {

    /**
     * Encryption algorithm - AES.
     */
    public static final String ALGORITHM = "AES";

    /**
     * Transformation string for AES-GCM with no padding.
     */
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * Key size in bits (256-bit AES).
     */
    public static final int KEY_SIZE_BITS = 256;

    /**
     * Default IV length in bytes (96 bits recommended for GCM).
     */
    public static final int DEFAULT_IV_LENGTH_BYTES = 12;

    /**
     * Default tag length in bits (128-bit authentication tag).
     */
    public static final int DEFAULT_TAG_LENGTH_BITS = 128;

    private final SecretKey secretKey;
    private final int ivLengthBytes;
    private final int tagLengthBits;
    /**
     * One SecureRandom per instance, created in the constructor, supplies every IV from
     * generateIv.
     */
    private final SecureRandom secureRandom;

    /**
     * Lengths are not checked here. Only the Builder setters validate them, and the factory
     * methods pass the defaults.
     */
    private EncryptionConfig(SecretKey secretKey, int ivLengthBytes, int tagLengthBits) {
        this.secretKey = Objects.requireNonNull(secretKey, "secretKey must not be null");
        this.ivLengthBytes = ivLengthBytes;
        this.tagLengthBits = tagLengthBits;
        this.secureRandom = new SecureRandom();
    }

    /**
     * Generates a new random AES-256 key.
     *
     * @return a new EncryptionConfig with a randomly generated key
     * @throws IllegalStateException if AES algorithm is not available
     */
    public static EncryptionConfig generateKey() {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
            keyGen.init(KEY_SIZE_BITS, new SecureRandom());
            SecretKey key = keyGen.generateKey();
            return new EncryptionConfig(key, DEFAULT_IV_LENGTH_BYTES, DEFAULT_TAG_LENGTH_BITS);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Failed to generate encryption key: AES algorithm not available", e);
        }
    }

    /**
     * Creates an EncryptionConfig from a Base64-encoded key string.
     *
     * @param base64Key Base64-encoded AES key (must be 32 bytes when decoded)
     * @return a new EncryptionConfig with the provided key
     * @throws IllegalArgumentException if the key is invalid or wrong length
     */
    public static EncryptionConfig fromBase64Key(String base64Key) {
        Objects.requireNonNull(base64Key, "base64Key must not be null");
        try {
            // Malformed Base64 and a wrong decoded length both reach the catch below, so either
            // message gets the "Invalid Base64-encoded key:" prefix. A 32-byte key is 44 Base64
            // characters, ending in one '=' pad.
            byte[] keyBytes = Base64.getDecoder().decode(base64Key);
            // Only 32-byte (AES-256) keys are accepted here, while Builder.key also takes 16 or 24
            // bytes.
            if (keyBytes.length != 32) {
                throw new IllegalArgumentException(
                        "Invalid key length: expected 32 bytes, got " + keyBytes.length);
            }
            SecretKey key = new SecretKeySpec(keyBytes, ALGORITHM);
            return new EncryptionConfig(key, DEFAULT_IV_LENGTH_BYTES, DEFAULT_TAG_LENGTH_BITS);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid Base64-encoded key: " + e.getMessage(), e);
        }
    }

    /**
     * Creates an EncryptionConfig from raw key bytes.
     *
     * @param keyBytes the raw AES key bytes (must be 32 bytes)
     * @return a new EncryptionConfig with the provided key
     * @throws IllegalArgumentException if the key is wrong length
     */
    public static EncryptionConfig fromKeyBytes(byte[] keyBytes) {
        Objects.requireNonNull(keyBytes, "keyBytes must not be null");
        if (keyBytes.length != 32) {
            throw new IllegalArgumentException(
                    "Invalid key length: expected 32 bytes, got " + keyBytes.length);
        }
        // The clone decouples the key from later changes to the caller's array.
        SecretKey key = new SecretKeySpec(keyBytes.clone(), ALGORITHM);
        return new EncryptionConfig(key, DEFAULT_IV_LENGTH_BYTES, DEFAULT_TAG_LENGTH_BITS);
    }

    /**
     * Creates a new Builder for constructing EncryptionConfig instances.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the secret key used for encryption.
     *
     * @return the secret key
     */
    public SecretKey getSecretKey() {
        return secretKey;
    }

    /**
     * Returns the IV length in bytes.
     *
     * @return the IV length in bytes
     */
    public int getIvLengthBytes() {
        return ivLengthBytes;
    }

    /**
     * Returns the GCM tag length in bits.
     *
     * @return the tag length in bits
     */
    public int getTagLengthBits() {
        return tagLengthBits;
    }

    /**
     * Returns the secure random generator used for IV generation.
     *
     * @return the secure random generator
     */
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    /**
     * Generates a random IV of the configured length.
     *
     * @return a random byte array of the configured IV length
     */
    public byte[] generateIv() {
        // Call once per encryption. AES-GCM must not reuse an IV under the same key, and fresh
        // random bytes of the configured length keep repeats unlikely.
        byte[] iv = new byte[ivLengthBytes];
        secureRandom.nextBytes(iv);
        return iv;
    }

    /**
     * Returns the key as a Base64-encoded string.
     *
     * @return the Base64-encoded key string
     */
    public String toBase64Key() {
        // The result is the raw key material in Base64, so treat it as the secret itself.
        return Base64.getEncoder().encodeToString(secretKey.getEncoded());
    }

    /**
     * Builder for constructing EncryptionConfig instances.
     */
    public static final class Builder {
        private SecretKey secretKey;
        private int ivLengthBytes = DEFAULT_IV_LENGTH_BYTES;
        private int tagLengthBits = DEFAULT_TAG_LENGTH_BITS;

        private Builder() {
        }

        /**
         * Sets the secret key from a Base64-encoded string.
         *
         * @param base64Key the Base64-encoded key
         * @return this builder
         */
        public Builder key(String base64Key) {
            // The decoder throws IllegalArgumentException for malformed Base64, before the length
            // check runs.
            byte[] keyBytes = Base64.getDecoder().decode(base64Key);
            validateKeyLength(keyBytes.length);
            this.secretKey = new SecretKeySpec(keyBytes, ALGORITHM);
            return this;
        }

        /**
         * Sets the secret key from raw bytes.
         *
         * @param keyBytes the raw key bytes
         * @return this builder
         */
        public Builder key(byte[] keyBytes) {
            validateKeyLength(keyBytes.length);
            this.secretKey = new SecretKeySpec(keyBytes.clone(), ALGORITHM);
            return this;
        }

        private static void validateKeyLength(int length) {
            // 16, 24 and 32 bytes are the AES-128, AES-192 and AES-256 key sizes.
            if (length != 16 && length != 24 && length != 32) {
                throw new IllegalArgumentException(
                        "Invalid AES key length: " + length + " bytes. Must be 16, 24, or 32 bytes.");
            }
        }

        /**
         * Sets the secret key directly.
         *
         * @param secretKey the secret key
         * @return this builder
         */
        public Builder key(SecretKey secretKey) {
            // There is no null check. Passing null leaves the builder keyless, so build()
            // generates a random key.
            this.secretKey = secretKey;
            return this;
        }

        /**
         * Sets the IV length in bytes.
         *
         * @param ivLengthBytes the IV length (12 bytes recommended for GCM)
         * @return this builder
         * @throws IllegalArgumentException if the length is less than 1
         */
        public Builder ivLengthBytes(int ivLengthBytes) {
            // Only a lower bound is enforced. 12 bytes (96 bits) is the GCM default.
            if (ivLengthBytes < 1) {
                throw new IllegalArgumentException("IV length must be at least 1 byte");
            }
            this.ivLengthBytes = ivLengthBytes;
            return this;
        }

        /**
         * Sets the GCM tag length in bits.
         *
         * @param tagLengthBits the tag length (128 bits recommended)
         * @return this builder
         * @throws IllegalArgumentException if the length is invalid
         */
        public Builder tagLengthBits(int tagLengthBits) {
            // The value is in bits: 128 bits gives a 16-byte authentication tag, and 96 bits a
            // 12-byte tag.
            if (tagLengthBits < 96 || tagLengthBits > 128 || tagLengthBits % 8 != 0) {
                throw new IllegalArgumentException(
                        "Tag length must be 96, 104, 112, 120, or 128 bits");
            }
            this.tagLengthBits = tagLengthBits;
            return this;
        }

        /**
         * Builds the EncryptionConfig.
         *
         * @return a new EncryptionConfig instance
         */
        public EncryptionConfig build() {
            // The generated key exists only in this config. Unless it is exported with
            // toBase64Key, data encrypted under it cannot be decrypted by another instance.
            if (secretKey == null) {
                // Generate a new key if none provided
                return new EncryptionConfig(EncryptionConfig.generateKey().getSecretKey(), ivLengthBytes, tagLengthBits);
            }
            return new EncryptionConfig(secretKey, ivLengthBytes, tagLengthBits);
        }
    }
}
