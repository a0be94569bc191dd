/*
 * Checks Idcard2And1Util against a local ID card service whose public fields stage what lies on
 * the reader. It covers reading an ID card and its photo, the answers given with nothing on the
 * reader, reopening the reader at the same UART address after the service dies, and M1 key checks,
 * writes and reads. connect binds the service, times getInstance and idles the main looper so the
 * connection completes before the first call. card builds a fresh sample card each time.
 */
package com.zenridex.servicelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.zenridex.api.demosdk.IdcardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class Idcard2And1UtilTest {
    /**
     * Equals both keys in every sector trailer of the service's fresh M1 card, so a check with it
     * passes for either key type.
     */
    private static final String KEY = "FFFFFFFFFFFF";
    private final Application app = RuntimeEnvironment.getApplication();
    private IBinder.DeathRecipient recipient;

    /** The stand-in as the system hands it over, noting the recipient that the client links. */
    private final IdcardService service = new IdcardService() {
        @Override
        public void linkToDeath(IBinder.DeathRecipient deathRecipient, int flags) {
            recipient = deathRecipient;
        }
    };

    private Idcard2And1Util connect(String uartAddr) {
        Intent intent = new Intent("com.zenridex.action.idcard").setPackage("com.zenridex.api.demosdk");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.zenridex.api.demosdk", "IdcardService"), service);
        long start = System.nanoTime();
        Idcard2And1Util reader = Idcard2And1Util.getInstance(app, uartAddr);
        assertTrue("held the main thread", System.nanoTime() - start < 1_000_000_000L);
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    private static IdcardMsg card() {
        IdcardMsg card = new IdcardMsg();
        card.name = "张三";
        card.sex = "男";
        card.nation = "汉";
        card.birthday = "19900101";
        card.address = "北京市东城区1号";
        card.idNum = "11010119900101001X";
        card.signOffice = "北京市公安局东城分局";
        card.validDate = "20200101-20400101";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG bytes of a 102x126 bitmap, so the decoded photo can be checked against those
        // dimensions.
        Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        card.photo = png.toByteArray();
        return card;
    }

    @Test
    public void readsIdCard() {
        service.card = card();
        service.cardPhyAddr = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
        Idcard2And1Util reader = connect("/dev/ttyS1");

        assertTrue(reader.findIDCard());
        assertTrue(reader.selectIDCard());
        // The raw bytes are the card written to a Parcel and marshalled. unmarshall leaves the
        // read position at the end of the data, hence the setDataPosition(0) before CREATOR reads
        // it.
        byte[] raw = reader.readIDCard();
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(raw, 0, raw.length);
        parcel.setDataPosition(0);
        assertEquals("11010119900101001X", IdcardMsg.CREATOR.createFromParcel(parcel).idNum);
        parcel.recycle();
        IdcardMsg msg = reader.checkIDCard();
        assertEquals("张三 11010119900101001X 20200101-20400101", msg.name + " " + msg.idNum + " " + msg.validDate);
        Bitmap photo = reader.decodeIDImage(msg);
        assertEquals("102x126", photo.getWidth() + "x" + photo.getHeight());
        assertEquals(service.samId, reader.getIDSam());
        assertArrayEquals(service.cardPhyAddr, reader.getIDPhyAddr());
        reader.release();
    }

    @Test
    public void noCardOnReader() {
        // Nothing is staged: no ID card and no M1 UID. So find and select give false, the ID card
        // reads give null, and the UID read gives an empty string rather than null.
        Idcard2And1Util reader = connect("/dev/ttyS1");
        assertFalse(reader.findIDCard());
        assertFalse(reader.selectIDCard());
        assertNull(reader.readIDCard());
        assertNull(reader.checkIDCard());
        assertEquals("", reader.readUIDTypeA());
        reader.release();
    }

    @Test
    public void readerOpenedAtAddressAgainAfterServiceDeath() throws Exception {
        Idcard2And1Util reader = connect("/dev/ttyS3");
        assertEquals("/dev/ttyS3", service.uartAddr);
        assertNotNull(recipient);

        // Cleared so that the loop below can tell when the client calls initReader again after the
        // death.
        service.uartAddr = "";
        recipient.binderDied();
        // Waits up to 50 rounds of 100 ms, idling the looper each time, for the address to be set
        // again.
        for (int i = 0; i < 50 && service.uartAddr.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("/dev/ttyS3", service.uartAddr);
        reader.release();

        // A fresh client after release opens the reader at its own address, not at the previous
        // client's.
        Idcard2And1Util next = connect("/dev/ttyS4");
        assertNotSame(reader, next);
        assertEquals("/dev/ttyS4", service.uartAddr);
        next.release();
    }

    @Test
    public void m1BlockWrittenAndReadBackAfterKeyCheck() {
        service.m1Uid = "A1B2C3D4";
        Idcard2And1Util reader = connect("/dev/ttyS1");
        assertEquals("A1B2C3D4", reader.readUIDTypeA());
        // Fails because no key check has opened a block yet.
        assertFalse(reader.writeDataTypeA("00112233445566778899AABBCCDDEEFF"));

        // Block 5 lies in the sector whose trailer is block 7 (5 / 4 * 4 + 3). Key type 1 compares
        // key B, the trailer's last 12 hex digits.
        assertTrue(reader.passwordCheckTypeA(5, KEY, 1));
        assertTrue(reader.writeDataTypeA("00112233445566778899AABBCCDDEEFF"));
        // Every check first closes the open block and reopens it only on success, so checking key
        // A again keeps block 5 open for the read.
        assertTrue(reader.passwordCheckTypeA(5, KEY, 0));
        assertEquals("00112233445566778899AABBCCDDEEFF", reader.readDataTYPEA());
        reader.release();
    }

    @Test
    public void wrongKeyRefused() {
        service.m1Uid = "A1B2C3D4";
        Idcard2And1Util reader = connect("/dev/ttyS1");
        // A wrong key leaves no block open, so the read gives an empty string and the write fails.
        assertFalse(reader.passwordCheckTypeA(5, "A0A1A2A3A4A5", 0));
        assertEquals("", reader.readDataTYPEA());
        assertFalse(reader.writeDataTypeA("00112233445566778899AABBCCDDEEFF"));
        reader.release();
    }

    @Test
    public void idcardMsgCrossesParcel() {
        IdcardMsg card = card();
        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is rewound before the copy is
        // read.
        parcel.setDataPosition(0);
        IdcardMsg copy = IdcardMsg.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Joining the eight strings in one fixed order compares them all at once. A read order
        // that differed from the write order would shift the values and change the joined result.
        assertEquals(card.name + card.sex + card.nation + card.birthday + card.address + card.idNum
                        + card.signOffice + card.validDate,
                copy.name + copy.sex + copy.nation + copy.birthday + copy.address + copy.idNum
                        + copy.signOffice + copy.validDate);
        assertArrayEquals(card.photo, copy.photo);
    }
}
