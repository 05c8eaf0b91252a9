/*
 * Tests LoginUtilities against manager, officer and database processes that TestApp starts:
 * finding the manager, logging in on the local network, logging in online through a spawned
 * connector process, and connecting to the officer. The ProgressIndicator, ImageView and Button
 * fields are handed to LoginUtilities as its status widgets, so tests wait for ok or retry to
 * become visible. Tests change shared static state in Container and ProfileHelper and set it back
 * afterwards so later tests start from the usual values.
 */
package elvitia.utility;

import elvitia.TestApp;
import elvitia.controllers.HomeController;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.ProfileHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static elvitia.TestApp.await;
import static elvitia.TestApp.closeSnack;
import static elvitia.TestApp.fire;
import static elvitia.TestApp.onFx;
import static elvitia.lang.LangLoader.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginUtilitiesTest {
    ProgressIndicator wait = new ProgressIndicator();
    ImageView ok = new ImageView();
    Button retry = new Button();
    /**
     * The running app's home controller, whose file_ and ofc_ widgets show the manager and officer
     * connection state.
     */
    HomeController home = Container.controller.homeCr;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    LoginUtilities login(String admin_ip) {
        // Both status widgets start hidden so the tests can wait for one of them to appear.
        ok.setVisible(false);
        retry.setVisible(false);
        LoginUtilities login = new LoginUtilities(wait, ok, retry, false);
        // Setting admin_ip directly skips findAdmin; an empty value makes reConnectSockets take
        // the online path.
        login.admin_ip = admin_ip;
        return login;
    }

    static void hide(Node node) throws Exception {
        onFx(() -> {
            node.setVisible(false);
            return null;
        });
    }

    void reConnect(LoginUtilities login) throws InterruptedException {
        // Waits until logging_in is false, so a new reconnect never overlaps one still running.
        await(() -> !login.logging_in);
        login.reConnectSockets();
    }

    @Test
    void findsTheManagerAndKeepsItsAddress() throws Exception {
        Path settings = TestApp.run_path.resolve("settings.properties");
        // With an empty settings file, findAdmin has to search and then writes the address it
        // found back into the file.
        Files.writeString(settings, "");
        LoginUtilities login = new LoginUtilities();
        assertTrue(login.findAdmin());
        assertEquals("127.0.0.2", login.admin_ip);
        assertTrue(Files.readString(settings).contains("admin_ip=127.0.0.2"));
    }

    @Test
    void logsInOnTheLocalNetworkOrShowsWhyNot() throws Exception {
        LoginUtilities login = login("127.0.0.2");
        // An unknown user id gives a snack and no login; the id is reset to 1 for the steps after
        // it.
        ProfileHelper.myID = 99;
        reConnect(login);
        closeSnack("User 99 is not known");
        ProfileHelper.myID = 1;

        // With the database port changed to 3399 the login fails, shows texts[274] and the retry
        // button; the port is then restored.
        Container.db_port = 3399;
        reConnect(login);
        closeSnack(texts[274]);
        await(retry::isVisible);
        Container.db_port = 3306;

        // A wrong password still returns true, with texts[596] shown.
        assertTrue(login.reLoginDB("root", "wrong password"));
        closeSnack(texts[596]);

        Connection before = DBHandler.dbc;
        reConnect(login);
        await(ok::isVisible);
        // A successful reconnect replaces DBHandler.dbc with a new connection.
        assertNotSame(before, DBHandler.dbc);
        assertTrue(DBHandler.dbc.isValid(2));
    }

    @Test
    void droppedOrUnreachableManagerShowsRetryThatConnectsOnceItIsUp() throws Exception {
        hide(home.file_ok);
        fire(home.file_retry, new ActionEvent());
        await(home.file_ok::isVisible);
        // Killing the manager makes the home screen show retry and hide ok.
        TestApp.manager.destroy();
        await(() -> home.file_retry.isVisible() && !home.file_ok.isVisible());

        fire(home.file_retry, new ActionEvent());
        // While the manager is down, retry shows texts[454] and the retry button stays visible.
        closeSnack(texts[454]);
        await(home.file_retry::isVisible);

        // The manager is restarted on the same address and port so that the next retry connects.
        TestApp.manager = TestApp.standIn("manager", "127.0.0.2", 20241);
        fire(home.file_retry, new ActionEvent());
        await(home.file_ok::isVisible);
        assertTrue(DBHandler.dbc.isValid(2));
    }

    @Test
    void logsInOnlineThroughTheConnectorInTheUsersRole() throws Exception {
        LoginUtilities login = login("");
        try {
            Container.ORG = "ORG1";
            ProfileHelper.myRole = 3;
            reConnect(login);
            await(ok::isVisible);
            assertEquals("localhost", login.admin_ip);
            assertTrue(DBHandler.dbc.isValid(2));
            // Role 3 starts the connector with "counter" as its role argument; role 1, below,
            // starts it with "officer".
            assertEquals(List.of("stubs/standins.py", "connector", "counter"), List.of(Container.go_process.info().arguments().orElseThrow()));

            Container.ORG = "NOT-KNOWN";
            ProfileHelper.myRole = 1;
            reConnect(login);
            // An unknown ORG shows texts[594] and then texts[454] before retry appears.
            closeSnack(texts[594]);
            closeSnack(texts[454]);
            await(retry::isVisible);
            Process connector = Container.go_process;
            assertEquals("officer", connector.info().arguments().orElseThrow()[2]);
            login.stopGoProcess();
            // stopGoProcess must end the connector within five seconds.
            assertTrue(connector.waitFor(5, TimeUnit.SECONDS));
        } finally {
            // Restored even when an assertion fails, since later tests rely on an empty ORG and
            // role 3.
            Container.ORG = "";
            ProfileHelper.myRole = 3;
        }
    }

    @Test
    void connectsToTheOfficerOrFallsBackToThisMachine() throws Exception {
        hide(home.ofc_ok);
        Container.officerIP = null;
        fire(home.ofc_retry, new ActionEvent());
        await(() -> home.ofc_ok.isVisible() && "127.0.0.1".equals(Container.officerIP));

        hide(home.ofc_ok);
        Container.officerIP = null;
        // Connecting to an explicit address shows ok but leaves officerIP null.
        new LoginUtilities().connectOfficer("127.0.0.3");
        await(home.ofc_ok::isVisible);
        assertNull(Container.officerIP);

        TestApp.officer.destroy();
        await(() -> home.ofc_retry.isVisible() && !home.ofc_ok.isVisible());
        // The officer is restarted so that later tests find it running.
        TestApp.officer = TestApp.standIn("officer", "127.0.0.1", 20240);
        assertFalse(home.ofc_progress.isVisible());
    }
}
