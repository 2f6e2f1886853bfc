/*
 * Notification kinds; ServiceTask uses each ordinal as the notification id.
 */
package com.galvevia.service;

public enum NotificationEnum{

    NOTIFY_CHAT,
    NOTIFY_USER_SEARCH_FRIEND,
    NOTIFY_FRIEND_AROUND;
}
