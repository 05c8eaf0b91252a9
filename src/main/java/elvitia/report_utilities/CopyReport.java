/*
 * Does all its work in the constructor. It finds the report matching both id and source form type
 * and inserts a copy of that row. It then copies each of the report's pages and, for each page,
 * that page's answers. copyRow drops id so the database assigns a new one, and it overrides only
 * the columns named in its map. getNew_reportID reads the new report's id back; it stays 0 when no
 * report matched.
 */
package elvitia.report_utilities;

import elvitia.model.WhereSQL;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

/// Copies a report of one form type, with its pages and their answers, into a new Draft report of another form type
public class CopyReport {
    private int new_reportID;

    public CopyReport(int report_id, int from_formtype, int to_formtype) {
        try {
            ResultSet report = DBHandler.selectStar("reports",
                    List.of(new WhereSQL("id=", report_id), new WhereSQL("formtype_id=", from_formtype)), 1);
            // No matching report: nothing is copied and new_reportID keeps its default 0.
            if (!report.next())
                return;
            new_reportID = copyRow("reports", report, Map.of("formtype_id", to_formtype, "status", "Draft"));

            ResultSet pages = DBHandler.selectStar("report_pages", List.of(new WhereSQL("report_id=", report_id)), 0);
            // One prepared INSERT ... SELECT is reused per page. Parameter 1 is the new page id
            // and parameter 2 the old one, so every answer row of the old page is duplicated onto
            // the new page.
            try (PreparedStatement statement = DBHandler.dbc.prepareStatement(
                    "INSERT INTO answers (page_id, form_id, answer) SELECT ?, form_id, answer FROM answers WHERE page_id=?")) {
                while (pages.next()) {
                    // copyRow inserts the page first, so its new id exists before the answers are
                    // copied onto it.
                    statement.setInt(1, copyRow("report_pages", pages, Map.of("report_id", new_reportID)));
                    statement.setInt(2, pages.getInt("id"));
                    statement.executeUpdate();
                }
            }
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Builds the column list from the row's metadata labels, so keys in changes must match those
     * labels exactly. Example: a report row with formtype_id 1 and changes formtype_id 2, status
     * Draft is inserted with those two replaced and every other column except id as read.
     */
    private int copyRow(String table, ResultSet row, Map<String, Object> changes) throws SQLException {
        List<Pair<String, Object>> columns = new ArrayList<>();
        ResultSetMetaData meta = row.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String name = meta.getColumnLabel(i);
            if (!name.equals("id"))
                columns.add(new Pair<>(name, changes.getOrDefault(name, row.getObject(i))));
        }
        return DBHandler.insertReturnID(table, columns, null);
    }

    public int getNew_reportID() {
        return new_reportID;
    }
}
