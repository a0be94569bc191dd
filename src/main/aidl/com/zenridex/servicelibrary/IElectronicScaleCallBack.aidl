package com.zenridex.servicelibrary;

/**
 * 称重数据回调
 */
oneway interface IElectronicScaleCallBack {
    void onScaleData(String weight);
}
