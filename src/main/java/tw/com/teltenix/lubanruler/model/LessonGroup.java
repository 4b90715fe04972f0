package tw.com.teltenix.lubanruler.model;

import java.util.ArrayList;

/**
 * Lesson Group Model Class
 *
 * <p>
 * Each group has its name, description, level and
 * several lessons.
 *
 */

// lesson group
public class LessonGroup {

    /**
     * Level stays 0 until setLevel runs; the other fields stay null until set.
     */
    int level;                          // level
    String title;                       // name
    String description;                 // group description
    ArrayList<LessonItem> lessons;      // lessons of the group

    public String getTitle() {
        return title;
    }

    public void setLevel(int level) {
        this.level = level;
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

    public int getLevel() {
        return level;
    }

    public String getDescription() {
        return description;
    }


}
