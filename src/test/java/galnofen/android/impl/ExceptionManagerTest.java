/*
 * Checks how ExceptionManager builds GalnofenException subclasses: by a registered key pair, by
 * class, by wrapping a cause, and by class name. A message is the registered text, with " :
 * context" appended when a context is given. When nothing registered matches, the message is
 * "Internal error.".
 */
package galnofen.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import galnofen.android.GalnofenException;
import galnofen.android.SdkTestCase;
import galnofen.android.membership.CurrentMemberNotFoundException;
import galnofen.android.messaging.MessageException;
import galnofen.android.messaging.MessageInvalidException;
import galnofen.android.messaging.MessageSendException;

import org.junit.Test;

public class ExceptionManagerTest extends SdkTestCase {

    @Test
    public void buildsByKeyWithTheRegisteredSubclassAndContext() {
        // The key pair "SDK"/"MODULE" picks the registered subclass, so the asked base class only
        // bounds the type. The context "x" is joined after " : ".
        GalnofenException e = ExceptionManager.newException("SDK", "MODULE", GalnofenException.class, "x");
        assertEquals(ModuleNotFoundException.class, e.getClass());
        assertEquals("Module not found. : x", e.getMessage());
        // With a null first key no registration matches, so the message falls back to "Internal
        // error.". Without a context it gets no suffix.
        assertEquals("Internal error.", ExceptionManager.newException(null, "MODULE", GalnofenException.class).getMessage());
    }

    @Test
    public void buildsByClassWithTheLastRegisteredMessage() {
        assertEquals("Current member not found.",
                ExceptionManager.newException(CurrentMemberNotFoundException.class).getMessage());
        // Two keys are registered for the same class, and lookup by class answers with the later
        // one, "Second.".
        ExceptionManager.register("TEST.SEND", "First.", MessageSendException.class);
        ExceptionManager.register("TEST.SEND2", "Second.", MessageSendException.class);
        assertEquals("Second. : ctx", ExceptionManager.newException(MessageSendException.class, "ctx").getMessage());
        // MessageInvalidException has no registration here, hence the fallback text.
        assertEquals("Internal error.", ExceptionManager.newException(MessageInvalidException.class).getMessage());
    }

    @Test
    public void wrapsACauseUnlessItIsAlreadyOfThatClass() {
        IOException cause = new IOException("timeout");
        // Wrapping keeps the cause object itself and appends its message after " caused by: ".
        MessageException wrapped = ExceptionManager.newException(MessageException.class, cause);
        assertEquals("Internal error. caused by: timeout", wrapped.getMessage());
        assertSame(cause, wrapped.getCause());
        // A cause that already is an instance of the asked class comes back unchanged instead of
        // being wrapped again.
        assertSame(wrapped, ExceptionManager.newException(GalnofenException.class, wrapped));
    }

    @Test
    public void buildsByClassName() {
        ClassLoader cl = getClass().getClassLoader();
        // By class name the message is used exactly as given, with no registered text or " : "
        // before it.
        GalnofenException e = ExceptionManager.newExceptionWithFQCNAndMessage(cl, MessageException.class.getName(), "m");
        assertEquals(MessageException.class, e.getClass());
        assertEquals("m", e.getMessage());
        // A name that loads a class outside the GalnofenException family yields a plain
        // GalnofenException.
        assertEquals(GalnofenException.class,
                ExceptionManager.newExceptionWithFQCNAndMessage(cl, "java.lang.String", "m").getClass());
    }
}
