package com.zalmefen.passguardpro.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption for backups, transfer QR codes, stealth images and .pgp shares.
 * Output is Base64 (no line breaks) of salt(16) | iv(12) | AES-256-GCM ciphertext and tag; the key
 * is PBKDF2-HMAC-SHA256 of the password and salt.
 */
public class BackupCrypto {
    private static final int SALT_LEN = 16;
    private static final int IV_LEN = 12;
    private static final int ITERATIONS = 100000;

    public static String encrypt(String text, String password) throws GeneralSecurityException {
        return new String(seal(text.getBytes(StandardCharsets.UTF_8), password), StandardCharsets.US_ASCII);
    }

    /** A wrong password or altered data throws (AEADBadTagException); bad Base64 throws too. */
    public static String decrypt(String text, String password) throws GeneralSecurityException {
        return new String(open(text.getBytes(StandardCharsets.US_ASCII), password), StandardCharsets.UTF_8);
    }

    /** Encrypts raw bytes into the Base64 form above; SecureShareManager writes it as a .pgp file. */
    static byte[] seal(byte[] data, String password) throws GeneralSecurityException {
        byte[] salt = new byte[SALT_LEN];
        byte[] iv = new byte[IV_LEN];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(data);
        byte[] out = new byte[SALT_LEN + IV_LEN + sealed.length];
        System.arraycopy(salt, 0, out, 0, SALT_LEN);
        System.arraycopy(iv, 0, out, SALT_LEN, IV_LEN);
        System.arraycopy(sealed, 0, out, SALT_LEN + IV_LEN, sealed.length);
        return Base64.encode(out, Base64.NO_WRAP);
    }

    /** Reverses seal; whitespace around or inside the Base64 text is ignored. */
    static byte[] open(byte[] base64, String password) throws GeneralSecurityException {
        byte[] in = Base64.decode(base64, Base64.DEFAULT);
        if (in.length < SALT_LEN + IV_LEN + 16) throw new GeneralSecurityException("Data too short");
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, password,
                Arrays.copyOfRange(in, 0, SALT_LEN), Arrays.copyOfRange(in, SALT_LEN, SALT_LEN + IV_LEN));
        return cipher.doFinal(in, SALT_LEN + IV_LEN, in.length - SALT_LEN - IV_LEN);
    }

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        spec.clearPassword();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
