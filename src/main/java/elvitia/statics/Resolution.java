package elvitia.statics;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.VBox;

public class Resolution {
    public static final Resolution uiLoader = new Resolution();

    /// path: the FXML view on the classpath, as "elvitia/utility/view_norm/stage_message.fxml"
    public VBox loadVBOX(String path) throws IOException {
        // No leading slash, because ClassLoader.getResource resolves from the classpath root.
        return FXMLLoader.load(Resolution.class.getClassLoader().getResource(path));
    }
}
