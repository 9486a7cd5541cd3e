package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A password that is stored encrypted and can be turned back into its plain text.
 */
public class TwoWayPassword {

	private static final SecretKeySpec KEY = new SecretKeySpec("emds.cellcom.key".getBytes(StandardCharsets.UTF_8), "AES");

	private final String password;

	private TwoWayPassword(String password) {
		this.password = password;
	}

	public static TwoWayPassword createFromData(String plainText) {
		return new TwoWayPassword(plainText);
	}

	public static TwoWayPassword createFromEncryptedData(String encrypted) throws EpiBaseException {
		return new TwoWayPassword(new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8));
	}

	/**
	 * @return the plain text
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the encrypted text, as stored
	 */
	public String getEncryptedPassword() throws EpiBaseException {
		return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, password.getBytes(StandardCharsets.UTF_8)));
	}

	private static byte[] crypt(int mode, byte[] data) throws EpiBaseException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, KEY);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new TechnicalException("Failed to encrypt or decrypt a password", e, false);
		}
	}

	/**
	 * Equal to a password or a plain text string of the same text
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof TwoWayPassword) {
			return password.equals(((TwoWayPassword) other).password);
		}
		return password.equals(other);
	}

	@Override
	public int hashCode() {
		return password.hashCode();
	}
}
