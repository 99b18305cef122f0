/*
 * Encrypts and decrypts text with AES in CBC mode, under a key derived from a passphrase by PBKDF2
 * with a random 16-byte salt. encrypt yields three Base64 fields joined by ']' (salt, IV and
 * ciphertext), and decryptPayload splits them back and derives the same key from the stored salt.
 * Errors come back as message strings in place of the result. The shared static lastFailed flag
 * records whether the last step failed.
 */
package ru.net.dravetec.TinyNotepad.Utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("RedundantSuppression")
public class PasswordCipher {
    private static final String logTag = PasswordCipher.class.getSimpleName();
    /**
     * Set by the key derivation, encryption and decryption steps.
     */
    private static boolean lastFailed = false;
    /**
     * One generator shared by salt and IV creation.
     */
    private static final SecureRandom random = new SecureRandom();

    private PasswordCipher(){}

    public static String encrypt(String data, String keyPassphrase) {
        if (keyPassphrase == null) {
            return "Password is not set. Mission impossible";
        }
        byte[] salt = randomBytes();
        SecretKey key = deriveKey(salt, keyPassphrase);
        return encryptBlock(data, key, salt);
    }

    private static String encryptBlock(String data, SecretKey key, byte[] salt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A fresh IV, one cipher block long (16 bytes for AES), is made for each message, so
            // the same text and key give different output each time.
            byte[] iv = randomBytes(cipher.getBlockSize());
            Log.d(logTag, "IV: " + toHex(iv));
            IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParamSpec);
            Log.d(logTag, "Cipher IV: " + (cipher.getIV() == null ? null : toHex(cipher.getIV())));
            byte[] encryptedData = cipher.doFinal(data.getBytes("UTF-8"));
            // encrypt always passes a fresh salt, so it produces the three-field form.
            if (salt != null) {
                // salt ] iv ] ciphertext
                return String.format("%s%s%s%s%s", UiHelper.encodeBase64(salt), "]", UiHelper.encodeBase64(iv), "]", UiHelper.encodeBase64(encryptedData));
            }
            lastFailed = false;
            // iv ] ciphertext
            return String.format("%s%s%s", UiHelper.encodeBase64(iv), "]", UiHelper.encodeBase64(encryptedData));
        } catch(GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        lastFailed = true;
        return "Encryption error";
    }

    private static String toHex(byte[] bytes) {
        StringBuilder buff = new StringBuilder();
        for (byte b : bytes) {
            buff.append(String.format("%02X", b));
        }
        return buff.toString();
    }

    /**
     * A wrong passphrase usually fails the padding check in doFinal and returns the error message,
     * but it can also decode into wrong bytes.
     */
    private static String decryptBlock(byte[] encryptedData, SecretKey key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParamSpec);
            Log.d(logTag, "Cipher IV: " + toHex(cipher.getIV()));
            byte[] decryptedData = cipher.doFinal(encryptedData);
            lastFailed = false;
            return new String(decryptedData, "UTF-8");
        } catch(GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        lastFailed = true;
        return "Decryption error (wrong passphrase?)";
    }

    /**
     * 1000 rounds of PBKDF2 with HMAC-SHA1 give 256 bits, used as a 32-byte AES key. The same
     * passphrase and salt always give the same key, which is what lets decryption succeed. Returns
     * null on failure.
     */
    private static SecretKey deriveKey(byte[] salt, String keyPassphrase) {
        try {
            long time_start = System.currentTimeMillis();
            PBEKeySpec pbeKeySpec = new PBEKeySpec(keyPassphrase.toCharArray(),
                    salt, 1000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            SecretKey tmp = factory.generateSecret(pbeKeySpec);
            byte[] keyBytes = tmp.getEncoded();
            SecretKey key = new SecretKeySpec(keyBytes, "AES");
            long time_end = System.currentTimeMillis();
            long duration = time_end - time_start;
            Log.d(logTag, String.format("PBKDF2 key derivation took %d [ms].", duration));
            lastFailed = false;
            return key;
        } catch(GeneralSecurityException e) {
            e.printStackTrace();
        }
        lastFailed = true;
        return null;
    }

    private static byte[] randomBytes() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    public static String decrypt(String data, String keyPassphrase) {
        if (keyPassphrase != null) {
            return decryptPayload(data, keyPassphrase);
        }
        return "Password is not set. Mission impossible";
    }

    private static String decryptPayload(String data, String keyPassphrase) {
        // Base64 text contains no ']', so a well-formed payload splits into exactly three parts;
        // any other count returns the error message.
        String[] parts = data.split("]");
        if (parts.length != 3) {
            lastFailed = true;
            return "Decryption error (wrong passphrase?)";
        }
        // parts = [ Salt, IV, Ciphertext ]
        byte[] salt = UiHelper.decodeBase64(parts[0]);
        byte[] iv = UiHelper.decodeBase64(parts[1]);

        byte[] ciphertext = UiHelper.decodeBase64(parts[2]);
        SecretKey key = deriveKey(salt, keyPassphrase);
        return decryptBlock(ciphertext, key, iv);
    }
}
