/*
 * Holds pending notices in insertion order, with every method locking the list itself so that
 * producers can add while a display loop pops or rotates entries. addNotice skips any item equal
 * to one already queued. popNotice removes the head, while peekNotice moves the head to the tail,
 * so repeated calls walk the queue round-robin. clearNotices prunes items whose begin/end window
 * does not contain a given time.
 */
package com.talmefen.service.notifiction.utils;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 需要弹出的消息队列。
 * 在消息需要弹出时，将显示的消息出列；在消息需要过期时。将过期消息出列
 */
public class NoticesQueue {
    private LinkedList<NoticeItemInfo> notices = new LinkedList<NoticeItemInfo>();

    /**
     * 添加notice
     * 如果之前已经有了相同内容，则直接返回，不添加
     * @param item
     */
    public void addNotice(NoticeItemInfo item) {
        synchronized (notices) {
            // The duplicate check is a linear scan using NoticeItemInfo.equals, so each add costs
            // time proportional to the queue length.
            for (NoticeItemInfo i : notices) {
                if (i.equals(item)) {
                    return;
                }
            }
            notices.addLast(item);
        }
    }

    /**
     * 从列表前面弹出一个消息，如果有的话
     */
    public NoticeItemInfo popNotice() {
        if (notices.size() == 0) {
            return null;
        }
        synchronized (notices) {
            NoticeItemInfo n = notices.getFirst();
            if (n != null) {
                notices.removeFirst();
            }
            return n;
        }
    }

    /**
     * 从列表前面取出一个消息，并将其移到列表末尾
     */
    public NoticeItemInfo peekNotice() {
        if (notices.size() == 0) {
            return null;
        }
        synchronized (notices) {
            NoticeItemInfo n = notices.getFirst();
            if (n != null) {
                notices.removeFirst();
                // Rotating instead of removing means a queue of A, B, C yields A, then B, then C,
                // then A again.
                notices.addLast(n);
            }
            return n;
        }
    }

    /**
     * Removes every notice whose begin is after msTime or whose end is before it and returns how
     * many went. A notice whose begin or end equals msTime exactly is kept.
     */
    public int clearNotices(long msTime) {
        Date now = new Date(msTime);
        int removed = 0;
        synchronized (notices) {
            Iterator<NoticeItemInfo> it = notices.iterator();
            while (it.hasNext()) {
                NoticeItemInfo i = it.next();
                if (i.begin.after(now) ||
                        i.end.before(now)) {
                    it.remove();
                    removed ++;
                }
            }

            return removed;
        }


    }

    public int getCount() {
        synchronized (notices) {
            return notices.size();
        }
    }
}
