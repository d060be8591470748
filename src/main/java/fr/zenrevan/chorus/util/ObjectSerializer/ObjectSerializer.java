/*
 * Turns a Serializable object into a string of the letters 'a' to 'p' and back again. Java
 * serialization produces the bytes, and each byte is written as two letters, one for each four-bit
 * half.
 */
package fr.zenrevan.chorus.util.ObjectSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {

    /**
     * Null gives the empty string, and deserialize turns that back into null. Closing the stream
     * flushes it before the bytes are read out.
     */
    public static String serialize(Serializable obj) throws IOException {
        if(obj == null) return "";
        ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
        ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
        objStream.writeObject(obj);
        objStream.close();
        return encodeBytes(serialObj.toByteArray());
    }
    
    public static Object deserialize(String str) throws IOException,ClassNotFoundException {
        if(str == null || str.length() == 0) return null;
        ByteArrayInputStream serialObj = new ByteArrayInputStream(decodeBytes(str));
        ObjectInputStream objStream = new ObjectInputStream(serialObj);
        Object ret = objStream.readObject();
        return ret;
    }

    /**
     * The high nibble comes first, each half offset from 'a'. For example, byte 0x3C gives 'd'
     * then 'm', and byte -1 gives "pp" because the 0xF mask drops the sign bits left by the shift.
     */
    public static String encodeBytes(byte[] in) {
        StringBuffer out = new StringBuffer();
        for(int i = 0; i < in.length; i++) {
            out.append((char) (((in[i] >> 4) & 0xF) + (int) 'a'));
            out.append((char) ((in[i] & 0xF) + (int) 'a'));
        }
        return out.toString();
    }
    
    /**
     * The input must have even length, or charAt throws on the unpaired last letter. The byte cast
     * keeps negatives right: "pp" gives (byte)240 = -16, then adding 15 gives -1.
     */
    public static byte[] decodeBytes(String in) {
        byte[] out = new byte[in.length() / 2];
        for(int i = 0; i < in.length(); i += 2) {
            out[i / 2] = (byte) ((((int) in.charAt(i)) - (int) 'a') << 4);
            out[i / 2] += (((int) in.charAt(i + 1)) - (int) 'a');
        }
        return out;
    }
}
