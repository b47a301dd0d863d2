/* Stand-in for the Marketing Cloud SDK's generated value base of cloud page messages (the SDK is not served). */
package com.salesforce.marketingcloud.messages.cloudpage;

import com.salesforce.marketingcloud.registration.Attribute;

import java.util.Date;
import java.util.List;

/**
 * Keeps all fifteen properties it is given but overrides only id, requestId, messageType and
 * contentType; unlike an AutoValue class, it adds no equals, hashCode or toString.
 */
abstract class $AutoValue_CloudPageMessage extends CloudPageMessage {
    final String requestId;
    final String hash;
    final String subject;
    final List<Attribute> attributes;
    final String custom;
    final String title;
    final String alert;
    final String sound;
    final Media media;
    final String id;
    final Date startDateUtc;
    final Date endDateUtc;
    final int messageType;
    final int contentType;
    final String url;

    $AutoValue_CloudPageMessage(String requestId, String hash, String subject, List<Attribute> attributes,
                                String custom, String title, String alert, String sound, Media media, String id,
                                Date startDateUtc, Date endDateUtc, int messageType, int contentType, String url) {
        this.requestId = requestId;
        this.hash = hash;
        this.subject = subject;
        this.attributes = attributes;
        this.custom = custom;
        this.title = title;
        this.alert = alert;
        this.sound = sound;
        this.media = media;
        this.id = id;
        this.startDateUtc = startDateUtc;
        this.endDateUtc = endDateUtc;
        this.messageType = messageType;
        this.contentType = contentType;
        this.url = url;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String requestId() {
        return requestId;
    }

    @Override
    public int messageType() {
        return messageType;
    }

    @Override
    public int contentType() {
        return contentType;
    }
}
