/*
 * Covers LicenseClient's connection and message handling with no license service present. Binding
 * fails when the service component is declared unbindable. A reply reaches only the pending
 * request with the same message id. A runtime activation writes its input keys to a Bundle and
 * reads its output keys back from one.
 */
package watermark.android.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LicenseClientTest {

	Application context = RuntimeEnvironment.getApplication();
	LicenseClient client = new LicenseClient(context);
	List<Integer> states = new ArrayList<>();

	@Test
	public void connectReportsState0WhenBindingFailsAndSendingNeedsAnAttachedService() {
		// Makes the bind to the license app's service fail, so connect returns false and reports
		// state 0 to the callback exactly once.
		Shadows.shadowOf(context).declareComponentUnbindable(
				new ComponentName("sdt.brc.lic", "sdt.brc.lic.SDToolkitLicenseService"));
		assertFalse(client.connect(states::add));
		assertEquals(List.of(0), states);
		assertEquals(0, client.state);
		// Without a bound service, sending fails and nothing is queued in pendingMessages.
		assertFalse(client.sendRequest(new RuntimeActivationMessage()));
		assertTrue(client.pendingMessages.isEmpty());
	}

	@Test
	public void aReplyMatchingNoPendingRequestIsDropped() {
		RuntimeActivationMessage pending = new RuntimeActivationMessage();
		List<LicenseMessage> replies = new ArrayList<>();
		pending.setCallback(replies::add);
		// Registered by hand under its messageId, as a sent request would be, so the reply handler
		// can be fed directly.
		client.pendingMessages.put(pending.messageId, pending);
		Bundle reply = new Bundle();
		// The id is one off from the pending one, so the reply is dropped: no callback runs and
		// licenseStatus keeps 0.
		reply.putLong("*MSGUID*", pending.messageId + 1);
		reply.putInt("m_iOutputLicStatus", 2);
		Message msg = Message.obtain();
		msg.setData(reply);
		new ReplyHandler(client).handleMessage(msg);
		assertTrue(replies.isEmpty());
		assertEquals(0, pending.licenseStatus);

		// The same Message and Bundle, now with the matching id: the callback receives the pending
		// message, and the status of 2 is read from the reply.
		reply.putLong("*MSGUID*", pending.messageId);
		new ReplyHandler(client).handleMessage(msg);
		assertEquals(List.of(pending), replies);
		assertEquals(2, pending.licenseStatus);
	}

	@Test
	public void runtimeActivationWritesTheRequestKeysAndReadsTheReply() {
		RuntimeActivationMessage message = new RuntimeActivationMessage();
		message.productName = "SDTBRC";
		message.license = "KEY";
		message.runtimeBuildTimestamp = 42;
		Bundle request = new Bundle();
		message.writeToBundle(request);
		assertEquals(300001, request.getInt("*TYPE*"));
		assertEquals(message.messageId, request.getLong("*MSGUID*"));
		assertEquals("SDTBRC", request.getString("m_sInputProductName"));
		assertEquals("KEY", request.getString("m_sInputLicense"));
		assertEquals(42, request.getLong("m_nInputRuntimeBuildTimestamp"));

		// The output keys are added to the same Bundle so it acts as the reply. It carries no
		// status key, and the test expects licenseStatus to keep the 7 set just before.
		request.putInt("m_iOutputActivationResult", 5);
		request.putString("m_sOutputActivationMessage", "refused");
		request.putInt("m_iOutputLicType", 3);
		request.putLong("m_nOutputExpiryTimestamp", 99);
		message.licenseStatus = 7;
		message.readFromBundle(request);
		assertEquals(5, message.activationResult);
		assertEquals("refused", message.activationMessage);
		assertEquals(3, message.licenseType);
		assertEquals(99, message.expiryTimestamp);
		assertEquals(7, message.licenseStatus);
	}
}
