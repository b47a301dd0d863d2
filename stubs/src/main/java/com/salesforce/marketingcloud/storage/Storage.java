/*
 * Stand-in for the Marketing Cloud SDK's storage (the SDK is not served): analytic items, cloud
 * pages and inbox statuses kept in memory, unencrypted.
 */
package com.salesforce.marketingcloud.storage;

import com.salesforce.marketingcloud.analytics.EtAnalyticItem;
import com.salesforce.marketingcloud.messages.Region;
import com.salesforce.marketingcloud.messages.cloudpage.CloudPageMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Storage {
    /** The analytic type of the time spent in a region (nothing in the tree starts one). */
    static final int TIME_IN_REGION = 4;

    public static final class Crypto {
    }

    public final Crypto crypto = new Crypto();
    private final EtAnalytics etAnalytics = new EtAnalytics();
    private final CloudPageMessages cloudPageMessages = new CloudPageMessages();
    private final InboxMessageStatus inboxMessageStatus = new InboxMessageStatus();

    public EtAnalytics etAnalytics() {
        return etAnalytics;
    }

    public CloudPageMessages cloudPageMessages() {
        return cloudPageMessages;
    }

    public InboxMessageStatus inboxMessageStatus() {
        return inboxMessageStatus;
    }

    public static final class EtAnalytics {
        private final List<EtAnalyticItem> items = new ArrayList<>();
        private int lastId;

        public synchronized void insert(EtAnalyticItem item, Crypto crypto) {
            item.id = ++lastId;
            items.add(item);
        }

        public synchronized void update(EtAnalyticItem item, Crypto crypto) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id == item.id) items.set(i, item);
            }
        }

        public synchronized boolean hasAnalyticType(int type) {
            for (EtAnalyticItem item : items) {
                if (item.analyticType == type) return true;
            }
            return false;
        }

        public synchronized List<EtAnalyticItem> getReadyToSend() {
            List<EtAnalyticItem> ready = new ArrayList<>();
            for (EtAnalyticItem item : items) {
                if (item.readyToSend) ready.add(item);
            }
            return ready;
        }

        public synchronized List<EtAnalyticItem> getTimeInAppItems() {
            return waiting(0, null);
        }

        public synchronized List<EtAnalyticItem> getRegionItems(Region region, Crypto crypto) {
            return waiting(TIME_IN_REGION, region.id());
        }

        public synchronized List<EtAnalyticItem> getAllRegionItems(Crypto crypto) {
            return waiting(TIME_IN_REGION, null);
        }

        public synchronized void deleteById(int id) {
            items.removeIf(item -> item.id == id);
        }

        public synchronized void deleteByType(int type) {
            items.removeIf(item -> item.analyticType == type);
        }

        private List<EtAnalyticItem> waiting(int type, String objectId) {
            List<EtAnalyticItem> found = new ArrayList<>();
            for (EtAnalyticItem item : items) {
                if (!item.readyToSend && item.analyticType == type
                        && (objectId == null || item.objectIds().contains(objectId))) {
                    found.add(item);
                }
            }
            return found;
        }
    }

    public static final class CloudPageMessages {
        private final Map<String, CloudPageMessage> messages = new LinkedHashMap<>();

        public synchronized CloudPageMessage getMessageById(String id, Crypto crypto) {
            return messages.get(id);
        }

        public synchronized void save(CloudPageMessage message, Crypto crypto) {
            messages.put(message.id(), message);
        }

        /** Returns the number of messages changed: 0 when none has the message's id. */
        public synchronized int update(CloudPageMessage message, Crypto crypto) {
            if (!messages.containsKey(message.id())) return 0;
            messages.put(message.id(), message);
            return 1;
        }

        public synchronized void clear() {
            messages.clear();
        }
    }

    /** The statuses waiting to be uploaded, by message id: 1 read, 0 unread. */
    public static final class InboxMessageStatus {
        private final Map<String, Integer> statuses = new HashMap<>();

        public synchronized void add(CloudPageMessage message) {
            statuses.put(message.id(), message.read ? 1 : 0);
        }

        public synchronized void delete(String[] ids) {
            for (String id : ids) statuses.remove(id);
        }

        public synchronized Map<String, Integer> getStatusMap() {
            return new HashMap<>(statuses);
        }

        public synchronized void clear() {
            statuses.clear();
        }
    }
}
