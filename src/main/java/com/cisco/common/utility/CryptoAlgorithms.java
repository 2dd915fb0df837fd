/*
 * Utility hashing and randomness helpers. Byte arrays are digested with SHA-1 or SHA-256 and
 * rendered as uppercase hex by bytesToHexString. Random values come from a fresh SecureRandom on
 * each call, returned as a decimal string or as big-endian bytes. Each hash method logs a lookup
 * or update failure and returns null instead of throwing.
 */
package com.cisco.common.utility;

import com.cisco.common.logging.AppLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class CryptoAlgorithms {

    /**
     * A null input makes update throw a NullPointerException, which is caught, so the caller gets
     * null rather than an exception.
     */
    public static String hashToHexString(byte[] clearTextBytes) {
        String encoded = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.reset();
            md.update(clearTextBytes);

            byte[] digestedBytes = md.digest();
            // SHA-1 yields 20 bytes, so a successful result is always 40 hex characters.
            encoded = bytesToHexString(digestedBytes);
        } catch (NoSuchAlgorithmException e) {
            AppLog.error(CryptoAlgorithms.class, "hashToHexString: failed to get SHA1 algorithm: " + e);
        } catch (NullPointerException e) {
            AppLog.error(CryptoAlgorithms.class, "hashToHexString: failed to update bytes: " + e);
        }

        return encoded;
    }

    public static String sha256HashToHexString(byte[] clearTextBytes) {
        String encoded = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA256");
            md.reset();
            md.update(clearTextBytes);

            byte[] digestedBytes = md.digest();
            // SHA-256 yields 32 bytes, giving a 64-character hex string.
            encoded = bytesToHexString(digestedBytes);
        } catch (NoSuchAlgorithmException e) {
            AppLog.error(CryptoAlgorithms.class, "hashToHexString: failed to get SHA256 algorithm: " + e);
        } catch (NullPointerException e) {
            AppLog.error(CryptoAlgorithms.class, "hashToHexString: failed to update bytes: " + e);
        }

        return encoded;
    }


    /**
     * Null input returns null, and an empty array returns an empty string.
     */
    public static String bytesToHexString(byte[] bytes) {
        String hexString = null;
        
        if (bytes != null) {
            StringBuilder hexStringBuilder = new StringBuilder(bytes.length * 2);
 
            for (byte b : bytes) {
                // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and then "FF".
                // Byte 10 gives "a", uppercased to "A".
                String hex = Integer.toHexString(( b & 0xFF)).toUpperCase();
                // Single-digit values are left-padded so every byte takes two characters, for
                // example "A" becomes "0A".
                if (hex.length() < 2) {
                   hexStringBuilder.append("0");
                }
                hexStringBuilder.append(hex);
            }
            hexString = hexStringBuilder.toString();
        }
        return hexString;
    }
	
	  /*
     * No-arg helper method returning a random number as byte[]
*/
static byte[] GetRandomBytes () {
     // toByteArray gives minimal big-endian two's-complement bytes, so 255 becomes {0x00, 0xFF}.
     return BigInteger.valueOf(getRandomInt()).toByteArray();
}


/**
 * This api will return a String representation of random number between 0 and
 * Integer.MAX_VALUE
 * **/
static String GetRandomString() {
	return Integer.toString(getRandomInt());
}
/**
 * 
 * @return: 
 * 		It will return a random non-negative integer value between 0 and Integer.MAX_VALUE 
 */
private static int getRandomInt() {
		SecureRandom secureRandom = new SecureRandom();
		int randomInt = secureRandom.nextInt(Integer.MAX_VALUE);
		// The second draw is bounded by the first, so the result is strictly below randomInt.
		int secondRandomInt = secureRandom.nextInt(randomInt);
		return Math.abs(secondRandomInt); 
}	
}
