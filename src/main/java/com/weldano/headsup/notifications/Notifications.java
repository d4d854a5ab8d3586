/*
 * Keeps a bounded, insertion-ordered list of notification models keyed by heads-up tag, oldest
 * first. A push with a known tag replaces that entry in place and keeps its position. A new tag is
 * appended, and once the count exceeds the capacity the entry at index 0 is dropped. So with
 * capacity 3 holding A, B, C, pushing D leaves B, C, D. Lookups and removals scan the list
 * linearly for the first matching tag.
 */
package com.weldano.headsup.notifications;

import java.util.ArrayList;
import java.util.List;

public class Notifications {

    protected int mCapacity;
    protected List<NotificationModel> mNotifications;

    public Notifications(int capacity) {
        mCapacity = capacity;
        mNotifications = new ArrayList<NotificationModel>(mCapacity);
    }

    /**
     * Returns true only when the capacity shrinks. Shrinking drops the oldest entries, so with 5
     * stored and a new capacity of 3, indexes 2 to 4 remain.
     */
    public boolean setCapacity(int newCapacity) {
        boolean needUpdate = false;
        if (newCapacity < mCapacity) {
            // Caps the kept count at what is actually stored. With 2 stored and the capacity
            // lowered from 5 to 3, the loop starts at 0 and keeps both.
            int maxSafeIndex = Math.min(mNotifications.size(), newCapacity);
            List<NotificationModel> tempNotifs = new ArrayList<NotificationModel>();
            for (int i = mNotifications.size() - maxSafeIndex; i < mNotifications.size(); i++) {
                tempNotifs.add(mNotifications.get(i));
            }
            // A new list instance replaces the old one, so a list obtained earlier from
            // getNotifications no longer reflects this container.
            mNotifications = tempNotifs;
            needUpdate = true;
        }
        // Growing only raises the limit; no entries are added or reordered.
        mCapacity = newCapacity;
        return needUpdate;
    }

    public int getCount() {
        return mNotifications.size();
    }

    public int getCapacity() {
        return mCapacity;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect this container.
     */
    public List<NotificationModel> getNotifications() {
        return mNotifications;
    }

    public NotificationModel getNotification(int index) {
        return mNotifications.get(index);
    }

    public void clear() {
        mNotifications.clear();
    }

    public void pushNotification(NotificationModel notifModel) {
        int index = getIndexOfNotification(notifModel);
        if (index > -1) {
            mNotifications.set(index, notifModel);
        } else {
            mNotifications.add(notifModel);
            // Removing a single entry is enough only while the count never exceeds the capacity
            // before a push, which setCapacity maintains.
            if (mNotifications.size() > mCapacity) mNotifications.remove(0);
        }
    }

    public boolean removeNotification(NotificationModel notifModel) {
        boolean removed = false;
        int index = getIndexOfNotification(notifModel);
        if (index > -1) {
            mNotifications.remove(index);
            removed = true;
        }
        return removed;
    }

    public boolean removeNotification(String headsUpTag) {
        boolean removed = false;
        int index = getIndexOfNotification(headsUpTag);
        if (index > -1) {
            mNotifications.remove(index);
            removed = true;
        }
        return removed;
    }

    /**
     * Stored models must have a non-null tag, because equals is called on it.
     */
    public int getIndexOfNotification(String headsUpTag) {
        int index = 0;
        for (NotificationModel notification : mNotifications) {
            if (notification.getHeadsUpTag().equals(headsUpTag)) return index;
            index++;
        }
        return -1;
    }

    public int getIndexOfNotification(NotificationModel notifModel) {
        int index = 0;
        for (NotificationModel notification : mNotifications) {
            if (notification.getHeadsUpTag().equals(notifModel.getHeadsUpTag())) return index;
            index++;
        }
        return -1;
    }

}
