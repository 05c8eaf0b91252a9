/*
 * start is guarded by run_path, so every test class may call it while only the first call does the
 * work. The manager and officer processes come first so their ports answer before the program
 * connects. A temporary folder with settings follows, then the FX toolkit and Main. The other
 * helpers run code on the FX thread and block for its result, fire synthetic events, and poll for
 * a condition or for a popup with a given text.
 */
package elvitia;

import elvitia.statics.Container;
import elvitia.statics.DBHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.fail;

/// The program as its user starts it, once for all tests: the manager and officer stand-ins, then Main with settings
/// that point at them on this machine, from a folder of its own
public class TestApp {
    public static Path run_path;
    public static Process manager, officer;

    /**
     * synchronized together with the run_path check, so concurrent or repeated calls start one
     * program only.
     */
    public static synchronized void start() throws Exception {
        if (run_path != null)
            return;
        manager = standIn("manager", "127.0.0.2", 20241);
        officer = standIn("officer", "127.0.0.1", 20240);
        // Kills both processes when the test JVM exits, as nothing else stops them.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            manager.destroy();
            officer.destroy();
        }));

        run_path = Files.createTempDirectory("elvitia");
        // Appends the test addresses to the project's settings.properties. With admin_ip set,
        // connect skips findAdmin, and a repeated key overrides an earlier one when Properties
        // loads.
        Files.writeString(run_path.resolve("settings.properties"), Files.readString(Path.of("settings.properties"))
                + "\nadmin_ip=127.0.0.2\nbroadcast=127.0.0.2\nofficer_ip=127.0.0.1\nperiod_start=08:00:00\n");
        Files.copy(Path.of("reports.xlsx"), run_path.resolve("reports.xlsx"));
        // Both are set before Main starts: Main reads user.dir into Container.run_path and
        // FileHelper.rootFolder builds under user.home, so the program works in the temporary
        // folder.
        System.setProperty("user.dir", run_path.toString());
        System.setProperty("user.home", run_path.toString());

        // Starts the FX toolkit with no work of its own; Platform.startup may run only once per
        // JVM, which the guard above ensures.
        Platform.startup(() -> {
        });
        onFx(() -> {
            new Main().start(new Stage());
            return null;
        });
        // Waits until the database connection is set and the home view shows file_ok.
        await(() -> DBHandler.dbc != null && Container.controller.homeCr.file_ok.isVisible());
    }

    /// Starts a stand-in from stubs/ and waits for its port
    public static Process standIn(String role, String host, int port) throws Exception {
        // Runs stubs/standins.py with python3 from the working folder, then polls host and port
        // with 200 ms connection attempts until one succeeds.
        Process process = new ProcessBuilder("python3", "stubs/standins.py", role).inheritIO().start();
        await(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), 200);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return process;
    }

    /**
     * Queues the task on the FX thread and blocks until it returns; a thrown error comes back
     * wrapped in ExecutionException. Called from the FX thread itself it would wait forever, since
     * the queued task could not run.
     */
    public static <T> T onFx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get();
    }

    /**
     * A primary-button event at 0,0 with click count 1, primary button down, no modifier keys and
     * no pick result.
     */
    public static MouseEvent mouse(EventType<MouseEvent> type) {
        return new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    public static void fire(Node target, Event event) throws Exception {
        onFx(() -> {
            Event.fireEvent(target, event);
            return null;
        });
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 seconds, then fails the test.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean())
                return;
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /// Waits for the message popup that shows text and returns it
    public static Stage awaitSnack(String text) throws Exception {
        // An array so the lambda can hand the found stage out.
        Stage[] snack = new Stage[1];
        await(() -> {
            try {
                // The window list is read on the FX thread. A window matches when its root is a
                // VBox whose first child is a Label with exactly text. Any exception counts as not
                // found yet, so polling continues.
                snack[0] = onFx(() -> (Stage) Window.getWindows().stream().filter(window -> window.getScene() != null
                        && window.getScene().getRoot() instanceof VBox box && !box.getChildren().isEmpty()
                        && box.getChildren().get(0) instanceof Label label && text.equals(label.getText())).findFirst().orElse(null));
            } catch (Exception e) {
                return false;
            }
            return snack[0] != null;
        });
        return snack[0];
    }

    /// Waits for the snack and closes it, so that the next wait sees a new one
    public static void closeSnack(String text) throws Exception {
        Stage snack = awaitSnack(text);
        onFx(() -> {
            snack.close();
            return null;
        });
    }
}
