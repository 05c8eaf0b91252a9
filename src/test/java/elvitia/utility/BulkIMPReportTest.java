/*
 * Exercises the bulk report import dialog and two report utilities against the running app and its
 * database, which TestApp starts once for the class. Helpers insert persons and reports directly,
 * read one column back through a parameterised query, and drive the import on the FX thread, then
 * poll until the main window's "#wait" node is hidden before checking rows. Each test tags its
 * rows with a nanoTime-based internal number or client id, so queries match only the rows that
 * test created even though the database is shared.
 */
package elvitia.utility;

import elvitia.TestApp;
import elvitia.model.WhereSQL;
import elvitia.report_utilities.CopyReport;
import elvitia.report_utilities.Recalculation;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Pair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static elvitia.TestApp.fire;
import static elvitia.TestApp.mouse;
import static elvitia.TestApp.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BulkIMPReportTest {
    /**
     * JUnit gives each test a fresh temporary directory, which holds the CSV files written below.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    static String unique() {
        // Used as a suffix for surnames, internal numbers and client ids so that rows from other
        // tests or earlier runs never match a test's queries.
        return String.valueOf(System.nanoTime());
    }

    static int person(String given_name, String surname, String country) throws SQLException {
        // Occupation and birth date are fixed because the import copies them into the subject
        // answers checked in the UTF-16 test; the generated person id is returned.
        return DBHandler.insertReturnID("persons", List.of(new Pair<>("given_name", given_name), new Pair<>("surname", surname),
                new Pair<>("country", country), new Pair<>("occupation", "Clerk"), new Pair<>("birth_date", "1980-02-03")), null);
    }

    static List<String> column(String sql, Object... values) throws SQLException {
        var statement = DBHandler.dbc.prepareStatement(sql);
        // JDBC parameters are 1-based, hence i + 1.
        for (int i = 0; i < values.length; i++)
            statement.setObject(i + 1, values[i]);
        List<String> result = new ArrayList<>();
        try (ResultSet rs = statement.executeQuery()) {
            // Only the first column of each row is kept, as a string, so numbers and NULLs come
            // back as text or null.
            while (rs.next())
                result.add(rs.getString(1));
        }
        return result;
    }

    /// Opens the dialog from the main window's command
    static Stage openDialog() throws Exception {
        // lookup returns the first node with the "button" style class in the main window, which is
        // the command that opens the import dialog.
        fire(Container.stage.getScene().getRoot().lookup(".button"), new ActionEvent());
        // If several windows contain "#importt", the reduce keeps the last one in the window list.
        return onFx(() -> (Stage) Window.getWindows().stream()
                .filter(window -> window.getScene().getRoot().lookup("#importt") != null).reduce((first, last) -> last).orElseThrow());
    }

    /// Imports the file as the dialog's import does once the file is chosen, with that date format
    static void importFile(File file, int date_format) throws Exception {
        BulkIMPReport bulk = new BulkIMPReport();
        onFx(() -> {
            bulk.showImportReport();
            bulk.date_format.getSelectionModel().select(date_format);
            bulk.importReports(file);
            return null;
        });
        // The queries that follow only see the imported rows once this wait has passed.
        TestApp.await(() -> !Container.stage.getScene().lookup("#wait").isVisible());
    }

    @Test
    void dialogOpensFromTheMainWindowAndCloses() throws Exception {
        Stage dialog = openDialog();
        StackPane close = (StackPane) dialog.getScene().getRoot().lookup("#nav_close");
        ImageView image = (ImageView) close.getChildren().get(0);
        fire(close, mouse(MouseEvent.MOUSE_ENTERED));
        assertTrue(image.getImage().getUrl().endsWith("close_white.png"));
        fire(close, mouse(MouseEvent.MOUSE_EXITED));
        assertTrue(image.getImage().getUrl().endsWith("close_gray.png"));
        ChoiceBox<?> formats = (ChoiceBox<?>) dialog.getScene().getRoot().lookup("#date_format");
        // The item index is the date_format value passed to importFile, so 0 reads month/day/year
        // and 3 reads year/month/day with slashes.
        assertEquals(List.of("01/30/2025", "2025-01-30", "30/01/2025", "2025/01/30"), formats.getItems());
        fire(close, mouse(MouseEvent.MOUSE_CLICKED));
        assertFalse(dialog.isShowing());
    }

    @Test
    void importsReportsFromUtf16File() throws Exception {
        String requester = "Req" + unique(), beneficiary = "Ben" + unique(), internal = unique();
        int client = person("Ann", requester, "Canada");
        int benef = person("Bob", beneficiary, "Iran");
        // The default sender and receiver are inserted only when no person already carries the
        // flag, so repeated runs don't add duplicates.
        if (column("SELECT id FROM persons WHERE def_sen=1").isEmpty())
            DBHandler.insert("persons", List.of(new Pair<>("given_name", "Default"), new Pair<>("surname", "Sender"), new Pair<>("def_sen", 1)));
        if (column("SELECT id FROM persons WHERE def_rec=1").isEmpty())
            DBHandler.insert("persons", List.of(new Pair<>("given_name", "Default"), new Pair<>("surname", "Receiver"), new Pair<>("def_rec", 1)));

        // The first line is a header and is not imported; amounts use quoted thousands separators,
        // the second row uses a 12-hour time and the third an IRR amount.
        String csv = "Transaction number,Type,...\n"
                + internal + ",EFTO,\"15,000.00\",CAD,1,\"10,800.00\",USD,1.38,\"14,904.00\",25,0,Outgoing,Cash,01/30/2025 14:05,Ann "
                + requester + ",Bob " + beneficiary + ",R1,111,Personal,,R2,222,Personal,,1,In person\n"
                + internal + "2,EFTI,\"90,000\",USD,1.35,\"120,000.00\",CAD,1,,,1,Deposit,Wire,01/30/2025 2:10 PM,Ann " + requester
                + ",,,,,,,,,\n"
                + internal + "3,EFTI,\"100,000,000\",IRR,0.00003,\"3,000.00\",CAD,1,,,0,Deposit,Wire,01/30/2025 15:00,Ann " + requester
                + ",,,,,,,,,\n";
        File file = folder.resolve("reports.csv").toFile();
        // The text is encoded as UTF-16LE and prefixed with the FF FE byte order mark, so the
        // import has to recognise that encoding from the mark.
        byte[] text = csv.getBytes(StandardCharsets.UTF_16LE);
        byte[] bytes = new byte[text.length + 2];
        bytes[0] = (byte) 0xFF;
        bytes[1] = (byte) 0xFE;
        System.arraycopy(text, 0, bytes, 2, text.length);
        Files.write(file.toPath(), bytes);
        importFile(file, 0);
        // Three CSV rows are reported as 3 added, although the EFTO row produces two report rows
        // (checked next), giving four rows in total.
        TestApp.closeSnack("3 Report(s) added");

        List<String> efto = column("SELECT id FROM reports WHERE internal=? ORDER BY id", internal);
        assertEquals(2, efto.size());
        // Ordered by id, the first row is the form type 2 EFTO report and the second the form type
        // 3 report that shares its reference.
        int efto_id = Integer.parseInt(efto.get(0)), lctr_id = Integer.parseInt(efto.get(1));
        // "15,000.00" is stored as 15000.00 with the separators dropped, and client and
        // beneficiary ids take the form ",<id>P".
        assertEquals(List.of("2|Finalized|EFTO" + efto_id + "|15000.00|," + client + "P|," + benef + "P|1",
                        "3|Finalized|EFTO" + efto_id + "|15000.00|," + client + "P|," + benef + "P|1"),
                column("SELECT CONCAT_WS('|', formtype_id, status, refrence, CAD, client_id, benef_id, concatenated) FROM reports WHERE internal=? ORDER BY id", internal));
        // The last CSV field, "In person", ends up as the answer to form 512 on part 2 of the form
        // type 3 report.
        assertEquals(List.of("In person"), column("SELECT a.answer FROM answers a JOIN report_pages p ON p.id=a.page_id "
                + "WHERE p.report_id=? AND p.form_part=2 AND a.form_id=512", lctr_id));
        assertEquals(List.of("790", "867", "832", "837"), column("SELECT s.rpform_id FROM subjs s JOIN report_pages p ON p.id=s.page_id "
                + "WHERE p.report_id=? ORDER BY s.id", efto_id));
        // Subject 867 holds the requester read from the CSV name plus the person's stored birth
        // date, occupation and country, in this order.
        assertEquals(List.of(requester, "Ann", "1980-02-03", "Clerk", "Canada"), column("SELECT sa.answer FROM subj_answers sa JOIN subjs s ON s.id=sa.subj_id "
                + "JOIN report_pages p ON p.id=s.page_id WHERE p.report_id=? AND s.rpform_id=867 ORDER BY sa.id", efto_id));
        // 71.00 equals 15,000.00 − 14,904.00 − the 25.00 fee, and the fee row comes first.
        assertEquals(List.of("Fee|2|25.00", "EFTO|1|71.00"), column("SELECT CONCAT_WS('|', title, type, cad) FROM proloss WHERE report_id=? ORDER BY id", efto_id));

        // "2:10 PM" under format 0 becomes 14:10:00.
        assertEquals(List.of("2025-01-30 14:10:00|EFTI"), column("SELECT CONCAT_WS('|', date_time_transaction, LEFT(refrence, 4)) FROM reports WHERE internal=?", internal + "2"));
        assertNotNull(column("SELECT pep_check FROM persons WHERE id=?", client).get(0));
        assertNotNull(column("SELECT refrence FROM reports WHERE internal=? AND refrence LIKE 'IR2020-EFTI%'", internal + "3").get(0));

        assertTrue(onFx(() -> ((javafx.scene.control.ListView<?>) Container.stage.getScene().lookup("#reports")).getItems()
                .stream().anyMatch(item -> item.toString().startsWith("EFTO" + efto_id))));
        assertTrue(onFx(() -> ((javafx.scene.control.ListView<?>) Container.stage.getScene().lookup("#persons")).getItems()
                .contains("Bob   " + beneficiary)));
    }

    @Test
    void readsEachDateFormat() throws Exception {
        String[] dates = {"1/30/2025 9:05", "2025-01-30 9:05", "30/01/2025 9:05", "2025/1/30 9:05"};
        for (int format = 0; format < dates.length; format++) {
            String internal = unique();
            Path file = folder.resolve(format + ".csv");
            // The leading "header" line must not become a report; only the data row is expected in
            // the database.
            Files.writeString(file, "header\n" + internal + ",EFTI,100,USD,1.35,135,CAD,1,,,0,Deposit,Wire," + dates[format] + ",,,,,,,,,,\n");
            importFile(file.toFile(), format);
            // Single-digit months and hours such as "1/30" and "9:05" are accepted in every format
            // and come out as 09:05:00.
            assertEquals(List.of("2025-01-30 09:05:00"), column("SELECT date_time_transaction FROM reports WHERE internal=?", internal));
        }
    }

    @Test
    void readsEveryRowOfAFileWithoutHeaderDateOrAmount() throws Exception {
        String internal = unique();
        Path file = folder.resolve("gaps.csv");
        // Row 2 has no amount, row 1 no date and row 3 no converted amount; the first line is
        // data, not a header.
        Files.writeString(file, internal + "2,EFTO,,USD,,80,USD,1,,,0,Outgoing,Cash,01/30/2025 9:05,,,,,,,,,,\n"
                + internal + "1,EFTI,100,USD,1.35,135,CAD,1,,,0,Deposit,Wire,,,,,,,,,,,\n"
                + internal + "3,EFTI,100,USD,1.35,,CAD,1,,,0,Deposit,Wire,01/30/2025 9:05,,,,,,,,,,\n");
        importFile(file.toFile(), 0);
        // Only the row without a date is dropped, so 2 of the 3 rows are added.
        TestApp.closeSnack("2 Report(s) added");
        // The "_" wildcard matches exactly one trailing character, which selects the three
        // suffixed internals of this test only.
        assertEquals(List.of(internal + "2", internal + "3"), column("SELECT internal FROM reports WHERE internal LIKE ? ORDER BY id", internal + "_"));

        File missing = folder.resolve("missing.csv").toFile();
        importFile(missing, 0);
        // A missing file is not an error for the test: the exception text is shown in the snack.
        TestApp.closeSnack("java.io.FileNotFoundException: " + missing + " (No such file or directory)");
    }

    @Test
    void downloadsTheSampleToTheFirstFreeName() throws Exception {
        for (int n = 1; n <= 2; n++) {
            Stage dialog = openDialog();
            // Each click copies the bundled reports.xlsx into the root folder under the first free
            // reports_<n>.xlsx name, so the second pass writes reports_2 because reports_1 now
            // exists, and then closes the dialog.
            fire(dialog.getScene().getRoot().lookup("#download"), mouse(MouseEvent.MOUSE_CLICKED));
            assertArrayEquals(Files.readAllBytes(TestApp.run_path.resolve("reports.xlsx")),
                    Files.readAllBytes(Path.of(FileHelper.rootFolder(), "reports_" + n + ".xlsx")));
            assertFalse(dialog.isShowing());
        }
    }

    /**
     * Inserts a Finalized report with the given fields; client and beneficiary ids are strings in
     * the ",<id>P" form used by the import.
     */
    static int report(int formtype, String client_id, String benef_id, String date_time, String cad) throws SQLException {
        return DBHandler.insertReturnID("reports", List.of(new Pair<>("formtype_id", formtype), new Pair<>("client_id", client_id),
                new Pair<>("benef_id", benef_id), new Pair<>("date_time_transaction", date_time), new Pair<>("CAD", cad),
                new Pair<>("status", "Finalized")), null);
    }

    @Test
    void copyReportCopiesPagesAndAnswersIntoTheOtherFormType() throws Exception {
        int report_id = report(2, "", "", "2025-01-30 10:00:00", "500");
        for (int form_part : new int[]{1, 2}) {
            int page_id = DBHandler.insertReturnID("report_pages", List.of(new Pair<>("report_id", report_id), new Pair<>("form_part", form_part)), null);
            DBHandler.insert("answers", List.of(new Pair<>("page_id", page_id), new Pair<>("form_id", 700 + form_part), new Pair<>("answer", "A" + form_part)));
        }
        // Passing 1 while the report's form type is 2 yields no copy and a new id of 0.
        assertEquals(0, new CopyReport(report_id, 1, 3).getNew_reportID());

        // The copy gets form type 3 and Draft status, keeps CAD and the transaction time, and has
        // one page per form part with its answer.
        int copy_id = new CopyReport(report_id, 2, 3).getNew_reportID();
        assertEquals(List.of("3|Draft|500|2025-01-30 10:00:00"),
                column("SELECT CONCAT_WS('|', formtype_id, status, CAD, date_time_transaction) FROM reports WHERE id=?", copy_id));
        assertEquals(List.of("1|701|A1", "2|702|A2"), column("SELECT CONCAT_WS('|', p.form_part, a.form_id, a.answer) FROM report_pages p "
                + "JOIN answers a ON a.page_id=p.id WHERE p.report_id=? ORDER BY p.form_part", copy_id));
    }

    @Test
    void recalculationConcatenatesPeriodsReachingTenThousand() throws Exception {
        String id = "," + unique() + "P";
        // The period starts at 08:00, so this 07:59:59 report falls outside it and stays 0.
        int before_start = report(1, id, "", "2025-02-01 07:59:59", "6000");
        int at_start = report(1, id, "", "2025-02-01 08:00:00", "6000");
        int next_morning = report(2, id, "", "2025-02-02 07:00:00", "4000");
        // A report with an empty CAD in the same period is still marked 1.
        int no_rate = report(2, id, "", "2025-02-02 07:30:00", "");
        // This report's client is a different id, but its beneficiary is id, and it is marked -1.
        int other_client = report(1, id + "X", id, "2025-02-01 09:00:00", "9999.99");
        new Recalculation().recalculate(id, true);
        // 6000 at 08:00 plus 4000 the next morning reaches 10,000 within one period, so those
        // reports are marked 1.
        assertEquals(List.of("0", "1", "1", "1", "-1"), column("SELECT concatenated FROM reports WHERE id IN (?,?,?,?,?) ORDER BY id",
                before_start, at_start, next_morning, no_rate, other_client));
        // Recalculating with false sets the beneficiary-side report from -1 to 0.
        new Recalculation().recalculate(id, false);
        assertEquals(List.of("0"), column("SELECT concatenated FROM reports WHERE id=?", other_client));
    }
}
