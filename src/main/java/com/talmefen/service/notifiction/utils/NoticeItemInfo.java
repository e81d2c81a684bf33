/*
 * Holds one notice as public mutable fields with no checks on what callers put in them; equals,
 * hashCode and toString are its only behaviour.
 */
package com.talmefen.service.notifiction.utils;

import java.util.Date;
import java.util.Objects;

/**
 * A notice to scroll over the screen: where (0 left, 1 top, 2 right, else bottom), its text,
 * colours and the time it is valid in. Two notices are the same when their text and place are.
 */
public class NoticeItemInfo {
    public int position;
    public String title;
    public String content;
    public int text_color;
    public int bj_color;
    /** background opacity, 0 to 1 */
    public float bj_alpha;
    public Date begin;
    public Date end;

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NoticeItemInfo)) {
            return false;
        }
        NoticeItemInfo notice = (NoticeItemInfo) other;
        // Colours, opacity and the begin and end dates are ignored, so the same text sent again
        // for a new time window equals the old notice; Objects.equals lets title or content be
        // null.
        return position == notice.position && Objects.equals(title, notice.title) && Objects.equals(content, notice.content);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, as hashing needs; changing position, title or
        // content while the notice is held in a HashSet or as a HashMap key strands it there.
        return Objects.hash(position, title, content);
    }

    @Override
    public String toString() {
        return "notice[" + position + "] " + title + ": " + content + " (" + begin + " - " + end + ")";
    }
}
