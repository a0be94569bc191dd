/*
 * Exercises the printer, scale and ID card clients in Robolectric, each against a local service
 * object that is registered as the binder a bind for its action receives. Each test registers its
 * service object with install, gets the client's singleton, and then idles the main looper with
 * connected, so the connection is in place before the first client call. The public fields of the
 * service object stage what the hardware would hold and show what it would produce. Each test ends
 * with release.
 */
package com.zenridex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;

import com.zenridex.api.demosdk.ElectronicScaleService;
import com.zenridex.api.demosdk.IdcardService;
import com.zenridex.api.demosdk.PrinterService;
import com.zenridex.servicelibrary.ElectronicScaleUtil;
import com.zenridex.servicelibrary.Idcard2And1Util;
import com.zenridex.servicelibrary.IdcardMsg;
import com.zenridex.servicelibrary.ZenridexPrinterUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/**
 * Uses the clients as an app would, against the stand-ins in stubs/. Run it with
 * mvn -B test -Dtest=ServiceLibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLibraryExample {
    /**
     * install registers binders on this application's shadow, and every client is handed this same
     * instance, so its binds find them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The host's part: as Android does for the installed service app, a bind for this action
     * reaches the service's binder.
     */
    private void install(String action, IBinder service) {
        // Robolectric hands the registered binder only to a bind whose intent matches this one, so
        // both the action and the package must agree with what the client asks for.
        Intent intent = new Intent(action).setPackage("com.zenridex.api.demosdk");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.zenridex.api.demosdk", action), service);
    }

    /** Lets onServiceConnected arrive on the main thread, as on a device. */
    private void connected() {
        // Robolectric posts onServiceConnected to the main looper instead of calling it inside
        // bindService, so a client call made before this idle would find no binder yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void printReceipt() throws Exception {
        PrinterService service = new PrinterService();
        install("com.zenridex.action.printer", service);

        ZenridexPrinterUtil printer = ZenridexPrinterUtil.getInstance(app);
        // Registered before connecting; the lambda then gets one call per print operation, with
        // the service's status code and message.
        printer.setPrintStatusCallBack((code, msg) -> System.out.println("status " + code + ": " + msg));
        connected();
        // Alignment and indent stay in effect for later print calls; the indent of 2 puts two
        // spaces before each of the three item lines in paper.
        printer.setAlgin(1);
        printer.addString("CORNER CAFE\n");
        // printString empties the service's buffer after printing, so the lines added next are not
        // printed a second time.
        printer.printString();
        printer.setAlgin(0);
        printer.setLeftIndent(2);
        printer.addString("Coffee    3.50\nBagel     2.00\nTotal     5.50\n");
        printer.printString();
        printer.printLogo(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        printer.walkPaper(2);
        printer.paperCut();
        System.out.println("checkStatus: " + printer.checkStatus());
        System.out.println("version: " + printer.getVersion());
        System.out.println("paper:\n" + service.paper);
        printer.release();
    }

    @Test
    public void weigh() throws Exception {
        ElectronicScaleService service = new ElectronicScaleService();
        install("com.zenridex.action.electronicscale", service);

        ElectronicScaleUtil scale = ElectronicScaleUtil.getInstance(app,
                weight -> System.out.println("weight: " + weight + " kg"));
        connected();
        // Each sendWeight calls the callback the client registered with the service, so the lambda
        // prints the three weights in this order.
        service.sendWeight("0.000");
        service.sendWeight("0.415");
        service.sendWeight("0.420");
        scale.release();
    }

    @Test
    public void readCards() {
        IdcardService service = new IdcardService();
        install("com.zenridex.action.idcard", service);
        IdcardMsg card = new IdcardMsg();
        card.name = "李四";
        card.sex = "女";
        card.nation = "汉";
        card.birthday = "19850315";
        card.address = "上海市黄浦区南京东路1号";
        card.idNum = "310101198503150028";
        card.signOffice = "上海市公安局黄浦分局";
        card.validDate = "20150315-20350315";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The photo goes in as PNG bytes of a 102x126 bitmap, which decodeIDImage later turns back
        // into a Bitmap.
        Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        card.photo = png.toByteArray();
        service.card = card;

        // The address is handed on to the service's initReader; while no address is set, the
        // service answers reader calls as if the reader were closed.
        Idcard2And1Util reader = Idcard2And1Util.getInstance(app, "/dev/ttyS1");
        connected();
        System.out.println("SAM: " + reader.getIDSam());
        // selectIDCard runs only after findIDCard succeeds; with no ID card on the reader, both
        // are false and nothing is printed.
        if (reader.findIDCard() && reader.selectIDCard()) {
            System.out.println("read " + reader.readIDCard().length + " bytes");
            IdcardMsg msg = reader.checkIDCard();
            System.out.println(msg.name + " " + msg.sex + " " + msg.nation + " " + msg.birthday + " "
                    + msg.idNum + "\n" + msg.address + "\n" + msg.signOffice + " " + msg.validDate);
            Bitmap photo = reader.decodeIDImage(msg);
            System.out.println("photo: " + photo.getWidth() + "x" + photo.getHeight());
        }

        // With the ID card removed and an M1 UID set, ID card calls would now fail, while the M1
        // calls below succeed.
        service.card = null;
        service.m1Uid = "8A3C5D21";
        System.out.println("M1 UID: " + reader.readUIDTypeA());
        // Block 4 lies in the sector whose trailer is block 7, and that trailer's key A is twelve
        // F's by default, so this check passes and opens block 4 for the write and read below.
        System.out.println("key A of block 4: " + reader.passwordCheckTypeA(4, "FFFFFFFFFFFF", 0));
        // The data must be exactly 32 hex digits, one 16-byte block; it goes to the block that the
        // last key check opened, and it reads back in upper case.
        System.out.println("written: " + reader.writeDataTypeA("000000000000000000000000000003E8"));
        System.out.println("block 4: " + reader.readDataTYPEA());
        reader.release();
    }
}
