package tw.com.teltenix.lubanruler.model;

import java.util.ArrayList;

/**
 * Lesson Group Model Class
 *
 * <p>
 * Each group has its name, description, color and
 * several lessons.
 *
 */

// lesson group
public class LessonGroup {

    /**
     * Color stays 0 until setColor runs; the other fields stay null until set.
     */
    int color;                          // ARGB color
    String title;                       // name
    String description;                 // group description
    ArrayList<LessonItem> lessons;      // lessons of the group

    public String getTitle() {
        return title;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show through getLessons.
     */
    public void setLessons(ArrayList<LessonItem> lessons) {
        this.lessons = lessons;
    }

    public ArrayList<LessonItem> getLessons() {
        return lessons;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }


}
