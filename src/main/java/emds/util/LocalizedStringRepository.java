package emds.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Texts by their keys, from the resource LocalizedStrings.properties.
 */
public class LocalizedStringRepository {

	private static final Properties texts = new Properties();

	static {
		try (InputStream in = LocalizedStringRepository.class.getResourceAsStream("LocalizedStrings.properties")) {
			texts.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return the text of the key with the arguments filled in, or the key itself when it has no text
	 */
	public static String get(String key, Object... args) {
		String text = texts.getProperty(key);
		return text == null ? key : MessageFormat.format(text, args);
	}
}
