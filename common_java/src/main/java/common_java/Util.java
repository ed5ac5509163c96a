/*
 * Two waits that run after printing: one on the operating system's print queue for the named
 * printer, and one on the driver's report of a job's state. Both loop with short sleeps up to a
 * fixed timeout and, when they give up, print a message instead of throwing. JavaPrint also uses
 * FindPrintService to reach the printer.
 */
package common_java;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.QueuedJobCount;

/**
 * Waits on the printer's print queue and on its driver's jobs.
 */
public class Util
{
    private static final long SPOOL_TIMEOUT_MS = 30000;
    private static final long JOB_TIMEOUT_MS = 120000;

    // the print service named like the printer, or null
    static PrintService FindPrintService(String printerName)
    {
        // Names must match exactly, case included, and the first match is used.
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (service.getName().equals(printerName)) {
                return service;
            }
        }
        System.out.format("no print service named '%s'\n", printerName);
        return null;
    }

    /**
     * Returns once the printer's print queue holds no job that has still to reach the printer,
     * or after 30 seconds.
     */
    public static void WaitUntilJobSpooled(String printerName)
    {
        PrintService service = FindPrintService(printerName);
        long end = System.currentTimeMillis() + SPOOL_TIMEOUT_MS;
        // Stops waiting at once if the service is missing or reports no queued job count;
        // otherwise it checks again every 100 ms.
        while (service != null && service.getAttribute(QueuedJobCount.class) != null
                && service.getAttribute(QueuedJobCount.class).getValue() > 0) {
            if (System.currentTimeMillis() > end) {
                System.out.format("'%s': the print job is still in the queue.\n", printerName);
                return;
            }
            Pause(100);
        }
    }

    /**
     * Asks the driver for the job's state until it is done, cancelled or failed, and prints it;
     * gives up after two minutes.
     */
    public static void PollForJobCompletion(String printerName, int printJobID)
    {
        byte[] status = new byte[10240];
        int[] size = new int[1];
        PrinterStatusXML job = new PrinterStatusXML();
        long end = System.currentTimeMillis() + JOB_TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            // size[0] is reset on every pass because the driver overwrites it with the bytes
            // written; without the reset, the capacity would shrink to the previous reply's
            // length.
            size[0] = status.length;
            // A nonzero return ends polling at once, without waiting out the timeout.
            if (0 != XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.GetJobStatus(printerName, printJobID, status, size)) {
                System.out.format("GetJobStatus() call failed for print job %d.\n", printJobID);
                return;
            }
            job.Parse(status, size, false);
            String state = job.GetJobState();
            // Any other state keeps polling every 500 ms, about 240 times within the 120000 ms
            // limit.
            if (state.equals("Done") || state.equals("Cancelled") || state.equals("Failed")) {
                System.out.format("print job %d: %s\n", printJobID, state);
                return;
            }
            Pause(500);
        }
        System.out.format("print job %d has not ended; polling gave up.\n", printJobID);
    }

    private static void Pause(long milliseconds)
    {
        try {
            // An interrupt cuts only this pause short; the calling loops carry on until their
            // timeout.
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
        }
    }
}
