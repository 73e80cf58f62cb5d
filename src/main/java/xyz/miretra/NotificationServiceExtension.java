/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package xyz.miretra;

public class NotificationServiceExtension {
}
