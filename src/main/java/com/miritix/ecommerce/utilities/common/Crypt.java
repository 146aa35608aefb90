/*
 * Encrypts strings with AES-CBC into a text token. encrypt pads or cuts the password to a
 * 16-character key, encrypts with the given IV and returns Base64(ciphertext) + ":" + Base64(IV).
 * decrypt splits that token, rebuilds the same key and reverses the steps. Both methods return an
 * empty string on any failure.
 */
package com.miritix.ecommerce.utilities.common;

import android.os.Build;
import android.util.Log;

import com.miritix.ecommerce.App;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {
    private static String cipherSplitter = ":";
    private static String cipherMode = "AES/CBC/PKCS5PADDING";
    /**
     * The value 16 sets both the key length and the IV length. With ASCII characters this means 16
     * bytes, which gives an AES-128 key and one AES block for the IV.
     */
    private static int cipherKeyLen = 16;
    private static final String ivAlphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom secureRandom = new SecureRandom();

    public static String generateRandomInitializationVector() {
        StringBuilder builder = new StringBuilder(cipherKeyLen);
        for (int i = 0; i < cipherKeyLen; i++) {
            // Each character is drawn from the 62-character ASCII alphabet, so the IV is exactly
            // 16 bytes in UTF-8.
            builder.append(ivAlphabet.charAt(secureRandom.nextInt(ivAlphabet.length())));
        }
        return getNormalizedInitializationVector(builder.toString());
    }

    /**
     * Longer input is cut to 16 characters. Shorter input is filled from the start of
     * App.cryptDefaultInitializationVectorSuffix; for example, a 3-character IV takes 13
     * characters of it. The suffix must be long enough, or substring throws.
     */
    public static String getNormalizedInitializationVector(String originalIV) {
        String stringIV = originalIV;
        if (stringIV.length() > cipherKeyLen) {
            stringIV = stringIV.substring(0, cipherKeyLen);
        } else if (stringIV.length() < cipherKeyLen) {
            stringIV += App.cryptDefaultInitializationVectorSuffix.substring(0, cipherKeyLen - stringIV.length());
        }
        return stringIV;
    }

    /**
     * The IV is used as given, not normalized, so its UTF-8 encoding must be 16 bytes, or
     * cipher.init fails and "" is returned.
     */
    public static String encrypt(String pass, String initializationVector, String data) {
        try {
            // For example, "secret" (6 characters) gets ten "0"s and becomes "secret0000000000",
            // and a 20-character password keeps only its first 16.
            if (pass.length() < cipherKeyLen) {
                int numPad = cipherKeyLen - pass.length();
                for (int i = 0; i < numPad; i++) {
                    pass += "0";
                }
            } else if (pass.length() > cipherKeyLen) {
                pass = pass.substring(0, cipherKeyLen);
            }
            IvParameterSpec ivParameterSpec = new IvParameterSpec(initializationVector.getBytes("UTF-8"));
            SecretKeySpec secretKeySpec = new SecretKeySpec(pass.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance(cipherMode);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] encryptedText = cipher.doFinal(data.getBytes());
            String b64 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Base64.getEncoder().encodeToString(encryptedText) : org.apache.commons.net.util.Base64.encodeBase64String(encryptedText);
            String iv = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Base64.getEncoder().encodeToString(initializationVector.getBytes("UTF-8")) : org.apache.commons.net.util.Base64.encodeBase64String(initializationVector.getBytes("UTF-8"));
            b64 = b64.trim();
            iv = iv.trim();
            Log.wtf(Crypt.class.getName(), "Encrypted: " + new String(ivParameterSpec.getIV()) + ", " + new String(encryptedText));
            return b64 + cipherSplitter + iv;
        } catch (NullPointerException e) { e.printStackTrace(); }
        catch (Exception ex) { ex.printStackTrace(); }
        return "";
    }

    public static String decrypt(String pass, String encryptedData) {
        try {
            // Base64 output never contains ":", so the split puts the ciphertext at index 0 and
            // the IV at index 1. A token without ":" throws on dataParts[1] and returns "".
            String[] dataParts = encryptedData.split(cipherSplitter);
            byte[] iv = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Base64.getDecoder().decode(dataParts[1]) : org.apache.commons.net.util.Base64.decodeBase64(dataParts[1]);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            // The key is padded with "0" or cut to cipherKeyLen, as encrypt does.
            pass = (pass + "0000000000000000").substring(0, cipherKeyLen);
            SecretKeySpec secretKeySpec = new SecretKeySpec(pass.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance(cipherMode);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            // A wrong key or a damaged token normally fails the padding check in doFinal, so the
            // call ends in the catch and returns "".
            return (new String(cipher.doFinal(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Base64.getDecoder().decode(dataParts[0]) : org.apache.commons.net.util.Base64.decodeBase64(dataParts[0])))).trim();
        } catch (NullPointerException e) { e.printStackTrace(); }
        catch (Exception ex) { ex.printStackTrace(); }
        return "";
    }
}
