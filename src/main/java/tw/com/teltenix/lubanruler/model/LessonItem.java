package tw.com.teltenix.lubanruler.model;

/**
 * Lesson Item Class
 *
 * <p>
 * Each lesson item holds a label and a detail text.
 *
 */

// lesson item
public class LessonItem {

    /**
     * Both fields stay null until their setters run; no getter supplies a default.
     */
    String label;           // label
    String detail;          // detail text

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

}
