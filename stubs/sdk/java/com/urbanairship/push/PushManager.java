// Stand-in for com.urbanairship.push.PushManager of the Urban Airship push SDK (not served by any
// registry). No push channel is ever registered, so getChannelId() is null and callers send no
// device token; the setters change nothing.
package com.urbanairship.push;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

public class PushManager {

    public void setNotificationFactory(DefaultNotificationFactory factory) {
    }

    public void setUserNotificationsEnabled(boolean enabled) {
    }

    public String getChannelId() {
        return null;
    }
}
