package galnofen.android.membership;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.ModuleNotFoundException;
import galnofen.android.impl.modules.MembershipModule;

/**
 * The app's entry to the current member, kept by the MembershipModule.
 */
public final class Members {

    private Members() {
    }

    /**
     * Null when no member is set or the SDK is not started.
     */
    public static Member getCurrent() {
        if (!GalnofenInternal.isReady()) {
            return null;
        }
        try {
            return GalnofenInternal.getInstance().getModule(MembershipModule.class).getCurrentMember();
        } catch (ModuleNotFoundException e) {
            return null;
        }
    }

    public static void setCurrent(Member member) throws ModuleNotFoundException {
        GalnofenInternal.getInstance().getModule(MembershipModule.class).setCurrentMember(member);
    }
}
