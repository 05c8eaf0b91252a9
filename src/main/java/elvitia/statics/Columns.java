package elvitia.statics;

/// The columns of persons / entities copied into a subject's answers, in the order of that form part's subj_forms rows
public class Columns {
    /**
     * Each array must follow the subj_forms row order of its form part, or values land in the
     * wrong fields.
     */
    public static final String[] person_main = {"surname", "given_name", "birth_date", "occupation", "country"};
    public static final String[] person_fp1 = {"surname", "given_name", "country"};
    public static final String[] person_fp7 = {"surname", "given_name", "address", "country"};
    public static final String[] entity_main = {"entity_name", "business", "country"};
    public static final String[] entity_fp8 = {"entity_name", "address", "country"};
}
