/*
 * Plain stand-in for the printer service of the device's service app com.zenridex.api.demosdk,
 * for the tests and the example. It drives no printer: what would come out is kept as text in
 * paper, and status stands for what the printer reports.
 */
package com.zenridex.api.demosdk;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.zenridex.servicelibrary.IPrinterService;
import com.zenridex.servicelibrary.ITPPrinterCallBack;
import com.zenridex.servicelibrary.ZenridexPrinterUtil;

public class PrinterService extends IPrinterService.Stub {
    public static final String VERSION = "stand-in printer service 1.0";
    public static final int DEFAULT_FONT_SIZE = 24;
    public static final int DEFAULT_GRAY = 2;

    /** What checkStatus answers; while it is not CODE_PRINTER_OK nothing is printed. */
    public int status = ZenridexPrinterUtil.CODE_PRINTER_OK;
    /** The paper that came out, one line per printed line. */
    public final StringBuilder paper = new StringBuilder();
    public boolean boxOpen;

    public int fontSize = DEFAULT_FONT_SIZE;
    public int gray = DEFAULT_GRAY;
    public int align;
    public int leftIndent;
    public int lineSpace;
    private final StringBuilder buffer = new StringBuilder();

    @Override
    public void go2SDK() {
    }

    @Override
    public void setLeftIndent(int leftDistance) {
        leftIndent = leftDistance;
    }

    @Override
    public void setLineSpace(int lineDistance) {
        lineSpace = lineDistance;
    }

    @Override
    public void start() {
    }

    @Override
    public void reset() {
        fontSize = DEFAULT_FONT_SIZE;
        gray = DEFAULT_GRAY;
        align = 0;
        leftIndent = 0;
        lineSpace = 0;
        buffer.setLength(0);
    }

    @Override
    public void walkPaper(int distance, ITPPrinterCallBack callback) throws RemoteException {
        if (ready(callback)) {
            feed(distance);
            callback.onPrintResult(true, status, "paper walked " + distance);
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public int checkStatus() {
        return status;
    }

    @Override
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public void setGray(int level) {
        gray = level;
    }

    @Override
    public void setAlgin(int mode) {
        align = mode;
    }

    @Override
    public void addString(String message) {
        buffer.append(message);
    }

    @Override
    public void clearString() {
        buffer.setLength(0);
    }

    @Override
    public void printString(ITPPrinterCallBack callback) throws RemoteException {
        if (ready(callback)) {
            if (buffer.length() > 0) {
                for (String line : buffer.toString().split("\n")) {
                    for (int i = 0; i < leftIndent; i++) {
                        paper.append(' ');
                    }
                    paper.append(line).append('\n');
                }
            }
            buffer.setLength(0);
            callback.onPrintResult(true, status, "printed");
        }
    }

    @Override
    public void printLogo(Bitmap bitmap, ITPPrinterCallBack callback) throws RemoteException {
        if (ready(callback)) {
            paper.append("[logo ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append("]\n");
            callback.onPrintResult(true, status, "logo printed");
        }
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public void searchMark(int search_disdance, int walk_disdance, ITPPrinterCallBack callback) throws RemoteException {
        if (ready(callback)) {
            feed(walk_disdance);
            callback.onPrintResult(true, status, "mark found");
        }
    }

    @Override
    public void paperCut() {
        paper.append("---- cut ----\n");
    }

    @Override
    public int open_box() {
        boxOpen = true;
        return ZenridexPrinterUtil.CODE_PRINTER_OK;
    }

    @Override
    public int close_box() {
        boxOpen = false;
        return ZenridexPrinterUtil.CODE_PRINTER_OK;
    }

    private boolean ready(ITPPrinterCallBack callback) throws RemoteException {
        if (status != ZenridexPrinterUtil.CODE_PRINTER_OK) {
            callback.onPrintResult(false, status, "printer not ready: " + status);
            return false;
        }
        return true;
    }

    private void feed(int lines) {
        for (int i = 0; i < lines; i++) {
            paper.append('\n');
        }
    }
}
