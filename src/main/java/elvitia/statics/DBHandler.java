/*
 * Builds SQL text for select, insert and update from table and column names, while every value
 * goes through a ? placeholder bound in order by bind. All statements run on the one shared
 * Connection dbc, which must be set before any call. select returns a live ResultSet whose
 * statement closes with it, so the caller must close that ResultSet. insert and update close their
 * own statements.
 */
package elvitia.statics;

import elvitia.model.Selecter;
import elvitia.model.WhereSQL;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

/// The exdb database. Keys of wheres carry their operator ("id=", "name like "); values go into prepared statements.
public class DBHandler {
    public static Connection dbc;

    /// The table of subject form fields
    public static final String subj_forms = "subj_forms";
    /// The currencies' name column: "CODE - Name"
    public static final String name_field = "name";

    /**
     * Applies a Selecter: its conditions joined by AND and its limit, with no order, group or
     * offset.
     */
    public static ResultSet select(String table, List<String> columns, Selecter selecter) throws SQLException {
        return select(table, columns, selecter.wheres, null, selecter.limit, null, 0, true);
    }

    /// limit and offset count when above 0; and joins the wheres with AND, otherwise with OR
    public static ResultSet select(String table, List<String> columns, List<WhereSQL> wheres, String order, int limit,
                                   String group, int offset, boolean and) throws SQLException {
        // Table and column names go into the SQL text as given; only where values are bound.
        StringBuilder sql = new StringBuilder("SELECT " + String.join(", ", columns) + " FROM " + table);
        List<Object> values = new ArrayList<>();
        for (WhereSQL where : wheres) {
            // The first condition opens with WHERE because values is still empty then; each later
            // one uses AND or OR. Example: id= 5 and status= Draft with and true give "SELECT *
            // FROM reports WHERE id=? AND status=?" bound to 5 and Draft.
            sql.append(values.isEmpty() ? " WHERE " : and ? " AND " : " OR ").append(where.column).append("?");
            values.add(where.value);
        }
        // Clauses are appended in the order SQL requires: GROUP BY, ORDER BY, LIMIT, OFFSET.
        if (group != null)
            sql.append(" GROUP BY ").append(group);
        if (order != null)
            sql.append(" ORDER BY ").append(order);
        if (limit > 0)
            sql.append(" LIMIT ").append(limit);
        if (offset > 0)
            sql.append(" OFFSET ").append(offset);
        return prepare(sql.toString(), values).executeQuery();
    }

    public static ResultSet selectStar(String table, List<WhereSQL> wheres, int limit) throws SQLException {
        return select(table, List.of("*"), wheres, null, limit, null, 0, true);
    }

    /**
     * Same insert with the generated id dropped.
     */
    public static void insert(String table, List<Pair<String, Object>> columns) throws SQLException {
        insertReturnID(table, columns, null);
    }

    /// raw_columns: SQL expressions, as NOW(); returns the new row's id
    public static int insertReturnID(String table, List<Pair<String, Object>> columns,
                                     List<Pair<String, String>> raw_columns) throws SQLException {
        List<String> names = new ArrayList<>(), marks = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Pair<String, Object> column : columns) {
            // Names are quoted with backticks; values are bound in the same order as their ?
            // marks.
            names.add("`" + column.getKey() + "`");
            marks.add("?");
            values.add(column.getValue());
        }
        if (raw_columns != null) {
            for (Pair<String, String> column : raw_columns) {
                names.add("`" + column.getKey() + "`");
                // A raw column puts its SQL text in place of a ?, so values holds only the bound
                // columns and parameter indexes stay aligned. Example: a=1 and raw created=NOW()
                // give INSERT INTO t (`a`, `created`) VALUES (?, NOW()).
                marks.add(column.getValue());
            }
        }
        try (PreparedStatement statement = dbc.prepareStatement("INSERT INTO " + table + " (" + String.join(", ", names)
                + ") VALUES (" + String.join(", ", marks) + ")", Statement.RETURN_GENERATED_KEYS)) {
            bind(statement, values);
            statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            // Returns the first generated key, or 0 when the driver reports none.
            return keys.next() ? keys.getInt(1) : 0;
        }
    }

    public static void update(String table, List<Pair<String, Object>> columns, List<Pair<String, Object>> wheres,
                              int limit, List<Pair<String, String>> raw_columns) throws SQLException {
        List<String> sets = new ArrayList<>(), conditions = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Pair<String, Object> column : columns) {
            // SET values are added before the where values, matching the order of their ? marks in
            // the final SQL.
            sets.add("`" + column.getKey() + "`=?");
            values.add(column.getValue());
        }
        if (raw_columns != null) {
            for (Pair<String, String> column : raw_columns)
                sets.add("`" + column.getKey() + "`=" + column.getValue());
        }
        for (Pair<String, Object> where : wheres) {
            // Each where key carries its operator, as "id=", and conditions are joined with AND
            // only.
            conditions.add(where.getKey() + "?");
            values.add(where.getValue());
        }
        String sql = "UPDATE " + table + " SET " + String.join(", ", sets) + " WHERE " + String.join(" AND ", conditions);
        // LIMIT is appended only for a limit above 0; this statement is closed by the try, unlike
        // those behind select's ResultSets.
        try (PreparedStatement statement = prepare(limit > 0 ? sql + " LIMIT " + limit : sql, values)) {
            statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(String sql, List<Object> values) throws SQLException {
        PreparedStatement statement = dbc.prepareStatement(sql);
        bind(statement, values);
        // Lets the statement close itself once its ResultSet is closed, since select hands out
        // only the ResultSet.
        statement.closeOnCompletion();
        return statement;
    }

    /**
     * JDBC parameters are 1-based, hence i + 1.
     */
    private static void bind(PreparedStatement statement, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++)
            statement.setObject(i + 1, values.get(i));
    }
}
