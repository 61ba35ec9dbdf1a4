/*
 * Wraps a native RSA library and keeps the last generated key pair as strings; the static block
 * loads the library before any native method can run.
 */
package net.jallanor.anysupport.network.kms;

import java.util.StringTokenizer;

import unnamed.Logger;

public class JniRSA {

    public String publicKey = "";
    public String privateKey = "";

    static {
        System.loadLibrary("crypt");
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void generateKeyPair()
    {
        try
        {
            String keys = RSAKeyGenerater(2048);
            // Each '#' is a delimiter and empty tokens are skipped, so "A##B" gives A then B; a
            // missing second token throws, leaving the public key set and the private key
            // unchanged.
            StringTokenizer st = new StringTokenizer(keys, "##");
            setPublicKey(st.nextToken());
            setPrivateKey(st.nextToken());
        }
        catch(Exception e)
        {
            Logger.error("JniRSA", e.toString());
        }
    }

    public void setPrivateKey(String mPrivateKey)
    {
        this.privateKey = mPrivateKey;
    }

    public void setPublicKey(String mPublicKey)
    {
        this.publicKey = mPublicKey;
    }

    public native String RSAKeyGenerater(int bits);

    public native String RSAEncrypt(String str, String key);

    public native String RSADecrypt(String str, String key);


}
