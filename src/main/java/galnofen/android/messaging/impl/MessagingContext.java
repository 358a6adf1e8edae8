package galnofen.android.messaging.impl;

/**
 * What the message handlers share with the MessageManager: the messaging store.
 */
public class MessagingContext {

    private final MessagingStore messagingStore;

    public MessagingContext(MessagingStore messagingStore) {
        this.messagingStore = messagingStore;
    }

    public MessagingStore getMessagingStore() {
        return messagingStore;
    }
}
