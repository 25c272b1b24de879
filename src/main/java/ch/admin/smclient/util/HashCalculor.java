/*
 * Computes a SHA-256 digest of a file's contents and returns it as a lowercase hex string. The
 * file is read in 1 MB chunks through a digest stream, so the whole file is never held in memory.
 */
package ch.admin.smclient.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * calculate the hash of a given file
 */
public class HashCalculor {

    /**
     * used algorithm
     */
    private static final String SHA_256_ALGORITHM = "SHA-256";
    /**
     * size buffer to read
     */
    private static final int ONE_MB_BUFFER_SIZE = 1048576;

    /**
     * calculate the hash of the given file
     *
     * @throws java.io.IOException
     */
    public String calculateHashOf(File source) throws NoSuchAlgorithmException, IOException {
        InputStream inputStream = null;
        try {
            MessageDigest md = java.security.MessageDigest.getInstance(SHA_256_ALGORITHM);
            inputStream = new java.security.DigestInputStream(new FileInputStream(source), md);
            byte[] content = new byte[ONE_MB_BUFFER_SIZE];
            int readStatus = 0;
            // Reading to end of stream is what feeds every byte into md; the bytes read into
            // content are thrown away.
            while ((readStatus = inputStream.read(content)) != -1) {
                // the digest stream updates the digest while reading
            }
            byte[] digest = md.digest();
            return convertToString(digest);
        } finally {
            // Closing the digest stream also closes the FileInputStream it wraps.
            if (inputStream != null) {
                inputStream.close();
            }
        }

    }

    private String convertToString(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length);
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits, so dropping the first keeps a leading zero:
            // 0x0a gives 266, "10a", then "0a"; byte -1 masks to 255, gives "1ff", then "ff".
            String toHexString = Integer.toString((digest[i] & 0xff) + 0x100, 16);
            sb.append(toHexString.substring(1));
        }
        return sb.toString();
    }
}
