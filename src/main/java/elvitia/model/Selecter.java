/*
 * Collects conditions and a row limit, chainably, for DBHandler.select, which joins them with AND;
 * whereAnd adds to earlier conditions and a limit of 0 means none.
 */
package elvitia.model;

import java.util.ArrayList;
import java.util.List;

public class Selecter {
    public final List<WhereSQL> wheres = new ArrayList<>();
    public int limit;

    public Selecter whereAnd(List<WhereSQL> wheres) {
        this.wheres.addAll(wheres);
        return this;
    }

    public Selecter limit(int limit) {
        this.limit = limit;
        return this;
    }
}
