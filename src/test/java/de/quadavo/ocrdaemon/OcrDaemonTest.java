/*
 * Checks that OcrDaemon.init, given a single argument, first logs a SEVERE record naming the seven
 * expected arguments and then fails with an ArrayIndexOutOfBoundsException.
 */
package de.quadavo.ocrdaemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.junit.Test;

public class OcrDaemonTest {

    @Test
    public void missingArgumentsAreLogged() throws Exception {
        List<LogRecord> records = new ArrayList<>();
        // Collects every record published to the shared static logger so the test can inspect the
        // first one.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        OcrDaemon.LOGGER.addHandler(handler);
        try {
            new OcrDaemon().init(new DaemonContext() {
                @Override
                public DaemonController getController() {
                    // init gets no controller; only the arguments matter to this test.
                    return null;
                }

                @Override
                public String[] getArguments() {
                    // One argument, where the expected message lists seven.
                    return new String[]{"/usr/bin"};
                }
            });
            fail("init went on without its arguments");
        } catch (ArrayIndexOutOfBoundsException expected) {
            assertEquals(Level.SEVERE, records.get(0).getLevel());
            assertEquals("Missing arguments (tesseractPath, tessdataPath, logPath, imagemagickPath, languages, poolSize, timeout)", records.get(0).getMessage());
        } finally {
            // The handler is removed even on failure, since the logger is static and outlives this
            // test.
            OcrDaemon.LOGGER.removeHandler(handler);
        }
    }
}
