/*
 * Declares a factory that turns a JSON object, a string and `SharedPreferences` into a
 * `PushNotificationPayload` using a `Random`. The nested helper fills in a default when the random
 * argument is omitted.
 */
package com.lanroZo;

import payload.PushNotificationPayload;

import android.content.SharedPreferences;

import java.util.Random;

import org.json.JSONObject;

public interface PushNotificationPayloadFactory {
	abstract class PayloadFactoryDefaults {
		static public PushNotificationPayload createPushNotificationPayload(PushNotificationPayloadFactory factory,JSONObject object,String str,SharedPreferences settings,Random random,int mask,Object marker) {
			if(marker!=null) {throw(new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createPushNotificationPayload"));}
			// Bit 8 of the mask marks the random as omitted: a mask of 8 swaps in a new Random,
			// while a mask of 0 keeps the caller's.
			if((mask&8)!=0) {random = new Random();}
			return(factory.createPushNotificationPayload(object,str,settings,random));
		}
	}

	void prepare();
	PushNotificationPayload createPushNotificationPayload(JSONObject object,String str,SharedPreferences settings,Random random);
}
