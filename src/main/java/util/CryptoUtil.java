/*
 * Encrypts and decrypts the passwords kept in the properties file with AES-GCM. The key is the
 * SHA-256 hash of a fixed text, so every run derives the same 256-bit key. gerar outputs the
 * Base64 of a 12-byte IV followed by the ciphertext and its 16-byte tag, and decrypt splits that
 * same layout back apart.
 */
package util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifra as senhas guardadas no alvevio.properties (AES/GCM, IV aleatório, Base64).
 */
public class CryptoUtil {

	/**
	 * GCM works as a stream mode, so no padding is used and the ciphertext is as long as the
	 * input.
	 */
	private static final String ALGORITMO = "AES/GCM/NoPadding";
	/**
	 * decrypt relies on this length to find where the IV ends and the ciphertext starts.
	 */
	private static final int IV_BYTES = 12;

	private static SecretKeySpec chave() throws GeneralSecurityException {
		// SHA-256 gives 32 bytes, which selects AES-256; the key is recomputed on every call.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("alvevio.properties".getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, "AES");
	}

	/** Imprime a forma cifrada da senha, para a propriedade key. */
	public static String gerar(String senha) {
		try {
			byte[] iv = new byte[IV_BYTES];
			// A fresh IV on each call makes the same password encrypt to a different string each
			// time, and every one of them decrypts.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(ALGORITMO);
			// The 128-bit tag is appended by doFinal, adding 16 bytes to the output.
			cipher.init(Cipher.ENCRYPT_MODE, chave(), new GCMParameterSpec(128, iv));
			byte[] cifrado = cipher.doFinal(senha.getBytes(StandardCharsets.UTF_8));
			// A 7-byte password gives 12 + 7 + 16 = 35 bytes, which is 48 Base64 characters.
			String key = Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cifrado.length).put(iv).put(cifrado).array());
			// Printed as a ready "key=..." property line; the tests read it back with the pattern
			// key=(\S+).
			System.out.println("key=" + key);
			return key;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Erro ao cifrar", e);
		}
	}

	public static String decrypt(String cifrado) {
		try {
			// trim tolerates spaces or a line break after the value in the properties file.
			// Invalid Base64 throws IllegalArgumentException, which is caught below.
			byte[] dados = Base64.getDecoder().decode(cifrado.trim());
			Cipher cipher = Cipher.getInstance(ALGORITMO);
			// The IV is read from bytes 0 to 11 of the decoded data. Input shorter than 12 bytes
			// makes this constructor throw IllegalArgumentException.
			cipher.init(Cipher.DECRYPT_MODE, chave(), new GCMParameterSpec(128, dados, 0, IV_BYTES));
			// A wrong key or altered data fails the tag check with AEADBadTagException, which is a
			// GeneralSecurityException and is rethrown as IllegalStateException.
			return new String(cipher.doFinal(dados, IV_BYTES, dados.length - IV_BYTES), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalStateException("Chave inválida no alvevio.properties", e);
		}
	}
}
