/*
 * Declares native callbacks for reporting received and clicked push notifications and device id
 * registration.
 */
package com.king.core;

public class PushNotificationSystem
{
  public static native void onNotificationReceived(String uuid, String title, String body, String data);
  public static native void onNotificationClicked(String uuid, String title, String body, String data);
  public static native void onDeviceIdRegistered(String deviceId);
}
