/*
 * Drives the main window. When FXML builds it, initialize nests the home view into the bar and
 * keeps that view's controller. The refresh methods refill the three lists from database tables,
 * one string per table row, newest first. The wait indicator and the snack call are thin
 * pass-throughs for other code.
 */
package elvitia.controllers;

import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.utility.BulkIMPReport;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.StringJoiner;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;

/// The main window: its bar with the import command and the home part, the lists of reports, persons and entities
public class MainController {
    /**
     * Set by initialize from the home view's own FXMLLoader, not by injection; Main calls connect
     * on it after the window shows.
     */
    public HomeController homeCr;

    @FXML
    HBox bar;
    @FXML
    ListView<String> reports, persons, entities;
    @FXML
    ProgressIndicator wait;

    @FXML
    void initialize() throws IOException {
        // FXML calls initialize after injecting bar, so the home view can be appended to it here;
        // an IOException from home.fxml fails the main view's load as well.
        FXMLLoader loader = new FXMLLoader(MainController.class.getResource("/elvitia/view_norm/home.fxml"));
        bar.getChildren().add(loader.load());
        homeCr = loader.getController();
    }

    @FXML
    void importReports() {
        new BulkIMPReport().showImportReport();
    }

    public void showSnack(String message) {
        Container.showSnack(message);
    }

    public void showWait() {
        wait.setVisible(true);
    }

    public void dismissWait() {
        wait.setVisible(false);
    }

    public void refreshReports() {
        fill(reports, "reports", List.of("refrence", "date_time_transaction", "CAD", "status"));
    }

    /// type 1: persons, 2: entities
    public void refreshItems(int type) {
        // Any type other than 1, not only 2, fills the entities list.
        if (type == 1)
            fill(persons, "persons", List.of("given_name", "surname"));
        else
            fill(entities, "entities", List.of("entity_name"));
    }

    /**
     * Clears the list, then adds one string per row of the table with no filter or limit. Columns
     * are read by position, so their order in columns is their order in the row. Each value goes
     * through String.valueOf, so a null column shows as "null". Example: given_name Ann and
     * surname Lee give "Ann   Lee". An SQLException is logged with its trace and leaves the rows
     * added so far.
     */
    private void fill(ListView<String> list, String table, List<String> columns) {
        list.getItems().clear();
        // Closing the ResultSet also closes its statement, which DBHandler marks
        // closeOnCompletion.
        try (ResultSet rs = DBHandler.select(table, columns, List.of(), "id desc", 0, null, 0, true)) {
            while (rs.next()) {
                StringJoiner row = new StringJoiner("   ");
                for (int i = 1; i <= columns.size(); i++)
                    row.add(String.valueOf(rs.getString(i)));
                list.getItems().add(row.toString());
            }
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }
}
