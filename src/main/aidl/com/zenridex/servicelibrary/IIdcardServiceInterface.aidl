package com.zenridex.servicelibrary;

import android.graphics.Bitmap;
import com.zenridex.servicelibrary.IdcardMsg;

/**
 * 身份证与M1卡读卡服务
 */
interface IIdcardServiceInterface {
    void initReader(String UartAddr);
    boolean passwordCheckTypeA(int block, String password, int KeyA_OR_KeyB);
    String readDataTYPEA();
    String readUIDTypeA();
    boolean writeDataTypeA(String data);
    String getIDSam();
    byte[] getIDPhyAddr();
    boolean findIDCard();
    boolean selectIDCard();
    byte[] readIDCard();
    IdcardMsg checkIDCard();
    Bitmap decodeIDImage(in IdcardMsg idcardmsg);
}
