package com.zenridex.servicelibrary;

import android.graphics.Bitmap;
import com.zenridex.servicelibrary.ITPPrinterCallBack;

/**
 * 打印服务
 */
interface IPrinterService {
    void go2SDK();
    void setLeftIndent(int leftDistance);
    void setLineSpace(int lineDistance);
    void start();
    void reset();
    void walkPaper(int distance, ITPPrinterCallBack callback);
    void stop();
    int checkStatus();
    void setFontSize(int fontSize);
    void setGray(int level);
    void setAlgin(int mode);
    void addString(String message);
    void clearString();
    void printString(ITPPrinterCallBack callback);
    void printLogo(in Bitmap bitmap, ITPPrinterCallBack callback);
    String getVersion();
    void searchMark(int search_disdance, int walk_disdance, ITPPrinterCallBack callback);
    void paperCut();
    int open_box();
    int close_box();
}
