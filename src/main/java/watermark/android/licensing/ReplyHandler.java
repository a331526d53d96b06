/*
 * Runs on replyMessenger. It takes each reply's id, removes the matching request from
 * pendingMessages, fills it from the reply bundle and calls its callback.
 */
package watermark.android.licensing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class ReplyHandler extends Handler
{
	final LicenseClient owner;

	ReplyHandler(LicenseClient owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg)
	{
		Bundle out = msg.getData();

		LicenseMessage pendingMsg;

		if(out != null)
		{
			long msgId = out.getLong("*MSGUID*");

			// Unknown or already-answered ids give null and are ignored.
			pendingMsg = (LicenseMessage)owner.pendingMessages.remove(msgId);
			if(pendingMsg != null)
			{
				pendingMsg.readFromBundle(out);
				// The request needs a callback set before sendRequest, since it is used here
				// without a check.
				pendingMsg.callback.onResponse(pendingMsg);
			}
		}
		super.handleMessage(msg);
	}
}
