/*
 * Binds to an ID-card reader service in another package and keeps one shared instance, with the
 * same connect, death-watch and timed-reconnect steps as the scale helper. On each connection it
 * initialises the reader with the serial address given to the first getInstance call. Each public
 * method forwards to the service, catches every exception and returns "", false or null in its
 * place. Calls made before the service connects fail on the null devServ inside the try, so they
 * return those same fallbacks.
 */
package com.zenridex.servicelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class Idcard2And1Util {
    private final static String TAG = Idcard2And1Util.class.getSimpleName();
    private static Idcard2And1Util idcard2And1Util;
    IIdcardServiceInterface devServ;
    IBinder mBinder;
    Context mContext;
    boolean isConneted = false;
    boolean isReleased = false;
    /**
     * Fixed by the first getInstance call; later calls with another address get the existing
     * instance, and the address is ignored until release clears it.
     */
    String uartAddr = "";

    /**
     * Only the first call's context and address are used; later calls return the cached instance
     * unchanged.
     */
    public static synchronized Idcard2And1Util getInstance(Context context,String uartAddr) {
        if (idcard2And1Util == null) {
            idcard2And1Util = new Idcard2And1Util(context,uartAddr);
        }
        return idcard2And1Util;
    }

    private Idcard2And1Util(Context context,String uartAddr) {
        this.uartAddr = uartAddr;
        mContext = context;
        // Outside an incoming binder call this resolves to the app's own uid; the name serves only
        // the log line.
        String temp = mContext.getPackageManager().getNameForUid(Binder.getCallingUid());
        Log.i(TAG, "调用服务的应用包名:" + temp.split(":")[0]);
        init();
    }

    protected synchronized void init() {
        Intent intent = new Intent();
        intent.setAction("com.zenridex.action.idcard");
        intent.setPackage("com.zenridex.api.demosdk");
        // The connection is delivered asynchronously to the connection object on the main thread;
        // the flag is only logged.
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
            devServ = IIdcardServiceInterface.Stub.asInterface(mBinder);

            // Runs on every connection, including reconnects after a death, so the reader is set
            // up again with the same address. It runs before the death link is registered.
            initReader(uartAddr);

            try {
                mBinder.linkToDeath(mDeathRecipient, 0);
                Log.d(TAG, "注册服务死亡代理");
            } catch (RemoteException e) {
                e.printStackTrace();
            }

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
            IIdcardServiceInterface serv = devServ;
            if (serv != null) {
                serv.asBinder().unlinkToDeath(mDeathRecipient, 0);
                devServ = null;
            }
            startContinueTimer();
        }
    };

    /**
     * Cancelled and nulled only after release, so reconnect tasks can be scheduled only while the
     * instance is live.
     */
    Timer timer = new Timer();

    private synchronized void startContinueTimer() {

        if (timer != null) {
            // First try 500 ms after death, then every 2000 ms; each try sleeps one second in init
            // on the timer thread.
            timer.schedule(new TimerTask() {
                @Override
                public synchronized void run() {
                    // On success the task cancels itself; the timer itself is cancelled only if
                    // release has already run.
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
     * Returns false after three 100 ms sleeps without a connection, about 300 ms in total.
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
        // Unlinking keeps a later death of the remote process from restarting the reconnect timer.
        if (devServ != null) {
            devServ.asBinder().unlinkToDeath(mDeathRecipient, 0);
            devServ = null;
        }
        // Must be set before stopContinueTimer, which acts only on a released instance.
        isReleased = true;
        stopContinueTimer();
        if (connection != null) {
            mContext.unbindService(connection);
        }
        // Clearing the singleton makes the next getInstance create a fresh instance that binds
        // again with its own address.
        idcard2And1Util = null;
    }

    private void initReader(String UartAddr) {
        try {
            // Catches Exception rather than only RemoteException, so a null devServ is also
            // absorbed and only printed.
            devServ.initReader(UartAddr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean passwordCheckTypeA(int block, String password, int KeyA_OR_KeyB) {
        try {
            // The UID is read first and its result is discarded; if that read fails it returns ""
            // and the password check still runs.
            readUIDTypeA();
            return devServ.passwordCheckTypeA(block, password, KeyA_OR_KeyB);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String readDataTYPEA() {
        try {
            // Returns an empty string on any failure, so callers cannot tell an empty read from an
            // error.
            return devServ.readDataTYPEA();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String readUIDTypeA() {
        try {
            return devServ.readUIDTypeA();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public boolean writeDataTypeA(String data) {
        try {
            // false covers both a refused write and a failed call.
            return devServ.writeDataTypeA(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An empty string means the service call failed or the service is not connected.
     */
    public String getIDSam() {
        String result = "";
        try {
            result = devServ.getIDSam();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Null when the call fails, so callers must check before using the bytes.
     */
    public byte[] getIDPhyAddr() {
        byte[] result = null;
        try {
            result = devServ.getIDPhyAddr();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean findIDCard() {
        boolean result = false;
        try {
            // false here may mean no card was found or the call itself failed.
            result = devServ.findIDCard();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean selectIDCard() {
        boolean result = false;
        try {
            result = devServ.selectIDCard();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Null on failure, like getIDPhyAddr.
     */
    public byte[] readIDCard() {
        byte[] result = null;
        try {
            result = devServ.readIDCard();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the parcelled card record from the service, or null when the call fails.
     */
    public IdcardMsg checkIDCard() {
        IdcardMsg result = null;
        try {
            result = devServ.checkIDCard();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends the card record back to the service to decode; the result is null when the call fails.
     */
    public Bitmap decodeIDImage(IdcardMsg idcardmsg) {
        Bitmap result = null;
        try {
            result = devServ.decodeIDImage(idcardmsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
