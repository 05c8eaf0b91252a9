package elvitia.statics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileHelper {
    /// The folder that holds the user's files
    public static String rootFolder() {
        // mkdirs on each call makes sure the folder exists and leaves an existing one as is.
        File folder = new File(System.getProperty("user.home"), "Elvitia");
        folder.mkdirs();
        return folder.getPath();
    }

    public static void copier(String source, String folder, String name) {
        try {
            // Without a replace option an existing target fails the copy, and that is only logged.
            Files.copy(Path.of(source), Path.of(folder, name));
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /// Opens the file, or the folder when folder is true, in the system's own program
    public static void openFile(String path, boolean folder) {
        String os = System.getProperty("os.name").toLowerCase();
        // Chosen from os.name.
        String opener = os.contains("win") ? "explorer" : os.contains("mac") ? "open" : "xdg-open";
        try {
            new ProcessBuilder(opener, path).start();
        } catch (IOException e) {
            Logger.log(false, e);
        }
    }
}
