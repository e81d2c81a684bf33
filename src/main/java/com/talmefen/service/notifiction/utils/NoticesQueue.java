package com.talmefen.service.notifiction.utils;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 需要弹出的消息队列。
 * 在消息需要弹出时，将显示的消息出列；在消息需要过期时。将过期消息出列
 */
public class NoticesQueue {
    private LinkedList<NoticeItemInfo> ls = new LinkedList<NoticeItemInfo>();

    /**
     * 添加notice
     * 如果之前已经有了相同内容，则直接返回，不添加
     * @param item
     */
    public void addNotice(NoticeItemInfo item) {
        synchronized (ls) {
            for (NoticeItemInfo i : ls) {
                if (i.equals(item)) {
                    return;
                }
            }
            ls.addLast(item);
        }
    }

    /**
     * 从列表前面弹出一个消息，如果有的话
     */
    public NoticeItemInfo popNotice() {
        if (ls.size() == 0) {
            return null;
        }
        synchronized (ls) {
            NoticeItemInfo n = ls.getFirst();
            if (n != null) {
                ls.removeFirst();
            }
            return n;
        }
    }

    /**
     * 从列表前面取出一个消息，并将其移到列表末尾
     */
    public NoticeItemInfo peekNotice() {
        if (ls.size() == 0) {
            return null;
        }
        synchronized (ls) {
            NoticeItemInfo n = ls.getFirst();
            if (n != null) {
                ls.removeFirst();
                ls.addLast(n);
            }
            return n;
        }
    }

    public int clearNotices(long msTime) {
        Date now = new Date(msTime);
        int acc = 0;
        synchronized (ls) {
            Iterator<NoticeItemInfo> it = ls.iterator();
            while (it.hasNext()) {
                NoticeItemInfo i = it.next();
                if (i.begin.after(now) ||
                        i.end.before(now)) {
                    it.remove();
                    acc ++;
                }
            }

            return acc;
        }


    }

    public int getCount() {
        synchronized (ls) {
            return ls.size();
        }
    }
}
