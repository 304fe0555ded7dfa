/*
 * getKey creates a 128-bit AES key on first use, stores it in preferences as Base64 and rebuilds
 * it from there on every call. Encryption takes two steps: getEncryptCipher makes a cipher with a
 * fresh IV, and encryptFile writes that IV and the cipher text. decryptFile reads the IV back from
 * the first 16 bytes. Files decrypt only with the stored key, so clearing these preferences leaves
 * earlier files unreadable.
 */
package com.lorsavia.android.SoundAndPicture.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;
import com.lorsavia.android.SoundAndPicture.service.operations.ServiceOperationImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts cached secure data with an AES key made once for this install. An encrypted file is
 * the cipher's IV followed by the cipher text.
 */
public class EncryptionHelper {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String PREFS = "encryption";
    private static final String KEY = "key";
    private static final int IV_LENGTH = 16;

    /**
     * Synchronized so concurrent first calls create and store only one key.
     */
    private static synchronized SecretKey getKey() throws GeneralSecurityException {
        SharedPreferences prefs = LorsaviaApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY, null);
        if (stored == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            prefs.edit().putString(KEY, stored).commit();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }

    /**
     * A cipher ready to encrypt with a new IV.
     */
    public static Cipher getEncryptCipher() throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the provider picks a random one for CBC; encryptFile reads it back
        // with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        return cipher;
    }

    /**
     * Writes the cipher's IV and the encrypted input to out, then closes both streams.
     */
    public static void encryptFile(InputStream in, OutputStream out, Cipher cipher) throws IOException, GeneralSecurityException {
        try {
            // The IV goes first and is not encrypted, so decryptFile can take the first IV_LENGTH
            // bytes.
            out.write(cipher.getIV());
            // The whole input is read into memory and encrypted in one doFinal, so memory use
            // grows with the file size.
            out.write(cipher.doFinal(ServiceOperationImpl.readStream(in)));
        } finally {
            // Both streams are closed even when encryption fails; callers must not reuse them.
            in.close();
            out.close();
        }
    }

    /**
     * Reads a file written by encryptFile and returns the plain bytes.
     */
    public static byte[] decryptFile(InputStream in) throws IOException, GeneralSecurityException {
        byte[] data = ServiceOperationImpl.readStream(in);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // IV_LENGTH is the AES block size, which is the CBC IV length. Input shorter than 16 bytes
        // makes IvParameterSpec throw IllegalArgumentException.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
        // A wrong key or damaged data usually surfaces here as a BadPaddingException, a
        // GeneralSecurityException.
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
