/*
 * Binds to a printer service in another package and forwards print commands to it. getInstance
 * creates one shared object, and its constructor binds at once. onServiceConnected then stores the
 * IPrinterService proxy that every wrapper calls, and sets the connected flag that the reconnect
 * task reads. If the service process dies, the death recipient clears the proxy and starts a timer
 * that rebinds until a connection returns. release unlinks, stops the timer for good, unbinds and
 * clears the shared instance, so the next getInstance binds anew.
 */
package com.zenridex.servicelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ZenridexPrinterUtil
{

	private static final String TAG = ZenridexPrinterUtil.class.getSimpleName();
	private Handler handler;

	Context mContext;
	IBinder mBinder;
	/**
	 * Set true only in onServiceConnected, and false on disconnect or binder death; the retry task
	 * and checkConnect poll it.
	 */
	boolean isConneted = false;			//service status
	/**
	 * Set by release and cleared on every new connection; stopContinueTimer cancels the timer only
	 * while this is true.
	 */
	boolean isReleased = false;

	/**
	 * Null until the first connection and again after a disconnect, a death or release; the
	 * wrappers call it without checking.
	 */
	IPrinterService devServ;




	PrinterListener mListener;
	private PrintStatusCallBack printStatusCallBack;

	public static final int CODE_PRINTER_OK = 0;
	/**
	 * Error codes are offsets from this base, so CODE_PRINTER_NOPAPER is 241 and
	 * CODE_PRINTER_DATA_COMMUNICATION_ERROR is 249, while CODE_PRINTER_OK stays 0.
	 */
	private static final int CODE_PRINTER_BASECODE = 240;
	public final static int CODE_PRINTER_NOPAPER = CODE_PRINTER_BASECODE + 1;
	public final static int CODE_PRINTER_COVER_OPENED = CODE_PRINTER_BASECODE + 2;
	public final static int CODE_PRINTER_OVER_HOT = CODE_PRINTER_BASECODE + 3;
	public final static int CODE_PRINTER_ERR_UNKNOWN = CODE_PRINTER_BASECODE + 4;
	public final static int CODE_PRINTER_OFFLINE = CODE_PRINTER_BASECODE + 5;
	public final static int CODE_PRINTER_NOFOUND = CODE_PRINTER_BASECODE + 6;
	public final static int CODE_PRINTER_CUTPAPER_ERROR = CODE_PRINTER_BASECODE + 7;
	public final static int CODE_PRINTER_PAPER_WILL_OVER = CODE_PRINTER_BASECODE + 8;
	public final static int CODE_PRINTER_DATA_COMMUNICATION_ERROR = CODE_PRINTER_BASECODE + 9;

	/**
	 * onPrinterInitSuccess fires on every connection, including reconnections; onPrinterDeath
	 * fires when the service binder dies, before the retry timer starts.
	 */
	public interface PrinterListener
	{
		void onPrinterInitSuccess();

		void onPrinterDeath();

	}

	/**
	 * Receives the code and message the service reports for paper walks, string and logo printing
	 * and mark searches; the service's success flag is not passed on.
	 */
	public interface PrintStatusCallBack{
		void onPrinterStatus(int statuscode, String statusmsg);
	}

	private static ZenridexPrinterUtil zenridexPrinterUtil = null;

	/**
	 * Synchronized so that concurrent first callers share one instance; later calls ignore their
	 * context. After release nulls the field, the next call builds a new object and binds again.
	 */
	public synchronized static ZenridexPrinterUtil getInstance(Context context){
		if(zenridexPrinterUtil == null){
			zenridexPrinterUtil = new ZenridexPrinterUtil(context);
		}

		return zenridexPrinterUtil;
	}

	private ZenridexPrinterUtil(Context context){
		mContext = context;
		// Looks up the package name for the binder caller's uid; only the part before the first
		// colon is logged.
		String temp = mContext.getPackageManager().getNameForUid(
				Binder.getCallingUid());
		Log.i(TAG, "调用服务的应用包名:" + temp.split(":")[0]);

		init();
	}

	/**
	 * Stores the listener before init, so it is already in place when onServiceConnected calls it.
	 */
	private ZenridexPrinterUtil(Context serContext, PrinterListener listener)
	{
		super();
		mContext = serContext;
		mListener = listener;

		String temp = mContext.getPackageManager().getNameForUid(
				Binder.getCallingUid());
		Log.i(TAG, "调用服务的应用包名:" + temp.split(":")[0]);

		init();
	}

	/**
	 * Runs from the constructors and from every retry tick. It locks the instance for its whole
	 * run, including the sleep, so a retry and another init wait for each other.
	 */
	protected synchronized void init(){

		Intent intent = new Intent();
		intent.setAction("com.zenridex.action.printer");
		intent.setPackage("com.zenridex.api.demosdk");
		boolean bind = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		Log.i(TAG, "连接服务" + bind);
		try
		{
			// bindService returns before onServiceConnected runs. A caller off the main thread is
			// held for one second to give the connection time to arrive; the main thread is not,
			// as the connection arrives on it. Interruption is ignored.
			if (Looper.myLooper() != Looper.getMainLooper())
				Thread.sleep(1000);
		} catch (Exception e)
		{

		}
	}

	/**
	 * set callback
	 *
	 * @param callback
	 */
	public void setOnPrinterListener(PrinterListener callback)
	{
		// The callbacks read this field when they run, so a new listener applies from the next
		// connection or death event.
		mListener = callback;
	}

	/**
	 * service connect
	 */
	private final ServiceConnection connection = new ServiceConnection()
	{
		/**
		 * 当auth service连上service时会回调此接口
		 */
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Log.i(TAG, "连接成功 onServiceConnected");
			isConneted = true;
			// Cleared so that a retry task seeing this connection cancels only itself and keeps
			// the timer for later deaths.
			isReleased = false;
			mBinder = service;

			devServ = IPrinterService.Stub.asInterface(mBinder);

			try
			{
				// Without this link binderDied never fires and no reconnection starts; a
				// RemoteException here is only printed.
				mBinder.linkToDeath(mDeathRecipient, 0);
				Log.d(TAG, "注册服务死亡代理");
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}

			if (mListener != null)
			{
				mListener.onPrinterInitSuccess();
			}
		}

		/**
		 * service disconnect
		 */
		public void onServiceDisconnected(ComponentName name)
		{
			Log.i(TAG, "连接断开 onServiceDisconnected");
			// Only clears state; reconnection is started from binderDied, not from here.
			devServ = null;
			isConneted = false;
		}
	};

	/**
	 * service death proxy
	 */
	private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient()
	{
		/**
		 * binder死亡时回调此接口，可在此进行一些重连操作
		 */
		public void binderDied()
		{

			// Cleared first so that retry tasks and checkConnect see the loss even while the
			// listener is still running.
			isConneted = false;

			Log.e(TAG, "绑定的service异常断开连接 enter Service binderDied ");

			if (mListener != null)
			{
				mListener.onPrinterDeath();
			}
			// Read once, as onServiceDisconnected may clear the field on the main thread meanwhile.
			IPrinterService serv = devServ;
			if (serv != null)
			{
				// Stops further death notices from the dead binder; the next connection links its
				// new binder.
				serv.asBinder().unlinkToDeath(mDeathRecipient, 0);
				devServ = null;
			}





			startContinueTimer();
		}
	};


	/**
	 * Shared by all retry tasks, whose ticks run on this timer's thread. Once release nulls it, no
	 * retry can be scheduled.
	 */
	Timer timer = new Timer();

	/**
	 * Retry binding the service until it is connected again
	 */
	private synchronized void startContinueTimer()
	{
		if (timer != null)
		{
			timer.schedule(new TimerTask()
			{
				public synchronized void run()
				{
					//If the connection is successful, stop the timer
					if (isConneted)
					{
						// While not released, stopContinueTimer returns at once, so only
						// this.cancel takes effect and just this task ends.
						stopContinueTimer();
						this.cancel();
					} else
					{
						Log.i(TAG, "尝试重连");
						init();
					}
				}
			}, 500, 2000);
		}
	}

	/**
	 * Stop reconnect timer once released
	 */
	private void stopContinueTimer()
	{
		// Keeps the timer while the object is still in use, so a later binderDied can schedule on
		// it; a cancelled Timer cannot take new tasks, hence the field is nulled.
		if (isReleased == false)
			return;
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Polls every 100 ms and gives up after three sleeps. If already connected it returns true at
	 * once; if still disconnected after about 300 ms it returns false.
	 */
	private boolean checkConnect()
	{
		int time = 0;

		while (isConneted == false)
		{
			try
			{
				Thread.sleep(100);
			} catch (Exception e)
			{
			}

			time++;

			if (time >= 3)
			{
				return false;
			}
		}
		return true;
	}

	public void release()
	{
		if (devServ != null)
		{
			devServ.asBinder().unlinkToDeath(mDeathRecipient, 0);
			devServ = null;
		}

		// Must be set before stopContinueTimer, which otherwise returns early and leaves the timer
		// retrying after release.
		isReleased = true;
		stopContinueTimer();
		if (connection != null)
		{
			mContext.unbindService(connection);
		}

		// Drops the shared instance so the next getInstance creates and binds a fresh one.
		zenridexPrinterUtil = null;
	}

	public void setPrintStatusCallBack(PrintStatusCallBack callback){

		// Read when each service result arrives, not when the print call is made.
		this.printStatusCallBack = callback;
	}

	/**
	 * Unlike the other wrappers, any exception, including the one thrown while not connected, is
	 * only printed and never reaches the caller.
	 */
	public void go2SDK() {
		try {
			devServ.go2SDK();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public void setLeftIndent(int leftDistance) throws Exception{

		try {
			// An UnsupportedOperationException reaches the caller as a plain Exception with the
			// same message. Any other exception, such as a RemoteException from the service or the
			// NullPointerException while it is not connected, is rethrown as it is. Every void
			// wrapper below follows this rule; those that return a value give a default instead.
			devServ.setLeftIndent(leftDistance);
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
			throw e;
		}
	}

	public void setLineSpace(int lineDistance)throws Exception{

		try {
			devServ.setLineSpace(lineDistance);
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
			throw e;
		}
	}

	public void start() throws Exception{

		try {
			devServ.start();
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
			throw e;
		}
	}

	public void reset() throws Exception{
		try {
			devServ.reset();
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
			throw e;
		}
	}

	public void walkPaper(int  distance) throws Exception{

		try {
			// The service reports the outcome through this fresh stub, not through a return value.
			// The stub forwards the code and message to whatever callback is set at that moment,
			// and does nothing if none is set.
			devServ.walkPaper(distance, new ITPPrinterCallBack.Stub() {
				@Override
				public void onPrintResult(boolean success, int statuscode, String statusmsg) throws RemoteException {
					if(printStatusCallBack != null){
						printStatusCallBack.onPrinterStatus(statuscode, statusmsg);
					}
				}
			});
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
			throw e;
		}
	}

	public void stop() throws Exception{
		try {
			devServ.stop();
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
			throw e;
		}
	}

	public int checkStatus() throws Exception{
		int status = -1;

		try {
			// Any failure other than UnsupportedOperationException, including having no
			// connection, leaves -1 as the result.
			status = devServ.checkStatus();
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
		}

		return status;
	}

	public void setFontSize(int fontSize) throws Exception{
		try {
			devServ.setFontSize(fontSize);
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
			throw e;
		}
	}

	public void setGray(int level) throws Exception{
		try {
			devServ.setGray(level);
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
			throw e;
		}
	}

	public void setAlgin(int mode) throws Exception{
		try {
			devServ.setAlgin(mode);
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
			throw e;
		}
	}



	public void addString(String message) throws Exception{
		try {
			devServ.addString(message);
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
			throw e;
		}
	}

	public void clearString() throws Exception{
		try {
			devServ.clearString();
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
			throw e;
		}
	}

	public void printString() throws Exception{

		try {
			// Reports its result through the status callback, in the same way as walkPaper.
			devServ.printString(new ITPPrinterCallBack.Stub() {
				@Override
				public void onPrintResult(boolean success, int statuscode, String statusmsg) throws RemoteException {
					if(printStatusCallBack != null){

						printStatusCallBack.onPrinterStatus(statuscode, statusmsg);
					}
				}
			});
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
			throw e;
		}
	}

	public void printLogo(Bitmap bitmap) throws Exception{
		try {
			// The bitmap goes to the service unchanged, and the outcome arrives through the status
			// callback.
			devServ.printLogo(bitmap, new ITPPrinterCallBack.Stub() {
				@Override
				public void onPrintResult(boolean success, int statuscode, String statusmsg) throws RemoteException {
					if(printStatusCallBack != null){
						printStatusCallBack.onPrinterStatus(statuscode, statusmsg);
					}
				}
			});
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
			throw e;
		}
	}

	public String getVersion() throws Exception{
		String version = "";
		try {
			// Failures other than UnsupportedOperationException return the initial value instead
			// of throwing.
			version = devServ.getVersion();
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
		}

		return version;
	}

	/**
	 * find the black mark
	 * @param search_disdance
	 * @param walk_disdance
	 * @throws Exception
	 */
	public void searchMark(int search_disdance, int walk_disdance) throws Exception{
		try {
			// Both distances go to the service unchanged, and the outcome arrives through the
			// status callback, as in walkPaper.
			devServ.searchMark(search_disdance, walk_disdance,  new ITPPrinterCallBack.Stub() {
				@Override
				public void onPrintResult(boolean success, int statuscode, String statusmsg) throws RemoteException {
					if(printStatusCallBack != null){
						printStatusCallBack.onPrinterStatus(statuscode, statusmsg);
					}
				}
			});
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
			throw e;
		}


	}

	public void paperCut() throws Exception{
		try {
			devServ.paperCut();
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
			throw e;
		}
	}

	public int open_box() throws Exception {
		int status = -1;
		try {
			// As in checkStatus, failures other than UnsupportedOperationException return -1;
			// close_box below does the same.
			status = devServ.open_box();
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
		}

		return status;
	}

	public int close_box() throws Exception{
		int status = -1;
		try {
			status = devServ.close_box();
		} catch (Exception e) {
			if(e instanceof UnsupportedOperationException) {
				throw new Exception(e.getMessage());
			}
		}

		return status;
	}


}
