package com.easyndk.classes;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * Stand-in for the game engine's native bridge (the engine is not part of this project). The
 * native side calls a method of the registered receiver by name through ReceiveNativeCall, and reads
 * the messages sent to it through SendMessageWithParameters, in the order they were sent, with
 * NextNativeMessage.
 */
public class AndroidNDKHelper
{
	private static final String TAG = "AndroidNDKHelper";
	private static final ConcurrentLinkedQueue<String> messagesToNative = new ConcurrentLinkedQueue<String>();
	private static Object receiver = null;

	public static void SetNDKReceiver(Object ndkReceiver)
	{
		receiver = ndkReceiver;
	}

	/** Native side to Java: runs receiver.method(prms) on the main thread. */
	public static void ReceiveNativeCall(final String method, final JSONObject prms)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Method m = receiver.getClass().getMethod(method, JSONObject.class);
					m.invoke(receiver, prms);
				}
				catch (Exception e)
				{
					Log.e(TAG, "native call " + method + " failed", e);
				}
			}
		});
	}

	/** Java to native side: queues the message "name params". */
	public static void SendMessageWithParameters(String name, JSONObject prms)
	{
		messagesToNative.add(name + " " + prms);
	}

	/** The native side's read: the oldest message not read yet, or null when there is none. */
	public static String NextNativeMessage()
	{
		return messagesToNative.poll();
	}
}
