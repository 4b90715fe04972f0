/*
 * Appends each message, followed by a newline, to a single static buffer shared by the whole
 * process.
 */
package tw.com.teltenix.lubanruler.view;

public class Logger {
    private static StringBuilder buffer = new StringBuilder();

    public static void logLine(String message) {
        buffer.append(message).append("\n");
    }
}
