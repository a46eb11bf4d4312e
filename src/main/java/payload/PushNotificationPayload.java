/*
 * Interface with no members, usable only as a type marker.
 */
package payload;

public interface PushNotificationPayload {
}
