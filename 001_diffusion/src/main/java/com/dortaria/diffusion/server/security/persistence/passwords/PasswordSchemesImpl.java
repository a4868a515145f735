package com.dortaria.diffusion.server.security.persistence.passwords;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.jcip.annotations.Immutable;

/**
 * The password schemes of the system authentication store: a password is kept as a salted
 * PBKDF2 (HMAC-SHA256) hash, {@code SALT$HASH} in base 64, never as plain text.
 */
@Immutable
public final class PasswordSchemesImpl {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int ITERATIONS = 100_000;

    /** @return the salted hash of the password */
    public static String hash(String password) {
        final byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        final Base64.Encoder b64 = Base64.getEncoder();
        return b64.encodeToString(salt) + "$" + b64.encodeToString(pbkdf2(password, salt));
    }

    /** @return whether the password has the hash; false for a null password or hash */
    public static boolean verify(String password, String hash) {
        if (password == null || hash == null) {
            return false;
        }
        final String[] parts = hash.split("\\$", 2);
        final Base64.Decoder b64 = Base64.getDecoder();
        return MessageDigest.isEqual(b64.decode(parts[1]), pbkdf2(password, b64.decode(parts[0])));
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
