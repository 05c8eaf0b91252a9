package elvitia.report_utilities;

import elvitia.model.WhereSQL;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

public class Recalculation {
    /// The 24-hour rule: the CAD amounts of the client's (isClient) or beneficiary's reports are added up per 24-hour
    /// period, which starts at ProfileHelper.getPeriodStart(); the reports of a period whose total reaches 10,000
    /// are concatenated, the others not. id as reports.client_id / benef_id hold it: ",12P".
    public void recalculate(String id, boolean isClient) {
        // Seconds since midnight: 08:00:00 gives 28800. period_start must be set as HH:mm:ss.
        int period_start = LocalTime.parse(ProfileHelper.getPeriodStart()).toSecondOfDay();
        Map<LocalDate, List<Integer>> periods = new HashMap<>();
        Map<LocalDate, Double> totals = new HashMap<>();
        // All of the subject's reports, in no set order.
        try (ResultSet rs = DBHandler.select("reports", List.of("id", "date_time_transaction", "CAD"),
                List.of(new WhereSQL((isClient ? "client_id" : "benef_id") + "=", id)), null, 0, null, 0, true)) {
            while (rs.next()) {
                // Shifting back by the start gives the period's opening date: with 08:00, 07:30
                // falls in the previous day's period and 08:00 in its own day's.
                LocalDate period = rs.getTimestamp(2).toLocalDateTime().minusSeconds(period_start).toLocalDate();
                periods.computeIfAbsent(period, key -> new ArrayList<>()).add(rs.getInt(1));
                // parseDouble gives 0 for an empty or null CAD.
                totals.merge(period, Container.parseDouble(rs.getString(3)), Double::sum);
            }
            for (LocalDate period : periods.keySet()) {
                // A total of exactly 10000 counts. Every report of a period is rewritten with the
                // same flag.
                int concatenated = totals.get(period) >= 10000 ? 1 : 0;
                for (int report_id : periods.get(period))
                    DBHandler.update("reports", List.of(new Pair<>("concatenated", concatenated)),
                            List.of(new Pair<>("id=", report_id)), 1, null);
            }
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }
}
