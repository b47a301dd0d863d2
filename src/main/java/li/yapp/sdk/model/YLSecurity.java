/*
 * Runs AES through javax.crypto in two variants. One is CBC with PKCS5 padding and an explicit IV.
 * The other uses a bare "AES" transformation with no IV, leaving mode and padding to the provider.
 * The String encrypt and decrypt pair uses the second variant and carries the ciphertext as
 * URL-safe Base64 without line breaks, so one's output is the other's input. keyFilter fits a text
 * key to 16 characters before it becomes key bytes.
 */
package li.yapp.sdk.model;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class YLSecurity {
    //keyの調節
    public String keyFilter(String key){
        //keyが16時点未満の場合　足りない分をスペースで埋める
        if(16>key.length()){
            // The key always ends up exactly 16 characters long. For example, "secret" gains 10
            // spaces, and a 20-character key loses its last 4. A null key throws
            // NullPointerException.
            int dmmLength = 16-key.length();
            for(int i=0;i<dmmLength;i++){
                key += " ";
            }
        }
        //keyが16時点を超えている場合
        if(key.length() > 16){
            key = key.substring(0, 16);
        }
        return key;
    }

    public String encrypt(String key, String initVector, String textString) {
        String output = null;
        try {
            // getBytes uses the platform default charset, and AES accepts only 16, 24 or 32 key
            // bytes. Any other length throws InvalidKeyException, which is caught here, so the
            // method returns null.
            byte[] keyByte = key.getBytes();
            byte[] textByte = textString.getBytes();

            output = Base64.encodeToString(encryptECB(keyByte, textByte), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        return output;
    }

    public byte[] encrypt(byte[] key, byte[] initVector, byte[] text)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // Any null or zero-length argument returns an empty array instead of throwing. The CBC IV
        // must be 16 bytes, or init throws InvalidAlgorithmParameterException.
        if(key != null && initVector != null && text != null && key.length != 0 && initVector.length != 0 && text.length !=0) {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec iv = new IvParameterSpec(initVector);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);

            return cipher.doFinal(text);
        }

        return new byte[0];
    }

    public byte[] encryptECB(byte[] key, byte[] text)
            throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        if(key != null && text != null && key.length != 0 && text.length !=0) {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

            // A bare "AES" transformation leaves mode and padding to the provider's default, so
            // decryptECB must use the same string to reverse it.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            return cipher.doFinal(text);
        }

        return new byte[0];
    }

    public String decrypt(String key, String initVector, String encrypted) {
        String output = null;
        try {
            byte[] keyByte = key.getBytes();
            // These Base64 flags must match the ones in encrypt. A wrong key or altered text fails
            // at the padding check, which is caught, so the method returns null.
            byte[] textByte = Base64.decode(encrypted, Base64.NO_WRAP | Base64.URL_SAFE);

            byte[] outputByte = decryptECB(keyByte, textByte);
            // An empty result, including one from empty input, also leaves output null.
            if(outputByte != null && outputByte.length != 0) {
                output = new String(outputByte);
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        return output;
    }

    public byte[] decrypt(byte[] key, byte[] initVector, byte[] encrypted)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        if(key != null && initVector != null && encrypted != null && key.length != 0 && initVector.length != 0 && encrypted.length !=0) {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec iv = new IvParameterSpec(initVector);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            return cipher.doFinal(encrypted);
        }

        return new byte[0];
    }

    public byte[] decryptECB(byte[] key, byte[] encrypted)
            throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        if(key != null && encrypted != null && key.length != 0 && encrypted.length !=0) {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            return cipher.doFinal(encrypted);
        }

        return new byte[0];
    }
}
