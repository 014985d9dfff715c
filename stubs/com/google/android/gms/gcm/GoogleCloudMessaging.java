/*
 * Stand-in for Google Cloud Messaging's client, which no registry serves: register hands out a new
 * registration id for each registration, as the service does, made from the sender ids and a
 * random part. Not packed into the library's jar.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final String packageName;

    private GoogleCloudMessaging(String packageName) {
        this.packageName = packageName;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getPackageName());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        // Built locally with no network call, unlike the real register, which asks the messaging
        // service.
        return String.join("-", senderIds) + ":" + packageName + ":" + UUID.randomUUID();
    }
}
