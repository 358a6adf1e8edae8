/*
 * Rebuilds a Message from stored messaging data in three steps. Both addresses are built
 * synchronously from the "src" and "tgt" objects, then the App of the source and then that of the
 * target are gathered one after the other, and finally the message handler creates the message
 * from the data and the two addresses. The first error at any step ends assembly and goes to the
 * listener, and later steps do not run.
 */
package galnofen.android.messaging.impl.assembler;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import galnofen.android.App;
import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.app.AppRegulator;
import galnofen.android.impl.util.CompleteListener;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.MessageException;
import galnofen.android.messaging.impl.AddressFactory;
import galnofen.android.messaging.impl.AddressFactoryRegistry;
import galnofen.android.messaging.impl.MessageAddressData;
import galnofen.android.messaging.impl.MessageHandler;
import galnofen.android.messaging.impl.MessagingData;

import org.json.JSONObject;

/**
 * Builds a Message from its data: its source and target addresses through the address factories,
 * the App of each address's appId, then the message through its handler.
 */
public class MessageAssembler {

    private final MessagingData messagingData;
    private final AddressFactoryRegistry addressFactoryRegistry;
    private final MessageHandler<?, ?, ?, ?> messageHandler;
    private final AppRegulator appRegulator;

    public MessageAssembler(MessagingData messagingData, AddressFactoryRegistry addressFactoryRegistry,
            MessageHandler<?, ?, ?, ?> messageHandler, AppRegulator appRegulator) {
        this.messagingData = messagingData;
        this.addressFactoryRegistry = addressFactoryRegistry;
        this.messageHandler = messageHandler;
        this.appRegulator = appRegulator;
    }

    /**
     * The listener gets the message, or the error, once. Each app is looked up within the timeout.
     */
    public void assemble(final Timer timer, final long timeout, final TimeUnit timeUnit,
            final CompleteListener<Message, Exception> listener) {
        final MessageAddressData source;
        final MessageAddressData target;
        try {
            // Both addresses are built before any app lookup, so a bad address fails at once
            // without using the timer.
            source = createAddress("src");
            target = createAddress("tgt");
        } catch (Exception e) {
            listener.onComplete(null, e);
            return;
        }
        // The target's lookup starts only from within the source's listener, and each lookup is
        // started with the full timeout rather than a share of it.
        new GatherAppTask(source, appRegulator).start(timer, timeout, timeUnit,
                new CompleteListener<App, GalnofenException>() {
                    @Override
                    public void onComplete(App sourceApp, GalnofenException sourceError) {
                        if (sourceError != null) {
                            listener.onComplete(null, sourceError);
                            return;
                        }
                        // Each App is set on its address before the handler sees that address.
                        source.setApp(sourceApp);
                        new GatherAppTask(target, appRegulator).start(timer, timeout, timeUnit,
                                new CompleteListener<App, GalnofenException>() {
                                    @Override
                                    public void onComplete(App targetApp, GalnofenException targetError) {
                                        if (targetError != null) {
                                            listener.onComplete(null, targetError);
                                            return;
                                        }
                                        target.setApp(targetApp);
                                        createMessage(source, target, listener);
                                    }
                                });
                    }
                });
    }

    private void createMessage(MessageAddressData source, MessageAddressData target,
            CompleteListener<Message, Exception> listener) {
        Message message;
        try {
            message = messageHandler.createMessage(messagingData, source, target);
            // A null from the handler becomes a MessageException naming the message id.
            if (message == null) {
                throw ExceptionManager.newException(MessageException.class,
                        "Message " + messagingData.getMessageId() + " could not be created.");
            }
        } catch (Exception e) {
            listener.onComplete(null, e);
            return;
        }
        // Called outside the try, so an exception from the listener on success is not fed back to
        // it as a failure.
        listener.onComplete(message, null);
    }

    /**
     * Throws when the key holds no JSON object or the registry has no factory for its "ty"; for
     * example, a "tgt" of type "s" is built only if a factory is registered under "s".
     */
    private MessageAddressData createAddress(String key) throws MessageException {
        JSONObject json = messagingData.toJson().optJSONObject(key);
        AddressFactory factory = json == null ? null : addressFactoryRegistry.get(json.optString("ty"));
        if (factory == null) {
            throw ExceptionManager.newException(MessageException.class, "Unknown address type in " + key + ".");
        }
        return factory.createAddress(json);
    }
}
