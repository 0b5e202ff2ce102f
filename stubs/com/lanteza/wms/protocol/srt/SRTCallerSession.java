// Stand-in for the host SRT library's caller session. connect(dataSource) starts the session's
// thread: it opens the socket (telling the notifier the connect start, then its success or
// failure, trying again after the reconnect wait), then reads the data source and sends each
// piece it gives as one UDP datagram to the remote address, telling the notifier each piece read,
// each failed write, and a read timeout once the source has given nothing for the context's
// peer idle timeout. disconnect() stops the thread, closes the socket and tells the notifier.
package com.lanteza.wms.protocol.srt;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.pushpublish.protocol.srt.SRTDataSource;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SRTCallerSession extends SRTSessionIO
{
	public static final long READ_WAIT = 10;

	private long reconnectWaitTime;
	private SRTInternalNotifier notifier;
	private String sessionName;
	private boolean debug;
	private SRTDataSource dataSource = null;
	private Thread thread = null;
	private volatile boolean active = false;
	private volatile boolean connected = false;

	public SRTCallerSession(SRTContext context, long reconnectWaitTime, SRTInternalNotifier notifier, String sessionName, boolean debug)
	{
		super(context);
		this.reconnectWaitTime = reconnectWaitTime;
		this.notifier = notifier;
		this.sessionName = sessionName;
		this.debug = debug;
	}

	public synchronized void connect(SRTDataSource dataSource)
	{
		if (thread != null)
			return;
		this.dataSource = dataSource;
		active = true;
		thread = new Thread(this::run, "SRTCallerSession " + sessionName);
		thread.start();
	}

	public void disconnect()
	{
		Thread sessionThread;
		synchronized(this)
		{
			active = false;
			sessionThread = thread;
			thread = null;
		}
		if (sessionThread == null)
			return;
		sessionThread.interrupt();
		try
		{
			sessionThread.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	public boolean isConnected()
	{
		return connected;
	}

	private void run()
	{
		while (active && !connected)
		{
			notifier.onConnectStart(this);
			try
			{
				open();
				connected = true;
				if (debug)
					WMSLoggerFactory.getLogger(getClass()).info(context.getLoggingContext() + " connected from " + socket.getLocalSocketAddress());
				notifier.onConnectSuccess(this);
			}
			catch (IOException | RuntimeException e)
			{
				WMSLoggerFactory.getLogger(getClass()).warn(context.getLoggingContext() + " connect failed: " + e);
				notifier.onConnectFailure(this);
				pause(reconnectWaitTime);
			}
		}

		long idleSince = System.currentTimeMillis();
		boolean timedOut = false;
		while (active)
		{
			ByteBuffer data = dataSource.read();
			if (data == null)
			{
				long idle = System.currentTimeMillis() - idleSince;
				if (!timedOut && idle >= context.getPeerIdleTimeout())
				{
					timedOut = true;
					notifier.onDataReadTimeout(this, idle);
				}
				pause(READ_WAIT);
				continue;
			}
			idleSince = System.currentTimeMillis();
			timedOut = false;
			notifier.onDataRead(this, data.duplicate());
			if (!write(data))
				notifier.onDataWriteFailure(this);
		}

		close();
		if (connected)
		{
			connected = false;
			notifier.onDisconnect(this);
		}
	}

	private void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// disconnect: the loops see active cleared
		}
	}
}
