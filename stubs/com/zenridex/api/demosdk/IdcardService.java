/*
 * Plain stand-in for the ID card service of the device's service app com.zenridex.api.demosdk, for
 * the tests and the example. No reader is driven: card and m1Uid stand for the cards lying on it.
 */
package com.zenridex.api.demosdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;

import com.zenridex.servicelibrary.IIdcardServiceInterface;
import com.zenridex.servicelibrary.IdcardMsg;

public class IdcardService extends IIdcardServiceInterface.Stub {
    /** Factory default sector trailer: key A, access bits, key B. */
    private static final String DEFAULT_TRAILER = "FFFFFFFFFFFF" + "FF078069" + "FFFFFFFFFFFF";

    /** The UART address that initReader opened the reader at; "" while it is closed. */
    public String uartAddr = "";
    public String samId = "05.01-20261215-0000000001-0000000001";
    /** The ID card lying on the reader, or null; its photo is PNG bytes. */
    public IdcardMsg card;
    public byte[] cardPhyAddr;
    /** The UID of the M1 card lying on the reader, or null. */
    public String m1Uid;
    /** The M1 card's 64 blocks of 16 bytes as hex; the last block of each sector holds its keys. */
    private final String[] blocks = new String[64];
    private int openBlock = -1;

    public IdcardService() {
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = i % 4 == 3 ? DEFAULT_TRAILER : "00000000000000000000000000000000";
        }
    }

    private boolean opened() {
        return uartAddr != null && !uartAddr.isEmpty();
    }

    private boolean idCardThere() {
        return opened() && card != null;
    }

    private boolean m1CardThere() {
        return opened() && m1Uid != null;
    }

    @Override
    public void initReader(String UartAddr) {
        uartAddr = UartAddr;
    }

    @Override
    public boolean passwordCheckTypeA(int block, String password, int KeyA_OR_KeyB) {
        openBlock = -1;
        if (!m1CardThere() || block < 0 || block >= blocks.length) {
            return false;
        }
        String trailer = blocks[block / 4 * 4 + 3];
        String key = KeyA_OR_KeyB == 0 ? trailer.substring(0, 12) : trailer.substring(20);
        if (!key.equalsIgnoreCase(password)) {
            return false;
        }
        openBlock = block;
        return true;
    }

    @Override
    public String readDataTYPEA() {
        return m1CardThere() && openBlock >= 0 ? blocks[openBlock] : "";
    }

    @Override
    public String readUIDTypeA() {
        return m1CardThere() ? m1Uid : "";
    }

    @Override
    public boolean writeDataTypeA(String data) {
        if (!m1CardThere() || openBlock < 0 || data == null || !data.matches("[0-9A-Fa-f]{32}")) {
            return false;
        }
        blocks[openBlock] = data.toUpperCase();
        return true;
    }

    @Override
    public String getIDSam() {
        return opened() ? samId : "";
    }

    @Override
    public byte[] getIDPhyAddr() {
        return idCardThere() ? cardPhyAddr : null;
    }

    @Override
    public boolean findIDCard() {
        return idCardThere();
    }

    @Override
    public boolean selectIDCard() {
        return idCardThere();
    }

    @Override
    public byte[] readIDCard() {
        if (!idCardThere()) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            card.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public IdcardMsg checkIDCard() {
        return idCardThere() ? card : null;
    }

    @Override
    public Bitmap decodeIDImage(IdcardMsg idcardmsg) {
        if (!opened() || idcardmsg == null || idcardmsg.photo == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(idcardmsg.photo, 0, idcardmsg.photo.length);
    }
}
