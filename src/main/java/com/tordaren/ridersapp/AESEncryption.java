package com.tordaren.ridersapp;

import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Activity that encrypts with AES/CBC/PKCS5 using a key and an IV made afresh for each call.
 * Output is the base64 IV, a '>' and the base64 ciphertext. '>' is not in the base64 alphabet, so
 * the first '>' always splits IV from data.
 */
public class AESEncryption extends AppCompatActivity {
    private String ivPrefix;
    private static Cipher cipher;
    private byte[] ivBytes;
    private IvParameterSpec ivSpec;

    /**
     * Any failure returns the text "ERROR" instead of throwing. Uses the cipher and IV buffer set in
     * onCreate, so it must not run before onCreate.
     */
    public String encrypt(String text)
    {
        try{
            // Generate key
            SecretKey key = KeyGenerator.getInstance("AES").generateKey();

            // Generate a new IV for this message
            new SecureRandom().nextBytes(ivBytes);
            ivSpec = new IvParameterSpec(ivBytes);
            ivPrefix = Base64.encodeToString(ivBytes, Base64.NO_WRAP) + ">";

            // Encrypt the text
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            byte[] encrypted = cipher.doFinal(text.getBytes());

            // Concatenate prefix and base64 encoded string, and return it
            return ivPrefix + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        }
        catch(Exception ex){
            return "ERROR";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aesencryption);

        // Create cipher
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        } catch (Exception ex) {
        }

        // Generate IV
        SecureRandom random = new SecureRandom();
        // The IV length is the cipher block size, 16 bytes for AES.
        ivBytes = new byte[cipher.getBlockSize()];
        random.nextBytes(ivBytes);
        ivSpec = new IvParameterSpec(ivBytes);

        // Generate prefix
        ivPrefix = Base64.encodeToString(ivBytes, Base64.NO_WRAP) + ">";

        String encrypted = encrypt("Message to be encrypted");
    }
}
