/*
 * Hashes text with MD5 into lowercase hex: md5 gives 32 characters and md5Short the 16 in the
 * middle.
 */
package com.tellarix.qbxs.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(String plainText) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset; a null plainText throws
            // NullPointerException here, outside the catch.
            md.update(plainText.getBytes());
            byte b[] = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Java bytes are signed, so -1 becomes 255 and prints as ff; values under 16 get a
                // leading zero, so 5 prints as 05, keeping two digits per byte.
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String md5Short(String plainText) {
        String num = md5(plainText);
        // 取32位结果中间的16位
        if(num!=null) {
            return num.substring(8, 24);
        }
        else {
            return num;
        }
    }

}
