package tw.com.teltenix.lubanruler.model;

/**
 * QA Entry Class
 *
 * <p>
 * A question and answer pair.
 *
 */

public class QaEntry {
    /**
     * Filled with optString when loaded from JSON, so neither field is null.
     */
    public String question;
    public String answer;
}
