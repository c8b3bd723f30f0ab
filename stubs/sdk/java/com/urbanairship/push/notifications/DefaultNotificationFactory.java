// Stand-in for com.urbanairship.push.notifications.DefaultNotificationFactory of the Urban
// Airship push SDK (not served by any registry). No notification is ever built, so the setters
// change nothing.
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory {

    public DefaultNotificationFactory(Context context) {
    }

    public void setSmallIconId(int smallIconId) {
    }

    public void setColor(int color) {
    }
}
