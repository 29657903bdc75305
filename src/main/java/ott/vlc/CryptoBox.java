/*
 * Seals data under a password: key derives an AES key from a random salt, seal encrypts with
 * AES-GCM and writes magic, 16-byte salt, 12-byte IV and ciphertext with its 128-bit tag, and open
 * reads that layout back and decrypts. Derived keys are zeroed after each use.
 */
package ott.vlc;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Caja local: deriva la clave de la contraseña y cifra con AES-GCM. */
public final class CryptoBox {
  private static final int MAGIC = 0x4F545431;
  public static final int LIMIT = 2 * 1024 * 1024;
  public static final int ROUNDS = 150_000;

  /**
   * Derives 256 bits over ROUNDS iterations with the named key factory; the spec's password copy
   * is cleared even if derivation throws.
   */
  static byte[] key(char[] password, byte[] salt) throws Exception {
    PBEKeySpec spec = new PBEKeySpec(password, salt, ROUNDS, 256);
    try { return SecretKeyFactory.getInstance("").generateSecret(spec).getEncoded(); }
    finally { spec.clearPassword(); }
  }

  public static byte[] seal(char[] password, byte[] plain) throws Exception {
    // Passwords must be 6 to 256 characters and plaintext at most LIMIT, 2,097,152 bytes.
    if (password.length < 6 || password.length > 256 || plain.length > LIMIT) throw new IllegalArgumentException();
    byte[] salt = new byte[16], iv = new byte[12];
    SecureRandom random = new SecureRandom();
    random.nextBytes(salt);
    random.nextBytes(iv);
    byte[] raw = key(password, salt);
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"), new GCMParameterSpec(128, iv));
      cipher.updateAAD(new byte[]{});
      byte[] data = cipher.doFinal(plain);
      // Output is 48 bytes longer than the input: a 100-byte plaintext gives 4 + 16 + 12 + 116 =
      // 148 bytes.
      return ByteBuffer.allocate(4 + salt.length + iv.length + data.length).putInt(MAGIC).put(salt).put(iv).put(data).array();
    } finally { Arrays.fill(raw, (byte) 0); }
  }

  public static byte[] open(char[] password, byte[] sealed) throws Exception {
    // 48 is the sealed size of an empty plaintext, the smallest valid input.
    if (password.length < 6 || password.length > 256 || sealed.length < 48 || sealed.length > LIMIT + 48) throw new IllegalArgumentException();
    ByteBuffer input = ByteBuffer.wrap(sealed);
    if (input.getInt() != MAGIC) throw new IllegalArgumentException();
    // The ciphertext is whatever remains after the magic and the 28 bytes of salt and IV.
    byte[] salt = new byte[16], iv = new byte[12], data = new byte[input.remaining() - 28];
    input.get(salt);
    input.get(iv);
    input.get(data);
    byte[] raw = key(password, salt);
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw, "AES"), new GCMParameterSpec(128, iv));
      cipher.updateAAD(new byte[]{});
      // A wrong password or altered data fails tag verification here and throws instead of
      // returning bytes.
      return cipher.doFinal(data);
    } finally { Arrays.fill(raw, (byte) 0); }
  }
}
