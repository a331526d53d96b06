/*
 * Blocks its thread until a debugger attaches, then sets LicenseClient.debuggerReady.
 */
package watermark.android.licensing;

import android.os.Debug;

final class DebuggerWaiter implements Runnable
{
	public void run()
	{
		Debug.waitForDebugger();
		LicenseClient.debuggerReady = true;
	}
}
