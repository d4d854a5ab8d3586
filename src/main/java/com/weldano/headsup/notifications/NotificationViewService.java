package com.weldano.headsup.notifications;

/**
 * This interface mediates the communication between NotificationServiceCore and HeadsUpViewService
 */
public interface NotificationViewService {
    /**
     * Receives the full list on every change, together with whether the keyguard is showing, so
     * the view can decide what to reveal.
     */
    void pushNotifications(Notifications notifications, boolean isKeyguardActive);
}
