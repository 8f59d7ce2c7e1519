/*
 * Hybrid encryption for shared content. seal() encrypts the payload with a fresh AES-256-GCM key
 * and IV, then encrypts that AES key with the app's RSA public key using OAEP. It returns all
 * three parts as base64 fields in a JSON string. The b64() and unb64() codecs share
 * ALPHABET: the first encodes the output, and the second decodes the stored public key.
 */
package app.avisos.notas;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

// Cifrado del "Compartir": AES-256-GCM para el contenido y RSA-OAEP
// (SHA-256) para la llave AES.
public class ShareCrypto {

    /**
     * This is the standard base64 alphabet: a character's index is its 6-bit value.
     */
    static final String ALPHABET="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Each 3 bytes become 4 characters, and missing bytes become '='. For example, "Ma" (0x4D
     * 0x61) gives indices 19, 22 and 4, producing "TWE=".
     */
    static String b64(byte[] d){
        StringBuilder o=new StringBuilder();
        for(int i=0;i<d.length;i+=3){
            int n=(d[i]&0xff)<<16;
            if(i+1<d.length) n|=(d[i+1]&0xff)<<8;
            if(i+2<d.length) n|=d[i+2]&0xff;
            o.append(ALPHABET.charAt((n>>18)&63)).append(ALPHABET.charAt((n>>12)&63))
             .append(i+1<d.length?ALPHABET.charAt((n>>6)&63):'=')
             .append(i+2<d.length?ALPHABET.charAt(n&63):'=');
        }
        return o.toString();
    }

    static byte[] unb64(String s){
        // Whitespace, '=' and any other characters outside ALPHABET are dropped before decoding.
        s=s.replaceAll("[^A-Za-z0-9+/]","");
        ByteArrayOutputStream o=new ByteArrayOutputStream();
        int buf=0,bits=0;
        for(int i=0;i<s.length();i++){
            // buf is never masked, and only its low bits are read, so older bits shifting out of
            // the int do no harm.
            buf=(buf<<6)|ALPHABET.indexOf(s.charAt(i));
            bits+=6;
            // A byte is emitted whenever 8 bits are available, and any leftover bits are dropped.
            // For example, "TWE" gives 18 bits, which decode to 0x4D and 0x61 with 2 bits
            // discarded.
            if(bits>=8){
                bits-=8;
                o.write((buf>>bits)&0xff);
            }
        }
        return o.toByteArray();
    }

    // Cifra un payload JSON: {"k":RSA,"iv":b64,"ct":b64}
    public static String seal(String publicKeyB64,byte[] plain) throws Exception{
        // The key must be base64 of an X.509 SubjectPublicKeyInfo encoding.
        PublicKey pub=KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(unb64(publicKeyB64)));
        // A new random key and 12-byte IV are drawn on every call, so a key/IV pair is never
        // reused across payloads.
        byte[] aes=new byte[32];
        byte[] iv=new byte[12];
        SecureRandom rnd=new SecureRandom();
        rnd.nextBytes(aes);
        rnd.nextBytes(iv);
        // AES-GCM con tag de 128 bits: la salida trae el tag al final del ciphertext.
        Cipher gcm=Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(aes,"AES"),new GCMParameterSpec(128,iv));
        byte[] ctGcm=gcm.doFinal(plain);
        // RSA-OAEP: cifrar la llave del bloque con la pública de la app.
        Cipher rsa=Cipher.getInstance("RSA/ECB/OAEPPadding");
        // Both the OAEP digest and the MGF1 digest are set to SHA-256 explicitly, so the
        // decrypting side must use the same pair.
        rsa.init(Cipher.ENCRYPT_MODE,pub,new OAEPParameterSpec("SHA-256","MGF1",
            MGF1ParameterSpec.SHA256,PSource.PSpecified.DEFAULT));
        byte[] encKey=rsa.doFinal(aes);
        return "{\"k\":\""+b64(encKey)+"\",\"iv\":\""+b64(iv)+"\",\"ct\":\""+b64(ctGcm)+"\"}";
    }

    // Abre lo que seal() cifró, con la llave privada de la app: los mismos pasos al revés.
    public static byte[] open(PrivateKey key,String sealed) throws Exception{
        JSONObject o=new JSONObject(sealed);
        Cipher rsa=Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE,key,new OAEPParameterSpec("SHA-256","MGF1",
            MGF1ParameterSpec.SHA256,PSource.PSpecified.DEFAULT));
        byte[] aes=rsa.doFinal(unb64(o.getString("k")));
        Cipher gcm=Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE,new SecretKeySpec(aes,"AES"),
            new GCMParameterSpec(128,unb64(o.getString("iv"))));
        return gcm.doFinal(unb64(o.getString("ct")));
    }
}
