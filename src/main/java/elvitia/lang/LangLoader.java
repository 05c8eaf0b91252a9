/*
 * Reads the language file from the classpath into texts, an array indexed by the number each line
 * carries, so callers look texts up by index.
 */
package elvitia.lang;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class LangLoader {
    public static String[] texts;

    /// Loads the language file: lines of "index=text"
    public static void load() throws IOException {
        Properties lang = new Properties();
        // Read through a UTF-8 Reader, because Properties.load on a raw stream would decode
        // ISO-8859-1.
        try (Reader reader = new InputStreamReader(LangLoader.class.getResourceAsStream("/elvitia/lang/en.txt"), StandardCharsets.UTF_8)) {
            lang.load(reader);
        }
        // The length is the largest key plus one: keys 0, 5 and 12 give 13 slots, the unused ones
        // null. An empty file gives 0, and a key that is not an integer throws
        // NumberFormatException.
        int size = lang.stringPropertyNames().stream().mapToInt(Integer::parseInt).max().orElse(-1) + 1;
        texts = new String[size];
        for (String key : lang.stringPropertyNames())
            texts[Integer.parseInt(key)] = lang.getProperty(key);
    }
}
