/*
 * Contract for starting asynchronous notification polls, either in general or for one given user.
 */
package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.User;

public interface NotificationManager {

    Promise<Void> pollForNotificationsAsync();

    Promise<Void> pollForNotificationsAsync(User user);
}
