/*
 * Stand-in for the license app's service, which is not available here. It answers every request
 * with a refusal: no key, setting, date or call makes it activate.
 */
package sdt.brc.lic;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class SDToolkitLicenseService extends Service {

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle reply = new Bundle();
			reply.putLong("*MSGUID*", msg.getData().getLong("*MSGUID*"));
			reply.putInt("*TYPE*", msg.getData().getInt("*TYPE*"));
			reply.putInt("m_iOutputActivationResult", 1);
			reply.putString("m_sOutputActivationMessage", "License refused.");
			reply.putInt("m_iOutputLicStatus", 0);
			reply.putInt("m_iOutputLicType", 0);
			reply.putLong("m_nOutputExpiryTimestamp", 0);
			Message answer = Message.obtain(null, msg.what);
			answer.setData(reply);
			try {
				msg.replyTo.send(answer);
			} catch (RemoteException e) {
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
}
