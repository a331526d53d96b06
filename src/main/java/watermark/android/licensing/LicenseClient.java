/*
 * Client for a separate licensing service, reached through a bound service and Messenger IPC.
 * connect binds and moves state from 0 to 1. LicenseServiceConnection sets 2 on connect and 0 on
 * loss. disconnect unbinds, reports 3 and then resets to 0. sendRequest works only in state 2: it
 * files the request in pendingMessages by messageId and sends it with replyMessenger, whose
 * ReplyHandler later matches the reply by id. At class load a thread starts that waits for a
 * debugger and sets the flag read by isDebuggerReady.
 */
package watermark.android.licensing;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Hashtable;

public class LicenseClient
{
	Messenger serviceMessenger;
	volatile int state;
	private long connectStartTime;
	private long timeoutMillis;

	String statusText;
	private Context context;
	/**
	 * Keyed by the boxed messageId; ReplyHandler removes each entry when its reply arrives.
	 */
	Hashtable pendingMessages;
	final Messenger replyMessenger;

	StatusListener statusListener;

	static boolean debuggerReady = false;
	private KeyHolder keyHolder = null;
	private ServiceConnection serviceConnection;

	private Object lock = new Object();

	private static final byte[] encryptionKey = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	private static Thread debugThread = new Thread(new DebuggerWaiter());


	static
	{
		// debugger wait
		debugThread.start();
	}

	public static boolean isDebuggerReady()
	{
		return debuggerReady;
	}

	public LicenseClient(Context context)
	{


		serviceMessenger = null;
		state = 0;
		timeoutMillis = 10000;
		statusText = "";
		pendingMessages = new Hashtable();
		replyMessenger = new Messenger(new ReplyHandler(this));
		serviceConnection = new LicenseServiceConnection(this);
		statusListener = null;


		this.context = context;
	}

	public boolean connect(StatusListener listener)
	{
		boolean bSuccess = false;


		Log.d("SDTBRCS", "A114 => 4.1.1");

		// Returns false without binding unless idle, which includes both binding and attached
		// states.
		if(state == 0) 
		{
			Log.d("SDTBRCS", "A114 => 4.1.2");

			connectStartTime = System.currentTimeMillis();
			try
			{
				Intent intent = new Intent();
				intent.setClassName("sdt.brc.lic", "sdt.brc.lic.SDToolkitLicenseService");
				bSuccess = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				if (bSuccess)
				{
					Log.d("SDTBRCS", "A114 => 4.1.3");

					state = 1;
					statusText = "Binding....";
				}
				else
				{
					Log.d("SDTBRCS", "A114 => 4.1.4");

					state = 0;
					statusText = "Failed to connect";
				}

				Log.d("SDTBRCLC", statusText);
 
				// The listener is stored and notified even when binding fails, in which case it
				// gets 0.
				statusListener = listener;
				if (statusListener != null)
				{


					Log.d("SDTBRCS", "A114 => 4.1.5");

					statusListener.onStatusChanged(state);
				}
			}
			catch (Exception e)
			{

				Log.d("SDTBRCS", "Binding exception: " + e.getMessage());

				state = 0;
			}
		}
		return bSuccess;
	}

	public void disconnect()
	{
		if (state == 2)
		{
			context.unbindService(serviceConnection);
			state = 3;
			statusText = "Unbinding....";
			if (statusListener != null)
			{
				statusListener.onStatusChanged(state);
			}
			state = 0;
			statusText = "Not Connected";
			Log.d("SDTBRCLC", statusText);
		}
	}

	public boolean sendRequest(LicenseMessage request)
	{
		boolean bSuccess = false;
		if(request == null || serviceMessenger == null || state != 2)
			return false;

		// Filed before sending. If the send throws, the entry stays in the map and false is
		// returned.
		pendingMessages.put(request.messageId, request);

		try
		{
			Message msg = Message.obtain(null, request.messageType);

			msg.replyTo = replyMessenger;
			Bundle bundle = new Bundle();
			request.writeToBundle(bundle);
			msg.setData(bundle);

			serviceMessenger.send(msg);
			bSuccess = true;
		}
		catch (RemoteException e)
		{
		}

		return bSuccess;

	}

}
