/* Stand-in for Firebase Cloud Messaging's message: only its data. */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
