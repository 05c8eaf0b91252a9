/*
 * Holds the program's settings in one Properties object loaded from the run folder. At load it
 * copies some of them into fields here and in Container. load needs Container.run_path set first,
 * and until it runs get returns only empty strings. setIp is the only writer and saves the whole
 * set back to the same file.
 */
package elvitia.statics;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/// The settings: settings.properties in the folder the program runs from
public class ProfileHelper {
    public static int myRole;
    public static int myID;
    public static String myOfficer;

    private static final Properties settings = new Properties();

    private static Path settingsFile() {
        return Path.of(Container.run_path, "settings.properties");
    }

    public static void load() throws IOException {
        try (Reader reader = Files.newBufferedReader(settingsFile())) {
            settings.load(reader);
        }
        // Missing numeric keys read as "" and go through Container.parseInt.
        myRole = Container.parseInt(get("my_role"));
        myID = Container.parseInt(get("my_id"));
        myOfficer = get("my_officer");
        Container.db_port = Container.parseInt(get("db_port"));
        Container.ORG = get("ORG");
        Container.RND = get("RND");
    }

    /**
     * Never returns null: a missing key gives the empty string, which callers such as
     * HomeController test with isEmpty.
     */
    public static String get(String key) {
        return settings.getProperty(key, "");
    }

    /// Keeps the manager's address for the next start
    public static void setIp(String ip) {
        settings.setProperty("admin_ip", ip);
        // Rewrites the whole file from the in-memory settings; on a write failure the error is
        // logged and the new address stays in memory only.
        try (Writer writer = Files.newBufferedWriter(settingsFile())) {
            settings.store(writer, null);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    public static String getStyle() {
        // External URL form, as Scene stylesheets take it.
        return ProfileHelper.class.getResource("/elvitia/style.css").toExternalForm();
    }

    public static String getTimeZone() {
        return get("time_zone");
    }

    /// "HH:mm:ss": the start of the business's 24-hour period
    public static String getPeriodStart() {
        return get("period_start");
    }
}
