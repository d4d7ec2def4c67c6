package com.syrivio.main;

import android.util.Base64;

public class EncryptData {

    // Encodes a string as Base64 and returns the encoded string
    public String encode(String string) {
        return Base64.encodeToString(string.getBytes(), Base64.DEFAULT);
    }

    // Decodes a Base64 string and returns the decoded String
    public String decode(String string) {
        return new String(Base64.decode(string, Base64.DEFAULT));
    }
}
