/*
 * Launches the external connector with a role argument and keeps the process in
 * Container.go_process; runCounter and runOfficer differ only in that role.
 */
package elvitia.utility;

import elvitia.statics.Container;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/// Starts the Go connector, the command in the settings' go_command, in its role
public class GoManager {
    public void runCounter() {
        run("counter");
    }

    public void runOfficer() {
        run("officer");
    }

    private void run(String role) {
        // go_command is split on single spaces and the role appended last: "./connector -q" with
        // counter becomes [./connector, -q, counter].
        List<String> command = new ArrayList<>(Arrays.asList(ProfileHelper.get("go_command").split(" ")));
        command.add(role);
        try {
            // inheritIO shares the console; a start failure is logged and leaves
            // Container.go_process as it was.
            Container.go_process = new ProcessBuilder(command).inheritIO().start();
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }
}
