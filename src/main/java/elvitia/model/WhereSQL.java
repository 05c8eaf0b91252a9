package elvitia.model;

public class WhereSQL {
    /// The column with its operator, as "id=" or "name like "
    public final String column;
    public final Object value;

    /**
     * value is bound as a parameter, while column goes into the SQL text as is.
     */
    public WhereSQL(String column, Object value) {
        this.column = column;
        this.value = value;
    }
}
