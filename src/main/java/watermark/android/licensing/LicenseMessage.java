/*
 * Base IPC message. Its type and id travel in a Bundle under fixed keys, and ReplyHandler uses the
 * id to match a reply to its request.
 */
package watermark.android.licensing;

import android.os.Bundle;

public class LicenseMessage
{
	public int messageType;
	public long messageId;
	public ResponseListener callback;

	public LicenseMessage()
	{
		messageType = 300000;
		messageId = 0;
		callback = null;
	
		// Two messages created in the same millisecond share an id, and the later one replaces the
		// earlier in pendingMessages.
		messageId = System.currentTimeMillis();
	}

	public void setCallback(ResponseListener l)
	{
		callback = l;
	}

	public void writeToBundle(Bundle out)
	{
		out.putLong("*MSGUID*", messageId);
		out.putInt("*TYPE*", messageType);


	}

	public void readFromBundle(Bundle in)
	{
		messageId = in.getLong("*MSGUID*");
		messageType = in.getInt("*TYPE*");

	}

}
