package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique in this process, for notifications and PendingIntent request codes.
 */
public final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
