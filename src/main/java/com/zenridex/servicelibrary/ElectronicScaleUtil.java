/*
 * Binds to a weighing-scale service in another package by action and package name, wraps its
 * binder as IElectronicScale, and passes weight strings from the service on to a caller-supplied
 * callback. getInstance keeps one shared instance, and its constructor binds at once.
 * onServiceConnected registers a death recipient and then gives the service a wrapper around the
 * current callback. If the remote process dies, binderDied starts a timer that calls init again
 * until isConneted turns true. release unlinks, unbinds and clears the shared instance, so the
 * next getInstance binds afresh.
 */
package com.zenridex.servicelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ElectronicScaleUtil {
    private final static String TAG = ElectronicScaleUtil.class.getSimpleName();
    private static ElectronicScaleUtil scaleUtil;
    IElectronicScale devServ;
    IBinder mBinder;
    Context mContext;
    /**
     * Replaced on every getInstance call, even when the instance already exists. It reaches the
     * service only inside onServiceConnected, so a callback passed after connecting takes effect
     * only after a reconnect.
     */
    static ElectronicScaleCallBack mCallBack;
    public static final int MODEL_DAHUA = 0;
    /**
     * Set true only by onServiceConnected and cleared on disconnect or binder death; the reconnect
     * task and checkConnect poll it.
     */
    boolean isConneted = false;
    boolean isReleased = false;

    /**
     * The context is used only when the first instance is created; later calls reuse that instance
     * and only swap the callback.
     */
    public static synchronized ElectronicScaleUtil getInstance(Context context,ElectronicScaleCallBack callBack) {
        mCallBack = callBack;
        if (scaleUtil == null) {
            scaleUtil = new ElectronicScaleUtil(context);
        }
        return scaleUtil;
    }

    private ElectronicScaleUtil(Context context) {
        mContext = context;
        // Outside an incoming binder call this is the app's own uid; the name is only logged, cut
        // at the first colon.
        String temp = mContext.getPackageManager().getNameForUid(Binder.getCallingUid());
        Log.i(TAG, "调用服务的应用包名:" + temp.split(":")[0]);
        init();
    }

    protected synchronized void init() {
        Intent intent = new Intent();
        intent.setAction("com.zenridex.action.electronicscale");
        intent.setPackage("com.zenridex.api.demosdk");
        // The connection is delivered later through the connection object on the main thread; the
        // returned flag is only logged.
        boolean bind = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "连接服务" + bind);
        try {
            // Blocks a caller off the main thread for one second after binding; the main thread,
            // on which the connection arrives, is not blocked. An interruption is ignored.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Thread.sleep(1000);
            }
        } catch (Exception e) {

        }

    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i(TAG, "连接成功 onServiceConnected");
            isConneted = true;
            isReleased = false;
            mBinder = iBinder;
            // asInterface yields the local object in the same process, or otherwise a proxy that
            // marshals calls.
            devServ = IElectronicScale.Stub.asInterface(mBinder);

            try {
                mBinder.linkToDeath(mDeathRecipient, 0);
                Log.d(TAG, "注册服务死亡代理");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Must follow the devServ assignment above, since setCallBack calls through devServ.
            setCallBack(mCallBack);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "连接断开 onServiceDisconnected");
            devServ = null;
            isConneted = false;
        }
    };

    /**
     * 监听service端异常crash断开重连机制
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            isConneted = false;
            Log.e(TAG, "绑定的service异常断开连接 enter Service binderDied ");
            // Read once, as onServiceDisconnected may clear the field on the main thread meanwhile.
            IElectronicScale serv = devServ;
            if (serv != null) {
                serv.asBinder().unlinkToDeath(mDeathRecipient, 0);
                devServ = null;
            }
            startContinueTimer();
        }
    };

    /**
     * Created with the instance; it is cancelled and nulled only after release, and from then on
     * startContinueTimer schedules nothing.
     */
    Timer timer = new Timer();

    private synchronized void startContinueTimer() {

        if (timer != null) {
            // First try 500 ms after the death, then every 2000 ms with fixed delay. init runs on
            // the timer thread, so each try also sleeps one second. Every death adds another such
            // task to the same timer.
            timer.schedule(new TimerTask() {
                @Override
                public synchronized void run() {
                    // Once connected, the task cancels itself, but the whole timer is cancelled
                    // only if release has already run.
                    if (isConneted) {
                        stopContinueTimer();
                        this.cancel();
                    } else {
                        Log.i(TAG, "尝试重连");
                        init();
                    }
                }
            }, 500, 2000);
        }

    }

    private void stopContinueTimer() {
        if (isReleased && timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Polls every 100 ms and gives up after the third sleep, so it waits about 300 ms at most; if
     * already connected it returns true at once.
     */
    private boolean checkConnect() {
        int i = 0;
        while (!isConneted) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {

            }
            i++;
            if (i >= 3) {

                return false;
            }
        }

        return true;
    }

    public void release() {
        // Unlinking first means a later death of the remote process no longer reaches binderDied,
        // so no reconnect timer starts after release.
        if (devServ != null) {
            devServ.asBinder().unlinkToDeath(mDeathRecipient, 0);
            devServ = null;
        }
        // Must precede stopContinueTimer, which cancels the timer only when this flag is set.
        isReleased = true;
        stopContinueTimer();
        if (connection != null) {
            mContext.unbindService(connection);
        }
        scaleUtil = null;
    }

    private void setCallBack(ElectronicScaleCallBack callBack) {
        try {
            // The stub's onScaleData is called by the service on a binder thread, not the main
            // thread. It captures the callback value from the moment of connecting.
            devServ.setScanCallBack(0, new IElectronicScaleCallBack.Stub() {
                @Override
                public void onScaleData(String weight) throws RemoteException {
                    if(callBack != null)
                        callBack.onScaleData(weight);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public interface ElectronicScaleCallBack {
        void onScaleData(String weight);
    }
}
