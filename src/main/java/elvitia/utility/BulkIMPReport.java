package elvitia.utility;

import elvitia.model.Selecter;
import elvitia.model.WhereSQL;
import elvitia.report_utilities.CopyReport;
import elvitia.report_utilities.Recalculation;
import elvitia.statics.Columns;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

public class BulkIMPReport {
    ChoiceBox<String> date_format;

    int report_id;

    String trans_number, type, ca_currency, ca_amount, start_currency, start_amount, req_name, benef_name, date_time;
    String det_disposition, fee, client_id = "", benef_id = "", lctr_method = "", req_ref = "", req_number = "";
    String req_type = "", req_holder = "", ben_ref = "", ben_number = "", ben_type = "", ben_holder = "", how_obtained = "";
    double ca_rate, sa_rate, ca_cad, sa_cad, feeDouble;
    boolean ir2020 = false, copy_lctr, threshold;

    List<Pair<String, Boolean>> ids = new ArrayList<>();

    /**
     * Order matters. insertEmptyReport sets report_id, which every page and proloss row uses.
     * insertRequester and insertBeneficiary fill client_id and benef_id, which the reports update,
     * addID and setPEPCheck read. insertFee sets feeDouble before insertProfit subtracts it.
     * Returns false only when the report row itself cannot be inserted.
     */
    private boolean addReport() {
        boolean success = insertEmptyReport();

        if (!success) return false;

        int general_id = insertReportPage(0, 1);
        insertGeneral(general_id);
        insertTransaction(insertReportPage(1, 2));
        insertInitiator(insertReportPage(2, 25));
        insertStarting(insertReportPage(5, 18));
        insertRequester(insertReportPage(6, 27));
        insertCompleting(insertReportPage(9, 22));
        insertBeneficiary(insertReportPage(11, 7));
        insertReceiver(insertReportPage(13, 6));
        insertFee();
        insertProfit();

        try {
            // Stores the ids found by insertRequester and insertBeneficiary; each stays "" when no
            // person matched.
            DBHandler.update("reports", List.of(new Pair<>("client_id", client_id), new Pair<>("benef_id", benef_id)), List.of(new Pair<>("id=", report_id)), 1, null);
        } catch (SQLException e) {
            Logger.log(true,e);
        }


        if (!client_id.trim().isEmpty())
            addID(client_id, "");

        if (!benef_id.trim().isEmpty())
            addID("", benef_id);

        // Only CAD completing amounts of 100000 or more trigger the stamp, and only when
        // insertRequester matched a person.
        if (ca_currency.equals("CAD") && Container.parseDouble(ca_amount) >= 100000)
            setPEPCheck();

        // Uses ca_amount when the completing currency is CAD, otherwise start_amount as given,
        // with commas removed.
        double amount_cad = Container.parseDouble((ca_currency.equals("CAD") ? ca_amount : start_amount).replace(",", ""));
        // Runs after every subject answer has been written, because insertSubjAnswer can switch
        // ir2020 on while they are written. The reference that insertGeneral stored is overwritten
        // here. Example: an EFTO report 42 with ca_currency "IRR" and start_amount "5000" gets
        // "IR2020-EFTO42". An amount of 10000 or more gets "EFTO42".
        updateReferenceID(general_id, ir2020 && amount_cad < 10000);

        // Only EFTO rows with the copy flag get a copy report; it is completed only when a method
        // was given.
        if (type.equals("EFTO") && copy_lctr) {
            int lctr_id = new CopyReport(report_id, 2, 3).getNew_reportID();
            if (!lctr_method.trim().isEmpty())
                completeLCTRCopy(lctr_id);
        }

        return true;
    }

    /**
     * Expected cells, 0-based: trans_number, type, start_amount, start_currency, sa_rate,
     * ca_amount, ca_currency, ca_rate, ca_cad, fee, threshold, disposition, how_obtained,
     * date_time, req_name, benef_name, req_ref, req_number, req_type, req_holder, ben_ref,
     * ben_number, ben_type, ben_holder, then optional copy flag and method. A row is rejected
     * before anything is written if it has fewer than 24 cells, or if a rate or CAD cell is not a
     * number.
     */
    private boolean processReportLine(String[] columns) {
        if (columns[0].trim().isEmpty()) return false;

        int firstChar = columns[0].charAt(0);
        if (!(firstChar >= '0' && firstChar <= '9')) return false;

        // Initialize fields
        trans_number = type = ca_currency = ca_amount = start_currency = start_amount = req_name = fee = date_time = benef_name = det_disposition = client_id = benef_id = lctr_method = req_ref = req_number = req_type = req_holder = ben_ref = ben_number = ben_type = ben_holder = how_obtained = "";
        ca_rate = sa_rate = ca_cad = sa_cad = feeDouble = 0;
        ir2020 = copy_lctr = threshold = false;

        int idx = 0;

        try {
            trans_number = columns[idx++];
            type = columns[idx++];
            // Any type other than EFTO or EFTI becomes EFTO only when it equals this exact
            // literal; all other text becomes EFTI.
            if (!type.equalsIgnoreCase("EFTO") && !type.equalsIgnoreCase("EFTI"))
                type = type.equals("خرید") ? "EFTO" : "EFTI";
            // parseCSV keeps quote characters, so quotes and thousands separators are stripped
            // here: "\"1,234.50\"" becomes "1234.50".
            start_amount = columns[idx++].replace(",", "").replaceAll("\"", "");
            start_currency = columns[idx++];
            String temp_sa_rate = columns[idx++].replace(",", "").replaceAll("\"", "");
            if (!temp_sa_rate.isEmpty())
                sa_rate = Double.parseDouble(temp_sa_rate);
            ca_amount = columns[idx++].replace(",", "").replaceAll("\"", "");
            ca_currency = columns[idx++];
            // ETRANS is stored as CAD, so it also counts as CAD in the PEP and reference-amount
            // checks.
            if (ca_currency.equals("ETRANS"))
                ca_currency = "CAD";
            String temp_ca_rate = columns[idx++].replace(",", "").replaceAll("\"", "");
            if (!temp_ca_rate.isEmpty())
                ca_rate = Double.parseDouble(temp_ca_rate);
            String temp_ca_cad = columns[idx++].replace(",", "").replaceAll("\"", "");
            if (!temp_ca_cad.isEmpty())
                ca_cad = Double.parseDouble(temp_ca_cad);

            fee = columns[idx++].replaceAll("\"", "");
            threshold = columns[idx++].equals("1");
            det_disposition = columns[idx++];
            how_obtained = columns[idx++];
            date_time = formatDateTime(columns[idx++]);


            req_name = columns[idx++];
            benef_name = columns[idx++];
            req_ref = columns[idx++];
            req_number = columns[idx++];
            req_type = columns[idx++];
            req_holder = columns[idx++];
            ben_ref = columns[idx++];

            ben_number = columns[idx++];
            ben_type = columns[idx++];
            ben_holder = columns[idx++];
        } catch (Exception e) {
            return false;
        }


        // Both trailing cells are needed for a copy. With only the flag cell, reading the method
        // throws and the flag is reset to false.
        try {
            copy_lctr = columns[idx++].equals("1");
            lctr_method = columns[idx];
        }catch (Exception e){
            copy_lctr = false;
        }

        ir2020 = ca_currency.startsWith("IRR") || start_currency.startsWith("IRR");
        try {
            // Rounds to two decimals by formatting and parsing again: 0.75 × 1000.555 = 750.41625,
            // which becomes 750.42.
            if (sa_rate > 0) {
                DecimalFormat df2 = new DecimalFormat("###.##");
                sa_cad = Double.parseDouble(df2.format(sa_rate * Double.parseDouble(start_amount)));
            }
        }catch (Exception e){
            Logger.log(true,e);
        }

        return addReport();
    }

    /**
     * Adds the method to the copied report's form_part 2 page, then finalizes the copy even if no
     * such page was found.
     */
    private void completeLCTRCopy(int lctr_id){
        try {
            List<WhereSQL> wheres = new ArrayList<>();
            wheres.add(new WhereSQL("report_id=", lctr_id));
            wheres.add(new WhereSQL("form_part=", 2));
            ResultSet rs = DBHandler.select("report_pages", List.of("id"), new Selecter().whereAnd(wheres).limit(1));
            if (rs.next()) {
                int page_id = rs.getInt(1);
                List<Pair<String, Object>> columns = new ArrayList<>();
                columns.add(new Pair<>("page_id", page_id));
                columns.add(new Pair<>("form_id", 512));
                columns.add(new Pair<>("answer", lctr_method));
                DBHandler.insert("answers", columns);
            }
            rs.close();
        } catch (SQLException e) {
            Logger.log(true,e);
        }

        List<Pair<String, Object>> wheres = new ArrayList<>();
        wheres.add(new Pair<>("id=", lctr_id));
        try {
            DBHandler.update("reports", List.of(new Pair<>("status", "Finalized")), wheres, 1, null);
        } catch (SQLException e) {
            Logger.log(true,e);
        }
    }

    /**
     * Keeps ids unique per id and role: true marks a client, false a beneficiary, so one id can
     * appear once in each role. Blank ids are never stored.
     */
    private void addID(String client_id, String benef_id) {
        boolean found_client = false, found_benef = false;
        for (Pair<String, Boolean> id : ids) {
            if (id.getKey().equals(client_id) && id.getValue())
                found_client = true;

            if (id.getKey().equals(benef_id) && !id.getValue())
                found_benef = true;
        }
        if (!found_client && !client_id.trim().isEmpty())
            ids.add(new Pair<>(client_id, true));

        if (!found_benef && !benef_id.trim().isEmpty())
            ids.add(new Pair<>(benef_id, false));
    }

    private void insertBeneficiary(int page_id) {
        insertAnswer(page_id, 850, ben_ref);

        insertAnswer(page_id, 854, ben_number);
        insertAnswer(page_id, 855, ben_type);


        // The holder needs at least two words. Each split point is tried in turn; for "A B C" the
        // given/surname pairs are "A"/"B C", "A B"/"C" and "A B C"/"". The first person found is
        // linked and the search stops.
        String[] holder_parts = ben_holder.split(" ");
        if (!ben_holder.isEmpty() && holder_parts.length > 1) {
            for (int i = 1; i <= holder_parts.length; i++) {
                String givenName = String.join(" ", Arrays.copyOfRange(holder_parts, 0, i));
                String surname = String.join(" ", Arrays.copyOfRange(holder_parts, i, holder_parts.length));

                List<WhereSQL> wheres = new ArrayList<>();
                wheres.add(new WhereSQL("surname=", surname));
                wheres.add(new WhereSQL("given_name=", givenName));
                try {
                    ResultSet rs = DBHandler.selectStar("persons", wheres, 1);
                    if (rs.next()) {
                        int item_id = rs.getInt("id");
                        insertSubj(ben_holder, page_id, 861, 1, item_id, true);
                        break;
                    }
                    rs.close();
                } catch (SQLException e) {
                    Logger.log(true,e);
                }
            }
        }


        // This also runs for a single word, with an empty surname. A match sets benef_id to
        // ",<id>P" and ends the method.
        String[] parts = benef_name.split(" ");
        for (int i = 1; i <= parts.length; i++) {

            String givenName = String.join(" ", Arrays.copyOfRange(parts, 0, i));
            String surname = String.join(" ", Arrays.copyOfRange(parts, i, parts.length));

            List<WhereSQL> wheres = new ArrayList<>();
            wheres.add(new WhereSQL("surname=", surname));
            wheres.add(new WhereSQL("given_name=", givenName));
            try {
                ResultSet rs = DBHandler.selectStar("persons", wheres, 1);
                if (rs.next()) {
                    int item_id = rs.getInt("id");
                    benef_id = "," + item_id + "P";
                    insertSubj(benef_name, page_id, 832, 3, item_id, true);
                    return;
                }
                rs.close();
            } catch (SQLException e) {
                Logger.log(true,e);
            }
        }
    }

    private void insertCompleting(int page_id) {
        // Grouped, with up to seven decimals: 1234.5 gives "1,234.5".
        DecimalFormat df = new DecimalFormat("###,###.#######");

        insertAnswer(page_id, 822, det_disposition);
        insertAnswer(page_id, 823, ca_amount);
        insertAnswer(page_id, 824, findCurrency(ca_currency));
        if (ca_rate > 0)
            insertAnswer(page_id, 826, df.format(ca_rate));

        insertAnswer(page_id, 828, "No");
        insertAnswer(page_id, 895, fee);

        if (ca_cad > 0){
            DecimalFormat df2 = new DecimalFormat("###.##");
            insertAnswer(page_id, 827, df2.format(ca_cad));
        }
    }

    /**
     * fee must be numeric once commas are removed ("1,250" gives 1250.0); a NumberFormatException
     * is not caught here or in addReport. A blank fee leaves feeDouble at 0.
     */
    private void insertFee() {
        if (fee.isEmpty()) return;
        feeDouble = Double.parseDouble(fee.replace(",", ""));
        List<Pair<String, Object>> columns = new ArrayList<>();
        columns.add(new Pair<>("report_id", report_id));
        columns.add(new Pair<>("title", "Fee"));
        columns.add(new Pair<>("type", 2));
        columns.add(new Pair<>("cad", feeDouble));
        try {
            DBHandler.insertReturnID("proloss", columns, List.of(new Pair<>("created", "NOW()")));
        } catch (SQLException e) {
            Logger.log(true,e);
        }
    }

    /**
     * Only a positive margin is recorded, and only when both CAD sides are known. sa_cad 1000,
     * ca_cad 950 and fee 20 give a profit of 30, stored as type 1 under the direction's title.
     */
    private void insertProfit() {
        if (ca_cad > 0 && sa_cad > 0){
            try {
                double profit = sa_cad - ca_cad - feeDouble;
                if (profit > 0){
                    List<Pair<String, Object>> columns = new ArrayList<>();
                    columns.add(new Pair<>("report_id", report_id));
                    columns.add(new Pair<>("title", type));
                    columns.add(new Pair<>("type", 1));
                    columns.add(new Pair<>("cad", profit));
                    DBHandler.insertReturnID("proloss", columns, List.of(new Pair<>("created", "NOW()")));
                }
            }catch (SQLException e){
                Logger.log(true,e);
            }
        }
    }

    /**
     * amount and CAD come from opposite sides. EFTI stores start_amount and takes CAD from the
     * completing side. EFTO stores ca_amount and takes CAD from the starting side. A non-CAD side
     * is converted with its rate to two decimals: 0.74 × 500 gives "370". Returns false, dropping
     * the row, when the insert fails.
     */
    private boolean insertEmptyReport() {

        DecimalFormat df2 = new DecimalFormat("###.##");
        String[] time_split = date_time.split(" ");

        List<Pair<String, Object>> column = new ArrayList<>();
        column.add(new Pair<>("sa_currency", findCurrency(start_currency)));
        column.add(new Pair<>("ca_currency", findCurrency(ca_currency)));

        if (type.equals("EFTI")) {
            column.add(new Pair<>("amount", start_amount));
            if (ca_currency.startsWith("CAD"))
                column.add(new Pair<>("CAD", ca_amount));
            else if (!ca_amount.trim().isEmpty())
                column.add(new Pair<>("CAD", df2.format(ca_rate * Double.parseDouble(ca_amount))));
            else
                column.add(new Pair<>("CAD", ""));
        } else {
            column.add(new Pair<>("amount", ca_amount));
            if (start_currency.startsWith("CAD"))
                column.add(new Pair<>("CAD", start_amount));
            else if (!start_amount.trim().isEmpty() && sa_rate > 0)
                column.add(new Pair<>("CAD", df2.format(sa_rate * Double.parseDouble(start_amount))));
            else
                column.add(new Pair<>("CAD", ""));
        }
        // "2025-01-30 14:05:00" splits into date and time. A date with no time leaves the time
        // empty.
        column.add(new Pair<>("time_transaction", time_split.length > 1 ? time_split[1] : ""));
        column.add(new Pair<>("date_transaction", time_split[0]));
        column.add(new Pair<>("date_time_transaction", date_time));
        column.add(new Pair<>("internal", trans_number));
        column.add(new Pair<>("formtype_id", type.equals("EFTI") ? 1 : 2));
        column.add(new Pair<>("user_id", ProfileHelper.myID));
        column.add(new Pair<>("Version", 2));
        column.add(new Pair<>("concatenated", -1));
        column.add(new Pair<>("status", "Finalized"));
        try {
            // report_id is set only here; every later page, answer and proloss row of this row
            // refers to it.
            report_id = DBHandler.insertReturnID("reports", column, null);
        } catch (Exception e) {
            Logger.log(true,e);
            return false;
        }

        return true;
    }

    /**
     * 755 first gets a reference without the hyphen, which updateReferenceID later overwrites.
     * Blank answers are not written, for example 753 when ir2020 is false.
     */
    private void insertGeneral(int page_id) {

        if (!date_time.trim().isEmpty()) {
            insertAnswer(page_id, 750, getPeriodStart());
            insertAnswer(page_id, 751, getPeriodEnd());
        }

        insertAnswer(page_id, 755, (ir2020 ? "IR2020" : "") + type + report_id);
        insertAnswer(page_id, 756, "Foreign money services business");
        insertAnswer(page_id, 749, "Not applicable");
        insertAnswer(page_id, 752, ProfileHelper.getTimeZone());
        insertAnswer(page_id, 753, ir2020 ? "IR2020" : "");
    }

    private void insertInitiator(int page_id) {
        setDefSR(790, page_id);
    }

    public void importReports() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Text Files", "*.csv"));

        File selectedFile = fileChooser.showOpenDialog(null);
        if (selectedFile == null) return;
        importReports(selectedFile);
    }

    /**
     * Parsing and inserts run on a virtual thread, and UI calls go through Platform.runLater.
     * formatDateTime reads date_format, which showImportReport creates. Without it, every date
     * fails, is logged and becomes "". Only IOException and RuntimeException are caught; either
     * one ends the import and shows the error.
     */
    void importReports(File selectedFile) {
        Container.controller.showWait();
        Thread.startVirtualThread(() -> {
            try {
                FileInputStream fis = new FileInputStream(selectedFile);
                Charset charset = detectEncoding(fis);
                InputStreamReader isr = new InputStreamReader(fis, charset);
                BufferedReader br = new BufferedReader(isr);

                int idx = 0;
                String line;
                while ((line = br.readLine()) != null) {
                    String[] columns = parseCSV(line);
                    // A line with no unquoted comma gives one cell and is skipped. idx counts only
                    // rows that produced a report.
                    if (columns.length > 1 && processReportLine(columns))
                        idx++;
                }

                // Recalculation runs once per stored id and role, after all rows.
                Recalculation recalculation = new Recalculation();
                for (Pair<String, Boolean> id : ids)
                    recalculation.recalculate(id.getKey(), id.getValue());

                int finalIdx = idx;
                Platform.runLater(() -> {
                    Container.controller.dismissWait();
                    Container.controller.showSnack(finalIdx + " Report(s) added");
                    Container.controller.refreshReports();
                    Container.controller.refreshItems(1);
                    Container.controller.refreshItems(2);
                });
            } catch (IOException | RuntimeException e) {
                Logger.log(true,e);
                Platform.runLater(() -> {
                    Container.controller.dismissWait();
                    Container.controller.showSnack(e.toString());
                });
            }
        });
    }


    private void insertReceiver(int page_id) {
        setDefSR(837, page_id);
    }

    private void insertRequester(int page_id) {

        insertAnswer(page_id, 838, req_ref);
        insertAnswer(page_id, 842, req_number);
        insertAnswer(page_id, 843, req_type);

        String[] holder_parts = req_holder.split(" ");
        if (!req_holder.isEmpty() && holder_parts.length > 1) {
            for (int i = 1; i <= holder_parts.length; i++) {
                String givenName = String.join(" ", Arrays.copyOfRange(holder_parts, 0, i));
                String surname = String.join(" ", Arrays.copyOfRange(holder_parts, i, holder_parts.length));

                List<WhereSQL> wheres = new ArrayList<>();
                wheres.add(new WhereSQL("surname=", surname));
                wheres.add(new WhereSQL("given_name=", givenName));
                try {
                    ResultSet rs = DBHandler.selectStar("persons", wheres, 1);
                    if (rs.next()) {
                        int item_id = rs.getInt("id");
                        insertSubj(req_holder, page_id, 849, 1, item_id, true);
                        break;
                    }
                    rs.close();
                } catch (SQLException e) {
                    Logger.log(true,e);
                }
            }
        }

        String[] parts = req_name.split(" ");
        if (req_name.length() > 1) {
            for (int i = 1; i <= parts.length; i++) {

                String givenName = String.join(" ", Arrays.copyOfRange(parts, 0, i));
                String surname = String.join(" ", Arrays.copyOfRange(parts, i, parts.length));

                List<WhereSQL> wheres = new ArrayList<>();
                wheres.add(new WhereSQL("surname=", surname));
                wheres.add(new WhereSQL("given_name=", givenName));
                try {
                    ResultSet rs = DBHandler.selectStar("persons", wheres, 1);
                    if (rs.next()) {
                        int item_id = rs.getInt("id");
                        client_id = "," + item_id + "P";
                        insertSubj(req_name, page_id, 867, 3, item_id, true);
                        return;
                    }
                    rs.close();
                } catch (SQLException e) {
                    Logger.log(true,e);
                }
            }
        }
    }

    /**
     * Returns 0 when the page insert fails; answers for that page are then written against page id
     * 0.
     */
    private int insertReportPage(int order, int form_part) {
        try {
            List<Pair<String, Object>> page_columns = new ArrayList<>();
            page_columns.add(new Pair<>("orders", order));
            page_columns.add(new Pair<>("report_id", report_id));
            page_columns.add(new Pair<>("form_part", form_part));
            return DBHandler.insertReturnID("report_pages", page_columns, null);
        } catch (SQLException e) {
            Logger.log(true,e);
        }
        return 0;
    }

    private void insertStarting(int page_id) {
        DecimalFormat df = new DecimalFormat("###,###.#######");

        insertAnswer(page_id, 768, start_amount);
        insertAnswer(page_id, 769, findCurrency(start_currency));
        insertAnswer(page_id, 781, "No");
        insertAnswer(page_id, 782, how_obtained);

        if (sa_rate > 0)
            insertAnswer(page_id, 770, df.format(sa_rate));

        if (sa_cad > 0){
            DecimalFormat df2 = new DecimalFormat("###.##");
            insertAnswer(page_id, 902, df2.format(sa_cad));
        }
    }

    private void insertTransaction(int page_id) {

        insertAnswer(page_id, 772, trans_number);
        insertAnswer(page_id, 773, "No");
        insertAnswer(page_id, 771, threshold ? "Yes" : "No");
        insertAnswer(page_id, 765, "Non-SWIFT");
        insertAnswer(page_id, 766, date_time.replace(" ", "T"));
        insertAnswer(page_id, 767, ProfileHelper.getTimeZone());

        insertAnswer(page_id, 748, type.equals("EFTI") ? "Final receipt" : "Initiation");

        if (type.equals("EFTI")){
            insertAnswer(page_id, 779, "No");
            insertAnswer(page_id, 780, "No");
            insertAnswer(page_id, 778, "Into Canada");
            insertAnswer(page_id, 777, "In Canada");
        }else {
            insertAnswer(page_id, 774, "No");
            insertAnswer(page_id, 775, "No");
            insertAnswer(page_id, 778, "Out of Canada");
            insertAnswer(page_id, 777, "Outside Canada");
        }
        insertAnswer(page_id, 776, "In Canada");
        insertAnswer(page_id, 872, "No");
    }

    /**
     * Turns the cell into "yyyy-MM-dd HH:mm:ss", using the order picked in date_format: index 0 is
     * M/D/Y, 2 is D/M/Y, and 1 and 3 are Y/M/D. Either "/" or "-" is accepted as separator,
     * whatever the choice. Seconds are replaced with ":00". Example with index 0: "1/5/25 9:07:33
     * PM" becomes "2025-01-05 21:07:00". Blank input, and dates not in three parts, come back
     * unchanged. A missing time or an unparsable value is logged and gives "".
     */
    private String formatDateTime(String date){
        try {
            if (date.trim().isEmpty()) return date;
            String[] time_split = date.split(" ");
            String[] dates;
            if (time_split[0].contains("/"))
                dates = time_split[0].split("/");
            else
                dates = time_split[0].split("-");
            if (dates.length != 3) return date;

            String month, day, year;
            switch (date_format.getSelectionModel().getSelectedIndex()){
                case 0 -> {
                    month = dates[0];
                    day = dates[1];
                    year = dates[2];
                }
                case 2 -> {
                    day = dates[0];
                    month = dates[1];
                    year = dates[2];
                }
                default -> {
                    year = dates[0];
                    month = dates[1];
                    day = dates[2];
                }
            }

            if (month.length() == 1)
                month = "0" + month;
            if (day.length() == 1)
                day = "0" + day;
            if (year.length() == 2)
                year = "20" + year;

            String[] time = time_split[1].split(":");
            if (time[0].length() == 1)
                time[0] = "0" + time[0];
            if (time[1].length() == 1)
                time[1] = "0" + time[1];

            time_split[1] = time[0] + ":" + time[1] + ":00";

            String date_time_12 = year + "-" + month + "-" + day + " " + time_split[1];
            if(time_split.length > 2){
                date_time_12 += " " + time_split[2];
                // The AM/PM marker is matched against the default locale's markers.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                Date input = inputFormat.parse(date_time_12);
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return outputFormat.format(input);
            }

            return  date_time_12;
        } catch (Exception e){
            Logger.log(true,e);
        }
        return "";
    }

    /**
     * Combines the date part with the profile period start, which must be HH:mm:ss. date_time must
     * already be yyyy-MM-dd. "2025-01-30 14:05:00" with start "00:00:00" gives
     * "2025-01-30T00:00:00".
     */
    private String getPeriodStart() {
        String[] time_split = date_time.split(" ");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime dateTime = LocalDateTime.parse(time_split[0] + " " + ProfileHelper.getPeriodStart(), formatter);
        return dateTime.format(formatter).replace(" ", "T");
    }

    /**
     * One day after the period start, minus one second: a start of 06:00:00 on 2025-01-30 ends at
     * "2025-01-31T05:59:59".
     */
    private String getPeriodEnd() {
        String[] time_split = date_time.split(" ");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime dateTime = LocalDateTime.parse(time_split[0] + " " + ProfileHelper.getPeriodStart(), formatter);
        LocalDateTime start = dateTime.plusDays(1).minusSeconds(1);
        return start.format(formatter).replace(" ", "T");
    }

    public void showImportReport() {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(Container.stage);
        try {
            VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_import_reports.fxml");
            vBox.getStylesheets().add(ProfileHelper.getStyle());

            StackPane nav_close = (StackPane) vBox.lookup("#nav_close");
            nav_close.setOnMouseEntered(event -> {
                nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
            });

            nav_close.setOnMouseExited(event -> {
                nav_close.setStyle(null);
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
            });
            nav_close.setOnMouseClicked(event -> stage.close());


            vBox.lookup("#importt").setOnMouseClicked(event -> {
                importReports();
                stage.close();
            });

            vBox.lookup("#download").setOnMouseClicked(event -> {
                downloadSampleReports();
                stage.close();
            });

            date_format = (ChoiceBox<String>) vBox.lookup("#date_format");
            // formatDateTime switches on the index of these choices, so reordering them changes
            // how dates are read.
            date_format.setItems(FXCollections.observableArrayList("01/30/2025", "2025-01-30", "30/01/2025", "2025/01/30"));
            date_format.getSelectionModel().select(0);

            Scene scene = new Scene(vBox);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            Logger.log(true,e);
        }
    }

    /**
     * Picks the default subject flagged def_sen or def_rec. EFTI uses def_sen for 790 and def_rec
     * for 837; EFTO uses the reverse. A person is preferred, and entities are searched only when
     * no person matched. Nothing is inserted when neither exists.
     */
    private void setDefSR(int form_id, int page_id) {
        boolean isPerson = false;
        int item_id = 0;
        String name = "";

        if (form_id == 790) {
            if (type.equals("EFTI")) {
                try {
                    ResultSet rsP = DBHandler.select("persons", List.of("id", "surname", "given_name"), List.of(new WhereSQL("def_sen=", 1)), null, 1, null, 0, true);
                    if (rsP.next()) {
                        item_id = rsP.getInt("id");
                        name = rsP.getString("surname") + " " + rsP.getString("given_name");
                        isPerson = true;
                    }
                    if (item_id == 0) {
                        ResultSet rsE = DBHandler.select("entities", List.of("id", "entity_name"), List.of(new WhereSQL("def_sen=", 1)), null, 1, null, 0, true);
                        if (rsE.next()) {
                            item_id = rsE.getInt("id");
                            name = rsE.getString("entity_name");
                            isPerson = false;
                        }
                    }
                    rsP.close();
                } catch (SQLException e) {
                    Logger.log(true,e);
                }
            } else {
                try {
                    ResultSet rsP = DBHandler.select("persons", List.of("id", "surname", "given_name"), List.of(new WhereSQL("def_rec=", 1)), null, 1, null, 0, true);
                    if (rsP.next()) {
                        item_id = rsP.getInt("id");
                        name = rsP.getString("surname") + " " + rsP.getString("given_name");
                        isPerson = true;
                    }
                    if (item_id == 0) {
                        ResultSet rsE = DBHandler.select("entities", List.of("id", "entity_name"), List.of(new WhereSQL("def_rec=", 1)), null, 1, null, 0, true);
                        if (rsE.next()) {
                            item_id = rsE.getInt("id");
                            name = rsE.getString("entity_name");
                            isPerson = false;
                        }
                    }
                    rsP.close();
                } catch (SQLException e) {
                    Logger.log(true,e);
                }
            }

        } else if (form_id == 837) {
            if (type.equals("EFTI")) {
                try {
                    ResultSet rsP = DBHandler.select("persons", List.of("id", "surname", "given_name"), List.of(new WhereSQL("def_rec=", 1)), null, 1, null, 0, true);
                    if (rsP.next()) {
                        item_id = rsP.getInt("id");
                        name = rsP.getString("surname") + " " + rsP.getString("given_name");
                        isPerson = true;
                    }
                    if (item_id == 0) {
                        ResultSet rsE = DBHandler.select("entities", List.of("id", "entity_name"), List.of(new WhereSQL("def_rec=", 1)), null, 1, null, 0, true);
                        if (rsE.next()) {
                            item_id = rsE.getInt("id");
                            name = rsE.getString("entity_name");
                            isPerson = false;
                        }
                    }
                    rsP.close();
                } catch (SQLException e) {
                    Logger.log(true,e);
                }
            } else {
                try {
                    ResultSet rsP = DBHandler.select("persons", List.of("id", "surname", "given_name"), List.of(new WhereSQL("def_sen=", 1)), null, 1, null, 0, true);
                    if (rsP.next()) {
                        item_id = rsP.getInt("id");
                        name = rsP.getString("surname") + " " + rsP.getString("given_name");
                        isPerson = true;
                    }
                    if (item_id == 0) {
                        ResultSet rsE = DBHandler.select("entities", List.of("id", "entity_name"), List.of(new WhereSQL("def_sen=", 1)), null, 1, null, 0, true);
                        if (rsE.next()) {
                            item_id = rsE.getInt("id");
                            name = rsE.getString("entity_name");
                            isPerson = false;
                        }
                    }
                    rsP.close();
                } catch (SQLException e) {
                    Logger.log(true,e);
                }
            }
        }

        if (item_id > 0) {

            int subj_type;

            // 1/2 and 7/8 are person/entity pairs, swapped between 790 and 837 depending on
            // direction.
            if (type.equals("EFTI")){
                if (form_id == 790)
                    subj_type = isPerson ? 7 : 8;
                else
                    subj_type = isPerson ? 1 : 2;
            }else{
                if (form_id == 790)
                    subj_type = isPerson ? 1 : 2;
                else
                    subj_type = isPerson ? 7 : 8;
            }

            insertSubj(name, page_id, form_id, subj_type, item_id, isPerson);
        }
    }

    /**
     * Writes the subject row and links it by an answer "<id>P," or "<id>E,". It then copies the
     * record's columns into subj_answers: the k-th subj_forms row for subj_type (by `order`) gets
     * the k-th selected column. So the Columns array for that type must be in the same order and
     * at least as long. subj_id stays 0 if the subject insert fails.
     */
    private void insertSubj(String name, int page_id, int form_id, int subj_type, int item_id, boolean isPerson) {

        int subj_id = 0;

        try {
            List<Pair<String, Object>> column = new ArrayList<>();
            column.add(new Pair<>("name", name));
            column.add(new Pair<>("form_part", subj_type));
            column.add(new Pair<>("item_id", item_id));
            column.add(new Pair<>("page_id", page_id));
            column.add(new Pair<>("rpform_id", form_id));
            subj_id = DBHandler.insertReturnID("subjs", column, null);
        } catch (Exception e) {
            Logger.log(true,e);
        }

        try {
            List<Pair<String, Object>> answer_columns = new ArrayList<>();
            answer_columns.add(new Pair<>("page_id", page_id));
            answer_columns.add(new Pair<>("form_id", form_id));
            answer_columns.add(new Pair<>("answer", item_id + (isPerson ? "P," : "E,")));
            DBHandler.insert("answers", answer_columns);

        } catch (Exception e) {
            Logger.log(true,e);
        }

        List<Integer> form_ids = new ArrayList<>();
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select * from " + DBHandler.subj_forms + " where formpart_id=? order by `order`");
            statement.setInt(1, subj_type);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                form_ids.add(rs.getInt("id"));
            }
        } catch (Exception e) {
            Logger.log(true,e);
        }

        List<String> columns;
        switch (subj_type) {
            case 1:
                columns = Arrays.stream(Columns.person_fp1).toList();
                break;
            case 3:
                columns = Arrays.stream(Columns.person_main).toList();
                break;
            case 7:
                columns = Arrays.stream(Columns.person_fp7).toList();
                break;
            case 2:
                columns = new ArrayList<>();
                columns.add(Columns.entity_main[0]);
                break;
            case 4:
                columns = Arrays.stream(Columns.entity_main).toList();
                break;
            default:
                columns = Arrays.stream(Columns.entity_fp8).toList();
                break;
        }

        try (ResultSet rs = DBHandler.select(isPerson ? "persons" : "entities", columns, List.of(new WhereSQL("id=", item_id)), null, 1, null, 0, true)) {
            if (rs.next()) {
                int idx = 1;
                // Answers are paired by position. If there are more form ids than selected
                // columns, getString throws; the error is logged and the remaining answers are
                // skipped.
                for (int j=0; j < form_ids.size(); j++) {
                    int subj_form_id = form_ids.get(j);
                    insertSubjAnswer(subj_id, subj_form_id, rs.getString(idx));
                    idx++;
                }
            }
        } catch (SQLException e) {
            Logger.log(true,e);
        }
    }

    /**
     * Matches the currency name made of the code followed by " -", so "CAD" matches a name
     * starting "CAD -". Returns "" when none matches.
     */
    private String findCurrency(String curr) {
        List<WhereSQL> wheres = new ArrayList<>();
        wheres.add(new WhereSQL(DBHandler.name_field + " like ", curr + " -%"));

        try (ResultSet rs = DBHandler.select("currencies", List.of(DBHandler.name_field), new Selecter().whereAnd(wheres).limit(1))) {
            if (rs.next())
                return rs.getString(1);

        } catch (SQLException e) {
            Logger.log(true,e);
        }
        return "";
    }

    /**
     * Looks for a UTF-16 byte order mark and positions past it; otherwise it rewinds to 0 and
     * assumes UTF-8. Moving the channel moves the stream too, so the reader built afterwards
     * starts at the right byte. Files shorter than two bytes are read as UTF-8.
     */
    public static Charset detectEncoding(FileInputStream fis) throws IOException {
        byte[] bom = new byte[4];
        int bytesRead = fis.read(bom);


        if (bytesRead >= 2) {
            if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
                fis.getChannel().position(2);
                return StandardCharsets.UTF_16LE;
            } else if (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
                fis.getChannel().position(2);
                return StandardCharsets.UTF_16BE;
            }
        }

        fis.getChannel().position(0);

        return StandardCharsets.UTF_8;
    }

    /**
     * client_id has the form ",<id>P", so dropping the first and last characters gives the id:
     * ",42P" gives 42. Only persons whose pep_check is still NULL are stamped.
     */
    private void setPEPCheck() {
        if (client_id.endsWith("P")) {
            try {
                PreparedStatement statement = DBHandler.dbc.prepareStatement("Update persons set pep_check = NOW()  where id=? and pep_check is NULL limit 1");
                statement.setInt(1, Integer.parseInt(client_id.substring(1, client_id.length() - 1)));
                statement.executeUpdate();
            } catch (SQLException e) {
                Logger.log(true,e);
            }
        }
    }

    /**
     * Stores "IR2020-<type><report_id>" or "<type><report_id>" on the report and in answer 755 of
     * page_id. When IR2020 is set, it also writes "IR2020" to answer 753. These UPDATEs only
     * change rows that already exist.
     */
    private void updateReferenceID(int page_id, boolean IR2020) {
        try {
            int reference_form_id = 755;
            int ir2020_form_id = 753;
            String reference;
            if (IR2020)
                reference = "IR2020-" + type + report_id;
            else
                reference = type + report_id;


            PreparedStatement statement = DBHandler.dbc.prepareStatement("UPDATE `reports` SET `refrence`=? where `id`=? limit 1");
            statement.setString(1, reference);
            statement.setInt(2, report_id);
            statement.executeUpdate();


            PreparedStatement reference_statement = DBHandler.dbc.prepareStatement("Update `answers` set `answer`=?  WHERE `form_id`=? and `page_id`=? limit 1");
            reference_statement.setString(1, reference);
            reference_statement.setInt(2, reference_form_id);
            reference_statement.setInt(3, page_id);
            reference_statement.executeUpdate();

            if (IR2020) {
                PreparedStatement ir2020_statement = DBHandler.dbc.prepareStatement("Update `answers` set `answer`=?  WHERE `form_id`=? and `page_id`=? limit 1");
                ir2020_statement.setString(1, "IR2020");
                ir2020_statement.setInt(2, ir2020_form_id);
                ir2020_statement.setInt(3, page_id);
                ir2020_statement.executeUpdate();
            }
        } catch (Exception e) {
            Logger.log(true,e);
        }
    }

    /**
     * Null or blank answers are skipped, so optional cells add no row.
     */
    private void insertAnswer(int page_id, int form_id, String answer) {
        if (answer == null || answer.trim().isEmpty()) return;

        List<Pair<String, Object>> columns = new ArrayList<>();
        columns.add(new Pair<>("page_id", page_id));
        columns.add(new Pair<>("form_id", form_id));
        columns.add(new Pair<>("answer", answer));
        try {
            DBHandler.insert("answers", columns);
        } catch (SQLException e) {
            Logger.log(true,e);
        }
    }

    /**
     * An answer starting with "Iran" turns ir2020 on for the rest of this row; the next row resets
     * it.
     */
    private void insertSubjAnswer(int subj_id, int form_id, String answer) {
        List<Pair<String, Object>> columns = new ArrayList<>();
        columns.add(new Pair<>("subj_id", subj_id));
        columns.add(new Pair<>("form_id", form_id));
        columns.add(new Pair<>("answer", answer));

        if (!ir2020 && answer != null && answer.startsWith("Iran"))
            ir2020 = true;
        try {
            DBHandler.insert("subj_answers", columns);
        } catch (SQLException e) {
            Logger.log(true,e);
        }
    }

    /**
     * Uses the first free reports_N.xlsx, starting at N = 1, so earlier copies are kept.
     */
    private void downloadSampleReports() {
        int idx = 1;
        while (true) {
            File file = new File(FileHelper.rootFolder() + File.separator + "reports_" + idx + ".xlsx");
            if (file.exists())
                idx++;
            else
                break;
        }

        FileHelper.copier(Container.run_path + File.separator + "reports.xlsx", FileHelper.rootFolder(), "reports_" + idx + ".xlsx");
        FileHelper.openFile(FileHelper.rootFolder(), true);
    }

    /**
     * Splits on commas outside double quotes. Quote characters stay in the cell, and each cell is
     * trimmed: `1, "2,500" ,CAD` gives "1", "\"2,500\"" and "CAD". A trailing comma yields an
     * empty last cell, and an empty line yields one empty cell.
     */
    private String[] parseCSV(String line) {
        List<String> result = new ArrayList<>();
        int start = 0;
        boolean insideQuotes = false;

        for (int i = 0; i < line.length(); i++) {
            char currentChar = line.charAt(i);

            if (currentChar == '"') {
                insideQuotes = !insideQuotes;
            } else if (currentChar == ',' && !insideQuotes) {
                result.add(line.substring(start, i).trim());
                start = i + 1;
            }
        }

        result.add(line.substring(start).trim());

        return result.toArray(new String[0]);
    }

}
