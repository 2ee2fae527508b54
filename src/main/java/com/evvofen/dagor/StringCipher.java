/*
 * Encrypts and decrypts strings with a password-based cipher, PBEWithMD5AndDES, keyed from the
 * constructor's string with the salt and the iteration count fixed in fields. The constructor
 * builds both Cipher objects once; encrypt and decrypt reuse them, since doFinal leaves a cipher
 * ready for the next message. encrypt turns UTF-8 bytes into ciphertext and then into single-line
 * Base64, and decrypt reverses those steps. Because key, salt and iterations are fixed, the same
 * input and key always give the same output text.
 */
package com.evvofen.dagor;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based string encryption; ciphertext is carried as Base64 text.
 */
public final class StringCipher {
    /**
     * Each Cipher holds state while doFinal runs, so one instance should not be used from two
     * threads at once.
     */
    Cipher encryptCipher;
    Cipher decryptCipher;

    // 8-byte PBE salt (placeholder value)
    byte[] salt = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0};
    /**
     * Used both to derive the key and in the parameter spec, so the two stay in step.
     */
    int iterations = 19;

    StringCipher(String key) {
        try {
            KeySpec keySpec = new PBEKeySpec(key.toCharArray(), salt, iterations);
            SecretKey secretKey = SecretKeyFactory.getInstance("PBEWithMD5AndDES")
                    .generateSecret(keySpec);
            // The transformation is taken from the key's algorithm name, so it matches the key
            // factory used above.
            encryptCipher = Cipher.getInstance(secretKey.getAlgorithm());
            decryptCipher = Cipher.getInstance(secretKey.getAlgorithm());

            AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterations);
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
        } catch (java.security.InvalidAlgorithmParameterException e) {
        } catch (java.security.spec.InvalidKeySpecException e) {
        } catch (javax.crypto.NoSuchPaddingException e) {
        } catch (java.security.NoSuchAlgorithmException e) {
        } catch (java.security.InvalidKeyException e) {
        }
    }

    public final String encrypt(String str) {
        try {
            byte[] encodedString = str.getBytes("UTF8");
            // Encode bytes to base64 to get a string
            return Base64.encodeToString(encryptCipher.doFinal(encodedString), Base64.NO_WRAP);
        } catch (javax.crypto.BadPaddingException e) {
        } catch (IllegalBlockSizeException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (java.io.IOException e) {
        }
        // Returned for any of the caught failures, so callers must handle null.
        return null;
    }

    public final String decrypt(String str) {
        try {
            // DEFAULT accepts text with or without line breaks, so NO_WRAP output from encrypt
            // decodes here.
            byte[] decodedString = Base64.decode(str, Base64.DEFAULT);
            byte[] utf8 = decryptCipher.doFinal(decodedString);
            // Bad padding from a wrong key or altered text is caught below and yields null.
            return new String(utf8, "UTF8");
        } catch (javax.crypto.BadPaddingException e) {
        } catch (IllegalBlockSizeException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (java.io.IOException e) {
        } catch (IllegalArgumentException e) {
            // Only malformed Base64 is logged, and only when DEBUG is set.
            if (Dagor.DEBUG) {
                Log.e(Dagor.TAG, "Base64 decoding failed.");
            }
        }
        return null;
    }
}
