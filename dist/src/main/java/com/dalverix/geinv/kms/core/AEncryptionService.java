/*
 * Derives an AES key from a password with PBKDF2-HMAC-SHA256, then encrypts in CBC mode with a
 * fresh random IV for each message. A subclass sets serviceMark, secretKey and currentEnv, may
 * attach a logger, and must then call initSecretKey. After that, encrypt, decrypt and
 * getSecretKeyHex can use the derived keySpec. Ciphertext is carried as Base64 of the 16-byte IV
 * followed by the encrypted bytes, and decrypt splits that same layout back apart.
 */
package com.dalverix.geinv.kms.core;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.dalverix.commons.util.CommonLogger;

/**
 * AES 加解密服務基底類別
 */

public abstract class AEncryptionService {

    private static final byte[] SALT = "dalverix-geinv-kms".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATIONS = 65536;
    private static final int KEY_BITS = 128;
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    protected String serviceMark;
    protected String secretKey;
    protected String currentEnv;

    private CommonLogger logger;
    private SecretKeySpec keySpec;

    public AEncryptionService() {
    }

    public void setLogger(CommonLogger logger) {
        this.logger = logger;
    }

    /**
     * The salt and iteration count are fixed, so one password always gives the same 16-byte key. A
     * null secretKey throws at the spec line, before the try. The password copy is cleared in
     * finally even when derivation fails, and a failure is logged and then rethrown.
     */
    public void initSecretKey() throws Exception {
        PBEKeySpec spec = new PBEKeySpec(secretKey.toCharArray(), SALT, ITERATIONS, KEY_BITS);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            keySpec = new SecretKeySpec(key, "AES");
        } catch (Exception e) {
            if (logger != null) {
                logger.error(serviceMark + " initSecretKey failed", e);
            }
            throw e;
        } finally {
            spec.clearPassword();
        }
        if (logger != null) {
            logger.info(serviceMark + " secret key initialized (" + currentEnv + ")");
        }
    }

    public String encrypt(byte[] plain) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
        byte[] enc = cipher.doFinal(plain);
        byte[] out = Arrays.copyOf(iv, iv.length + enc.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public byte[] decrypt(String encoded) throws Exception {
        byte[] data = Base64.getDecoder().decode(encoded);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 decoded bytes become the IV and the rest the ciphertext. Input shorter than
        // 16 bytes makes the IV spec throw.
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(data, 0, 16));
        return cipher.doFinal(data, 16, data.length - 16);
    }

    public String getSecretKeyHex() {
        // A 128-bit key formats as 32 lowercase hex characters.
        return HexFormat.of().formatHex(keySpec.getEncoded());
    }
}
