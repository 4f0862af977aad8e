package com.dalrimex.j2ee.queue;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.transport.DataSender;

import java.util.NoSuchElementException;

/**
 * Worker thread that takes items from its buffer and passes them to the subclass's put().
 */
public abstract class QueueConsumer extends Thread implements DataSender
{
	private MessageBuffer buffer;
	private volatile boolean running = true;

	public QueueConsumer()
	{
		super();
	}
	
	public QueueConsumer(MessageBuffer buffer)
	{
		super();
		this.buffer = buffer;
	}

	// hands every item taken from the buffer to put() until stopped
	public void run()
	{
		while(running)
		{
			try
			{
				// With BlockingBuffer this call waits. A null result, from a non-blocking buffer, is
				// still passed to put.
				Object data = buffer.take();
				put(data);
			}
			catch(NoSuchElementException e)
			{
				Logger.warn(Util.excpetionToStacktraceString(e));
			}
			catch(InterruptedException e)
			{
				Logger.warn(Util.excpetionToStacktraceString(e));
			}
			catch(Throwable e)
			{
				Logger.warn(e.getMessage());
			}
		}
	}

	/**
	 * Checked between iterations. The interrupt ends a take that is waiting.
	 */
	public void shutdown()
	{
		running = false;
		interrupt();
	}

	public MessageBuffer getBuffer()
	{
		return buffer;
	}

	public void setBuffer(MessageBuffer buffer)
	{
		this.buffer = buffer;
	}

	public void enqueue(Object data)
	{
		// Nulls are dropped here, so items enqueued this way never hit the buffer's null-item
		// exception.
		if(data==null) return;
		
		buffer.put(data);
	}

	public boolean isRunning()
	{
		return running; 
	}
	
	public void setRunning(boolean running)
	{
		this.running = running; 
	}
}
