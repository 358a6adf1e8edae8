/*
 * Tests MembershipModule. Member and community lookups fetch from the backend, keep what they
 * find, and answer it again without the backend after a restart while offline. The current member
 * is answered without fetching, and Members.setCurrent reaches callbacks, command helpers and the
 * sender address of sent messages. Members and communities can be bound to a JSON cargo and read
 * back from the module's storages.
 */
package galnofen.android.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.SdkTestCase;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.callback.storage.Key;
import galnofen.android.impl.modules.MembershipModule;
import galnofen.android.impl.util.regulator.CollectorListener;
import galnofen.android.membership.impl.CommunityRegulator;
import galnofen.android.membership.impl.FindOneMemberCommand;
import galnofen.android.messaging.MemberAddress;
import galnofen.android.messaging.impl.MessageManager;
import galnofen.android.messaging.impl.MessagingDataBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MembershipTest extends SdkTestCase {

    /** The name found for the one id asked, or "error [id]". */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

    @Test
    public void memberLookupFetchesKeepsAndAnswersOfflineFromTheStore() throws Exception {
        MembershipModule module = galnofen.getModule(MembershipModule.class);
        // member1 goes through the member regulator and member2 through the regulator set. After
        // the restart each is asked through the other one, so both draw on the same kept members.
        module.getMemberRegulator().findMemberByMemberId("member1", members());
        assertEquals("Ada", next(answers));
        module.getMemberRegulatorSet().findMemberByMemberId("member2", members());
        assertEquals("Brom", next(answers));
        // The module now comes from a new instance. The backend count of two at the end shows
        // these answers needed no fetch.
        module = restartOffline();
        module.getMemberRegulatorSet().findMemberByMemberId("member1", members());
        assertEquals("Ada", next(answers));
        module.getMemberRegulator().findMemberByMemberId("member2", members());
        assertEquals("Brom", next(answers));
        // Four lookups made but only two fetches, both from before the restart.
        assertEquals(2, backend.received("findOneMember").size());
    }

    @Test
    public void currentMemberIsAlwaysIncludedAndAnUnknownIdIsAnErrorForThatId() throws Exception {
        MembershipModule module = galnofen.getModule(MembershipModule.class);
        goOffline();
        // The current member is set while offline and is answered through both regulators without
        // any fetch.
        Members.setCurrent(new Member(new JSONObject("{\"memberId\": \"member9\", \"name\": \"Nine\"}")));
        module.getMemberRegulatorSet().findMemberByMemberId("member9", members());
        assertEquals("Nine", next(answers));
        module.getMemberRegulator().findMemberByMemberId("member9", members());
        assertEquals("Nine", next(answers));
        assertTrue(backend.received("findOneMember").isEmpty());
        module.getMemberRegulatorSet().findMemberByMemberId("nobody", members());
        // An id that is neither current nor kept is answered with an error keyed by that id. The
        // listener formats the key set as "[nobody]".
        assertEquals("error [nobody]", next(answers));
    }

    @Test
    public void communityLookupFetchesKeepsAndAnswersOfflineFromTheStore() throws Exception {
        CommunityRegulator regulator = galnofen.getModule(MembershipModule.class).getCommunityRegulator();
        regulator.findCommunitiesByCommunityId("community1", communities());
        assertEquals("Night Owls", next(answers));
        // community9 is unknown to the backend, yet it still counts as one of the two fetches
        // below.
        regulator.findCommunitiesByCommunityId("community9", communities());
        assertEquals("error [community9]", next(answers));
        restartOffline().getCommunityRegulator().findCommunitiesByCommunityId("community1", communities());
        assertEquals("Night Owls", next(answers));
        // The fetches are community1 and community9 from before the restart; the offline lookup
        // adds none.
        assertEquals(2, backend.received("findOneCommunity").size());
    }

    @Test
    public void setCurrentReachesCallbacksModvarsAndCommands() throws Exception {
        ExposingCommand command = new ExposingCommand(galnofen);
        try {
            // With no current member set, the helper throws.
            command.current();
            fail();
        } catch (CurrentMemberNotFoundException expected) {
        }
        final BlockingQueue<Member> changes = new LinkedBlockingQueue<Member>();
        callbackCenter().addCallback(new ChangeCurrentMemberCallback() {
            @Override
            public void onChangeCurrentMember(Member member, CallbackContext callbackContext, GalnofenException exception) {
                changes.add(member);
            }
        });
        Member ada = new Member(new JSONObject("{\"memberId\": \"member1\"}"));
        Members.setCurrent(ada);
        // setCurrent tells the ChangeCurrentMemberCallback, updates Members.getCurrent and is seen
        // by the command helper.
        assertSame(ada, next(changes));
        assertSame(ada, Members.getCurrent());
        assertSame(ada, command.current());
        // The sender's address is read from the modvars' "memberId".
        galnofen.getModule(MessageManager.class).sendMessage(new MessagingDataBuilder("i", new JSONObject()), null,
                null, new MemberAddress("member2"));
        // The message is sent asynchronously, so the test polls the backend's record.
        waitUntil(() -> !backend.received("ekhoSendMessage").isEmpty());
        assertEquals("member1", backend.received("ekhoSendMessage").get(0).getJSONObject("message")
                .getJSONObject("src").getString("memberId"));
    }

    @Test
    public void bindsMembersAndCommunitiesToCargoThroughTheModuleStorages() throws Exception {
        MembershipModule module = galnofen.getModule(MembershipModule.class);
        ExposingCommand command = new ExposingCommand(galnofen);
        Member ada = new Member(new JSONObject());
        Community owls = new Community(new JSONObject());
        // Binding returns a cargo from which a Key with the storage's name gives back a list
        // holding the bound object.
        JSONObject cargo = command.bind(ada);
        assertSame(ada, module.getMemberListStorage()
                .getAndFreeStorage(new Key(cargo, module.getMemberListStorage().getName())).get(0));
        cargo = command.bind(owls);
        assertSame(owls, module.getCommunityListStorage()
                .getAndFreeStorage(new Key(cargo, module.getCommunityListStorage().getName())).get(0));
    }

    private MembershipModule restartOffline() throws Exception {
        // The backend is stopped and started again, and GalnofenInternal.init replaces the
        // galnofen field, so later calls go to the new instance.
        backend.stop();
        galnofen = GalnofenInternal.init(RuntimeEnvironment.getApplication(), backend.start(0));
        goOffline();
        return galnofen.getModule(MembershipModule.class);
    }

    private void goOffline() {
        Application application = RuntimeEnvironment.getApplication();
        // Clearing the active network, then broadcasting and idling the main looper, puts the SDK
        // offline before the next lookup.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CollectorListener<String, Member> members() {
        return new CollectorListener<String, Member>() {
            @Override
            public void onComplete(ArrayList<Member> values, HashMap<String, GalnofenException> errors) {
                // One id is asked per lookup, so an empty value list means it failed. The queued
                // text is then "error " followed by the failed ids.
                answers.add(values.isEmpty() ? "error " + errors.keySet() : values.get(0).toJson().optString("name"));
            }
        };
    }

    private CollectorListener<String, Community> communities() {
        return new CollectorListener<String, Community>() {
            @Override
            public void onComplete(ArrayList<Community> values, HashMap<String, GalnofenException> errors) {
                // Same formatting as members(), for Community results.
                answers.add(values.isEmpty() ? "error " + errors.keySet() : values.get(0).toJson().optString("name"));
            }
        };
    }

    /** Opens the protected helpers of the membership commands. */
    private static class ExposingCommand extends FindOneMemberCommand {

        ExposingCommand(GalnofenInternal galnofen) {
            super(galnofen, "member1");
        }

        Member current() throws CurrentMemberNotFoundException {
            return getCurrentMemberOrThrow();
        }

        JSONObject bind(Member member) throws Exception {
            return bindMemberToCargo(member);
        }

        JSONObject bind(Community community) throws Exception {
            return bindCommunityToCargo(community);
        }
    }
}
