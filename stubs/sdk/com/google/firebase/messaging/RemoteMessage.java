/** Stand-in for Firebase Cloud Messaging (not available here): a received push message, with no content. */
package com.google.firebase.messaging;

public class RemoteMessage {
}
