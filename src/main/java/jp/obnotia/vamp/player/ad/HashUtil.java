package jp.obnotia.vamp.player.ad;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cache key hashes: MD5 in lower-case hex (no "-" or "_", safe in file names); null hashes as "".
 */
public final class HashUtil {
    private HashUtil() {
    }

    public static String hash(String text) {
        try {
            // The text is hashed as UTF-8 bytes, so the hash does not depend on the platform
            // charset. A null text and "" hash alike.
            byte[] digest = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask gives the unsigned byte value. Each byte becomes two hex digits, 32
                // characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
