/*
 * Runs the OCR service under Apache Commons Daemon. Configuration arrives as seven positional
 * arguments (tesseract path, tessdata path, log path, ImageMagick path, languages, pool size,
 * timeout), is kept in public static fields that other classes read, and logging goes to
 * ocrdaemon.log under the log path. start launches one ReIndexPolling task per pool thread, each
 * rerun every second, and then starts the Camel context with SystemRoutes; stop halts the context
 * and then the pool. The static start, stop and destroy methods taking String[] repeat the
 * argument handling and drive one shared instance, for launchers that call static methods instead
 * of the Daemon interface.
 */
package de.quadavo.ocrdaemon;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.camel.CamelContext;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;

public class OcrDaemon implements Daemon {
    static String hostname;
    /**
     * context and ocrDaemon are static, so the Daemon methods and the static entry points act on
     * the same Camel context.
     */
    static CamelContext context = new DefaultCamelContext();
    static OcrDaemon ocrDaemon = new OcrDaemon();
    public static final Logger LOGGER = Logger.getLogger(OcrDaemon.class.getName());
    
    public static String tesseractPath;
    public static String tessdataPath;
    public static String logPath;
    public static String imagemagickPath;
    public static String scantailorPath;
    public static String languages;
    /**
     * poolSize stays a string and is parsed in start, where a non-numeric value throws
     * NumberFormatException.
     */
    public static String poolSize;
    public static String timeout;
    private ScheduledExecutorService executorService;

    @Override
    public void init(DaemonContext dc) throws Exception {
        if (dc.getArguments().length < 7)
        {
            LOGGER.log(Level.SEVERE, "Missing arguments (tesseractPath, tessdataPath, logPath, imagemagickPath, languages, poolSize, timeout)");
        }
        tesseractPath = dc.getArguments()[0];
        tessdataPath = dc.getArguments()[1];
        logPath = dc.getArguments()[2];
        imagemagickPath = dc.getArguments()[3];
        languages = dc.getArguments()[4];
        poolSize = dc.getArguments()[5];
        timeout = dc.getArguments()[6];
        
        // Opening in append mode keeps earlier log content across restarts.
        FileHandler fileHandler = new FileHandler(
            logPath+System.getProperty("file.separator")+
                "ocrdaemon.log", true
        );
        fileHandler.setFormatter(new SimpleFormatter());
        LOGGER.addHandler(fileHandler);
        // Without this, records would also reach the root logger's console handler.
        LOGGER.setUseParentHandlers(false);
        LOGGER.setLevel(Level.ALL);
        
        LOGGER.log(Level.INFO, "Tesseract path: "+tesseractPath);
        LOGGER.log(Level.INFO, "Tessdata path: "+tessdataPath);
        LOGGER.log(Level.INFO, "Log path: "+logPath);
        LOGGER.log(Level.INFO, "ImageMagick path: "+imagemagickPath);
        LOGGER.log(Level.INFO, "Languages: "+languages);
        LOGGER.log(Level.INFO, "Pool size: "+poolSize);
        LOGGER.log(Level.INFO, "Timeout: "+timeout);
        
        LOGGER.log(Level.INFO, "Initializing ocr daemon...");
    }

    @Override
    public void start() throws Exception {
        LOGGER.log(Level.INFO, "Starting polling thread pools...");
        // The pool has one thread per polling task, so each task can run on its own thread. With
        // fixed-rate scheduling a run that takes longer than a second delays that task's next run
        // rather than overlapping it, and a run that throws cancels all of its later runs.
        executorService = Executors.newScheduledThreadPool(Integer.parseInt(poolSize));
        
        for (int i=0;i<Integer.parseInt(poolSize);i++) {
            LOGGER.log(Level.INFO, "Starting polling thread "+(i+1)+"...");
            // Tasks are numbered from 1, so poolSize "3" creates ReIndexPolling(1) to
            // ReIndexPolling(3), each first running at once.
            executorService.scheduleAtFixedRate(new ReIndexPolling(i+1), 0, 1, TimeUnit.SECONDS);
        }
        LOGGER.log(Level.INFO, "Starting camel route...");
        // Polling starts before the route, so the pollers are already running when the first
        // request can arrive.
        context.addRoutes(new SystemRoutes(context));
        context.start();
    }

    @Override
    public void stop() throws Exception {
        LOGGER.log(Level.INFO, "Stopping camel route...");
        context.stop();
        // shutdownNow interrupts running polling tasks and drops pending runs; stop must follow
        // start because executorService is only created there.
        executorService.shutdownNow();
    }

    @Override
    public void destroy() {
        LOGGER.log(Level.INFO, "Ocr daemon destroyed.");
    }
    
    public static void start(String[] args) throws Exception {
        // A short argument array is logged and nothing is started.
        if (args.length < 7)
        {
            LOGGER.log(Level.SEVERE, "Missing arguments (tesseractPath, tessdataPath, logPath, imagemagickPath, languages, poolSize, timeout)");
            return;
        }
        tesseractPath = args[0];
        tessdataPath = args[1];
        logPath = args[2];
        imagemagickPath = args[3];
        languages = args[4];
        poolSize = args[5];
        timeout = args[6];
        
        FileHandler fileHandler = new FileHandler(
            logPath+System.getProperty("file.separator")+
            "ocrdaemon.log", true
        );
        fileHandler.setFormatter(new SimpleFormatter());
        LOGGER.addHandler(fileHandler);
        LOGGER.setUseParentHandlers(false);
        LOGGER.setLevel(Level.ALL);
        
        LOGGER.log(Level.INFO, "Tesseract path: "+tesseractPath);
        LOGGER.log(Level.INFO, "Tessdata path: "+tessdataPath);
        LOGGER.log(Level.INFO, "Log path: "+logPath);
        LOGGER.log(Level.INFO, "ImageMagick path: "+imagemagickPath);
        LOGGER.log(Level.INFO, "Languages: "+languages);
        LOGGER.log(Level.INFO, "Pool size: "+poolSize);
        LOGGER.log(Level.INFO, "Timeout: "+timeout);
        
        // Delegates to the shared instance; init is not called on this path, since the
        // configuration and log handler are set up above.
        ocrDaemon.start();
    }

    public static void stop(String[] args) throws Exception {
        ocrDaemon.stop();
    }

    public static void destroy(String[] args) {
        ocrDaemon.destroy();
    }
}
