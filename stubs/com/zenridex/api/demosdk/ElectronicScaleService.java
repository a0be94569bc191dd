/*
 * Plain stand-in for the scale service of the device's service app com.zenridex.api.demosdk, for
 * the tests and the example. No scale is read: sendWeight stands for the scale sending a weight.
 */
package com.zenridex.api.demosdk;

import android.os.RemoteException;

import com.zenridex.servicelibrary.IElectronicScale;
import com.zenridex.servicelibrary.IElectronicScaleCallBack;

public class ElectronicScaleService extends IElectronicScale.Stub {
    private IElectronicScaleCallBack callBack;

    @Override
    public void setScanCallBack(int model, IElectronicScaleCallBack callBack) {
        this.callBack = callBack;
    }

    /** The scale sends a weight to the callback last set; with none set it goes nowhere. */
    public void sendWeight(String weight) throws RemoteException {
        if (callBack != null) {
            callBack.onScaleData(weight);
        }
    }
}
