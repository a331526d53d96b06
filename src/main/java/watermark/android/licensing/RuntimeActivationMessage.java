/*
 * Activation request of type 300001 that also sends a runtime build timestamp. Replies are read
 * exactly as for ActivationMessage, so the timestamp is not read back.
 */
package watermark.android.licensing;

import android.os.Bundle;

public class RuntimeActivationMessage extends ActivationMessage
{
	public long runtimeBuildTimestamp;

	public RuntimeActivationMessage()
	{
		runtimeBuildTimestamp = 0;
		messageType = 300001;
	}

	@Override
	public void writeToBundle(Bundle out)
	{
		super.writeToBundle(out);
		out.putLong("m_nInputRuntimeBuildTimestamp", runtimeBuildTimestamp);
	}

	@Override
	public void readFromBundle(Bundle in)
	{
		super.readFromBundle(in);
	}
}
