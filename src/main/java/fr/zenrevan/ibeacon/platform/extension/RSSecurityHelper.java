/*
 * Unwraps JSON payloads that carry an encrypted body. decodeIfNeeded looks for a "cry" member,
 * then Base64-decodes and AES-decrypts its string with a key built from the given passphrase, and
 * parses the plaintext back into a JsonObject. encrypt runs the reverse path and yields Base64
 * text. Both cipher methods get the same 16-byte key from generateKey.
 */
package fr.zenrevan.ibeacon.platform.extension;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RSSecurityHelper {

    /**
     * Copies the low 8 bits of each char into a 16-byte array. Shorter keys are zero-padded and
     * longer ones truncated, so "abc" fills three bytes and leaves thirteen zeros.
     */
    private static Key generateKey(String p_key) throws Exception {
        String k_key = p_key;

        byte[] _key = {};
        _key = new byte[16];
        char[] arr = k_key.toCharArray();
        for (int i = 0; i < arr.length && i < _key.length; i++) {
            _key[i] = (byte) arr[i];
        }

        return new SecretKeySpec(_key, "AES");
    }

    private static String decrypt(String value, String key) throws Exception {
        Key k_key = generateKey(key);
        // A bare "AES" transformation takes the provider's default mode and padding, so both
        // directions must run under the same defaults.
        Cipher c_cipher = Cipher.getInstance("AES");
        c_cipher.init(Cipher.DECRYPT_MODE, k_key);
        byte[] b_decryptedVal = c_cipher.doFinal(Base64.decode(value.getBytes("UTF-8"),Base64.DEFAULT));

        return new String(b_decryptedVal);
    }

    private static String encrypt(String value, String key) throws Exception {
        Key k_key = generateKey(key);
        Cipher c_cipher = Cipher.getInstance("AES");
        c_cipher.init(Cipher.ENCRYPT_MODE, k_key);
        byte[] b_encryptedVal = c_cipher.doFinal(value.getBytes());

        return new String(Base64.encode(b_encryptedVal, Base64.DEFAULT), "UTF-8");
    }

    /**
     * Null input comes back as null, and an object without "cry" comes back unchanged. Plaintext
     * that parses to anything but an object, such as an array, throws.
     */
    public static JsonObject decodeIfNeeded(JsonObject p_object,String p_encode) throws Exception{

        if(p_object==null) return p_object;

        if(p_object.has("cry")){

            String k_encryptedObject = p_object.get("cry").getAsString();

            JsonObject ko_objectResult;

            String k_jsonString = RSSecurityHelper.decrypt(k_encryptedObject,p_encode);

            JsonParser kp_parser = new JsonParser();
            JsonElement ke_element = kp_parser.parse(k_jsonString);

            if(ke_element instanceof JsonObject){
                ko_objectResult = (JsonObject)ke_element;
            }else{
                throw new Exception("Invalid JsonObject "+ke_element);
            }

            return ko_objectResult;

        }else{
            return p_object;
        }
    }
}
