/*
 * Encrypts short text with RSA under a fixed public key that is stored as Base64 X.509 data, and
 * returns the result Base64-encoded for form posting. A single lazily created instance holds a
 * Cipher set to RSA/ECB/PKCS1Padding. Each encrypt call decodes the key again and reinitializes
 * that cipher before use.
 */
package com.miraria.trackcargps.service.api;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaEncryptor {

    private Cipher cipher;

    private static RsaEncryptor instance = null;

    public static final RsaEncryptor getInstance() {
        if (instance == null) {
            instance = new RsaEncryptor();
        }

        return instance;
    }

    /**
     * If the platform lacks this transformation the exception is only printed and cipher stays
     * null, so encrypt then throws and encryptToBase64 returns its empty default.
     */
    private RsaEncryptor() {
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * PKCS#1 v1.5 padding limits the input to the key's length in bytes minus 11; longer text
     * throws IllegalBlockSizeException. getBytes() uses the platform default charset, which is
     * UTF-8 on Android.
     */
    public byte[] encrypt(String message) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        String encodedKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDlOJu6TyygqxfWT7eLtGDwajtNFOb9I5XRb6khyfD1Yt3YiCgQWMNW649887VGJiGr/L5i2osbl8C9+WJTeucF+S76xFxdU6jE0NQ+Z+zEdhUTooNRaY5nZiu5PgDB0ED/ZKBUSLKL7eibMxZtMlUDHjm4gwQco1KRMDSmXSMkDwIDAQAB";

        byte[] keyBytes = Base64.decode(encodedKey, Base64.DEFAULT);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(spec);

        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(message.getBytes());
    }

    /**
     * Any exception from encrypt is caught here and the result stays the empty string it started
     * with.
     */
    public String encryptToBase64(String text) {

        String encrypted = "";
        try {
            encrypted = encodeBase64(encrypt(text));
        } catch (Exception e) {

        }

        return encrypted;
    }

    /**
     * Base64.DEFAULT wraps long output with line breaks and ends it with a newline; the form
     * encoder in HttpClient escapes these characters when posting.
     */
    public String encodeBase64(byte[] buf) {
        return Base64.encodeToString(buf, Base64.DEFAULT);
    }

}
