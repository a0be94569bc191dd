package com.zenridex.servicelibrary;

import com.zenridex.servicelibrary.IElectronicScaleCallBack;

/**
 * 电子秤服务
 */
interface IElectronicScale {
    void setScanCallBack(int model, IElectronicScaleCallBack callBack);
}
