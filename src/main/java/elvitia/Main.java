/*
 * Starts the JavaFX program. It records the stage and run folder in Container, then loads the
 * texts and settings. It builds the main window from main.fxml with the stylesheet, shows it, and
 * then starts the connections through the home controller. On exit it calls
 * LoginUtilities.stopGoProcess.
 */
package elvitia;

import elvitia.lang.LangLoader;
import elvitia.statics.Container;
import elvitia.statics.ProfileHelper;
import elvitia.utility.LoginUtilities;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {
    @Override
    public void start(Stage stage) throws Exception {
        // Container.run_path must be set before ProfileHelper.load, which resolves
        // settings.properties against it.
        Container.stage = stage;
        Container.run_path = System.getProperty("user.dir");
        LangLoader.load();
        ProfileHelper.load();

        FXMLLoader loader = new FXMLLoader(Main.class.getResource("/elvitia/view_norm/main.fxml"));
        Scene scene = new Scene(loader.load());
        scene.getStylesheets().add(ProfileHelper.getStyle());
        Container.controller = loader.getController();
        stage.setTitle("Elvitia");
        stage.setScene(scene);
        stage.show();
        Container.controller.homeCr.connect();
    }

    @Override
    public void stop() {
        new LoginUtilities().stopGoProcess();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
