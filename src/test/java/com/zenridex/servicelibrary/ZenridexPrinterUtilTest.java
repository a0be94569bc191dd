/*
 * Checks ZenridexPrinterUtil against a local printer service. The tests cover the paper its calls
 * produce, a printer that is not ready, how service exceptions and a refused bind reach the
 * caller, and rebinding after the service dies. connect binds the service, times getInstance, and
 * sets a listener and a status callback that both log into events. It then idles the main looper,
 * so events holds connection and print results in the order they happened.
 */
package com.zenridex.servicelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;

import com.zenridex.api.demosdk.PrinterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZenridexPrinterUtilTest {
    private static final String ACTION = "com.zenridex.action.printer";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private IBinder.DeathRecipient recipient;

    /** The stand-in as the system hands it over, noting the recipient that the client links. */
    private class LinkedPrinterService extends PrinterService {
        /**
         * Only the death test needs the recipient, so only this subclass overrides linkToDeath;
         * the other tests use PrinterService unchanged.
         */
        @Override
        public void linkToDeath(IBinder.DeathRecipient deathRecipient, int flags) {
            recipient = deathRecipient;
        }
    }

    private ZenridexPrinterUtil connect(PrinterService service) {
        Intent intent = new Intent(ACTION).setPackage("com.zenridex.api.demosdk");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.zenridex.api.demosdk", "PrinterService"), service);
        long start = System.nanoTime();
        ZenridexPrinterUtil printer = ZenridexPrinterUtil.getInstance(app);
        assertTrue("held the main thread", System.nanoTime() - start < 1_000_000_000L);
        // Set before the looper is idled, so the onPrinterInitSuccess from the connection is
        // logged as init.
        printer.setOnPrinterListener(new ZenridexPrinterUtil.PrinterListener() {
            @Override
            public void onPrinterInitSuccess() {
                events.add("init");
            }

            @Override
            public void onPrinterDeath() {
                events.add("death");
            }
        });
        printer.setPrintStatusCallBack((code, msg) -> events.add("status " + code));
        shadowOf(Looper.getMainLooper()).idle();
        return printer;
    }

    @Test
    public void printsTextLogoFeedAndCut() throws Exception {
        PrinterService service = new PrinterService();
        ZenridexPrinterUtil printer = connect(service);
        printer.start();
        printer.setFontSize(32);
        printer.setAlgin(1);
        printer.setGray(3);
        printer.setLineSpace(4);
        printer.setLeftIndent(2);
        // The settings reach the service as soon as each setter runs, before anything is printed.
        assertEquals("32 1 3 4", service.fontSize + " " + service.align + " " + service.gray + " " + service.lineSpace);
        printer.addString("dropped\n");
        printer.clearString();
        printer.addString("Coffee 3.50\nTotal 3.50\n");
        printer.printString();
        // reset also sets leftIndent back to 0 and empties the buffer, so Thanks comes out without
        // the two leading spaces.
        printer.reset();
        printer.addString("Thanks");
        printer.printString();
        printer.printLogo(Bitmap.createBitmap(48, 16, Bitmap.Config.ARGB_8888));
        printer.walkPaper(2);
        printer.searchMark(100, 1);
        printer.paperCut();
        printer.stop();
        printer.go2SDK();

        // The expected paper is two indented lines, then Thanks with the newline that printString
        // adds after each line, then the logo line. After that come three empty lines (two from
        // walkPaper, one from searchMark's walk distance) and the cut line.
        assertEquals("  Coffee 3.50\n  Total 3.50\nThanks\n[logo 48x16]\n\n\n\n---- cut ----\n",
                service.paper.toString());
        // Five print results, from the two printString calls, printLogo, walkPaper and searchMark,
        // each with the OK code, which shows as 0. The setters and paperCut report nothing.
        assertEquals("[init, status 0, status 0, status 0, status 0, status 0]", events.toString());
        assertEquals(ZenridexPrinterUtil.CODE_PRINTER_OK, printer.checkStatus());
        assertEquals(PrinterService.VERSION, printer.getVersion());
        assertEquals(ZenridexPrinterUtil.CODE_PRINTER_OK, printer.open_box());
        assertTrue(service.boxOpen);
        printer.close_box();
        assertFalse(service.boxOpen);
        printer.release();
    }

    @Test
    public void printerNotReadyPrintsNothing() throws Exception {
        PrinterService service = new PrinterService();
        // With any status other than OK, each print call reports that status as a failure and
        // leaves paper untouched.
        service.status = ZenridexPrinterUtil.CODE_PRINTER_NOPAPER;
        ZenridexPrinterUtil printer = connect(service);
        printer.addString("lost");
        printer.printString();
        printer.walkPaper(3);

        assertEquals("", service.paper.toString());
        // Only printString and walkPaper report; addString does not, and 241 is the code set on
        // the service above.
        assertEquals("[init, status 241, status 241]", events.toString());
        assertEquals(ZenridexPrinterUtil.CODE_PRINTER_NOPAPER, printer.checkStatus());
        printer.release();
    }

    @Test
    public void unsupportedOperationReachesCallerAndOtherFailuresGiveDefaults() throws Exception {
        ZenridexPrinterUtil printer = connect(new PrinterService() {
            @Override
            public void setGray(int level) {
                throw new UnsupportedOperationException("no gray on this printer");
            }

            @Override
            public String getVersion() {
                throw new IllegalStateException("firmware busy");
            }

            @Override
            public int open_box() {
                throw new IllegalStateException("no box");
            }
        });
        // fail throws an AssertionError, which neither catch block takes, so reaching it fails the
        // test. The exception must come through as an Exception other than
        // UnsupportedOperationException, with the service's message kept.
        try {
            printer.setGray(5);
            fail("setGray should have failed");
        } catch (UnsupportedOperationException e) {
            fail("should arrive as a plain Exception");
        } catch (Exception e) {
            assertEquals("no gray on this printer", e.getMessage());
        }
        // Failures in other calls become defaults instead: an empty version string, and -1 from
        // open_box.
        assertEquals("", printer.getVersion());
        assertEquals(-1, printer.open_box());
        printer.release();
    }

    @Test
    public void refusedBindFailsPrintAndGivesDefaults() throws Exception {
        // Robolectric then makes bindService return false for this action, so no connection ever
        // arrives and no init is logged.
        shadowOf(app).declareActionUnbindable(ACTION);
        ZenridexPrinterUtil printer = connect(new PrinterService());
        // With no binder, the print call throws NullPointerException, while checkStatus and
        // getVersion fall back to -1 and the empty string.
        try {
            printer.printString();
            fail("printString should have failed while not connected");
        } catch (NullPointerException expected) {
        }

        assertEquals(-1, printer.checkStatus());
        assertEquals("", printer.getVersion());
        assertEquals("[]", events.toString());
        printer.release();
    }

    @Test
    public void rebindsAfterServiceDeathAndReleaseMakesNewInstance() throws Exception {
        PrinterService service = new LinkedPrinterService();
        ZenridexPrinterUtil printer = connect(service);
        assertNotNull(recipient);

        // The death is reported straight away, and checkStatus gives -1 until the client is
        // connected again.
        recipient.binderDied();
        assertEquals("[init, death]", events.toString());
        assertEquals(-1, printer.checkStatus());

        // Waits up to five seconds, idling the looper each round, for the second init that the
        // rebind produces.
        for (int i = 0; i < 50 && events.size() < 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[init, death, init]", events.toString());
        assertEquals(ZenridexPrinterUtil.CODE_PRINTER_OK, printer.checkStatus());

        printer.release();
        // After release, getInstance builds a new client instead of returning the old one.
        ZenridexPrinterUtil next = ZenridexPrinterUtil.getInstance(app);
        assertNotSame(printer, next);
        next.release();
    }
}
