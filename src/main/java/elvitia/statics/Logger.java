package elvitia.statics;

/**
 * Both branches write to standard error.
 */
public class Logger {
    /// trace: the whole stack trace, otherwise the message alone
    public static void log(boolean trace, Exception e) {
        if (trace)
            e.printStackTrace();
        else
            System.err.println(e);
    }
}
