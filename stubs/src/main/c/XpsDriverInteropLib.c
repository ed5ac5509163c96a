/*
 * STAND-IN for the card printer driver's native interop library (libXpsDriverInteropLib).
 * It is not the driver and drives no device: it plays one printer so that the examples run on a
 * machine without one. It answers only for that printer (any other name fails), keeps its state
 * while the process lives, and logs each call it receives, with its arguments, to standard error.
 *
 * Settings, from the environment:
 *   CARD_PRINTER_NAME        the printer's name (default "Card Printer")
 *   CARD_PRINTER_STATUS      its status (default "Ready")
 *   CARD_PRINTER_FIRMWARE    its firmware revision, "<base>.<major>.<minor>" (default "D4.2.5")
 *   CARD_PRINTER_CONNECTION  its connection protocol (default "Version2")
 *   CARD_PRINTER_PRINT_HEAD, CARD_PRINTER_KIOSK, CARD_PRINTER_EMBOSSER
 *                            whether the print head, kiosk option and embosser are there:
 *                            "Installed" (default) or anything else, such as "None"
 *
 * The XML it hands back holds one element a value under its root:
 *   options: <PrinterOptions><PrinterStatus/><PrinterVersion/><PrintHead/><ConnectionProtocol/>
 *            <ModuleEmbosser/><KioskOption/></PrinterOptions>
 *   status:  <PrinterStatus><PrintJobID/><ErrorCode/><ErrorMessage/><JobState/></PrinterStatus>,
 *            where a job's state is Running, Done (ended) or Cancelled
 *
 * Every buffer is in/out: its size holds the capacity on entry and the bytes written on return.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define S_OK 0
#define E_FAIL ((int)0x80004005)

#define LOG(...) fprintf(stderr, "[driver stand-in] " __VA_ARGS__)

static const char *setting(const char *name, const char *fallback)
{
    const char *value = getenv(name);
    return value ? value : fallback;
}

static int known(const char *printerName)
{
    return strcmp(printerName, setting("CARD_PRINTER_NAME", "Card Printer")) == 0;
}

/* copies count bytes within the buffer's capacity; a buffer too small fails and asks for the size */
static int hand_back(const void *data, int count, void *buffer, int *size)
{
    if (count > *size) {
        *size = count;
        return E_FAIL;
    }
    memcpy(buffer, data, count);
    *size = count;
    return S_OK;
}

#define MAX_JOBS 1000

static const char *jobState[MAX_JOBS + 1];  /* by job ID, from 1 */
static int lastJobID = 0;
static int runningJob = 0;                   /* between StartJob2 and EndJob, or 0 */

static int hand_back_status(int jobID, int errorCode, const char *message, char *status, int *size)
{
    char xml[512];

    snprintf(xml, sizeof xml, "<PrinterStatus><PrintJobID>%d</PrintJobID><ErrorCode>%d</ErrorCode>"
             "<ErrorMessage>%s</ErrorMessage><JobState>%s</JobState></PrinterStatus>",
             jobID, errorCode, message, jobID >= 1 && jobID <= lastJobID ? jobState[jobID] : "");
    return hand_back(xml, strlen(xml) + 1, status, size);
}

int GetPrinterOptions2(const char *printerName, char *options, int *size)
{
    char xml[1024];

    LOG("GetPrinterOptions2(\"%s\", %d)\n", printerName, *size);
    if (!known(printerName))
        return E_FAIL;
    snprintf(xml, sizeof xml, "<PrinterOptions><PrinterStatus>%s</PrinterStatus><PrinterVersion>%s</PrinterVersion>"
             "<PrintHead>%s</PrintHead><ConnectionProtocol>%s</ConnectionProtocol><ModuleEmbosser>%s</ModuleEmbosser>"
             "<KioskOption>%s</KioskOption></PrinterOptions>",
             setting("CARD_PRINTER_STATUS", "Ready"), setting("CARD_PRINTER_FIRMWARE", "D4.2.5"),
             setting("CARD_PRINTER_PRINT_HEAD", "Installed"), setting("CARD_PRINTER_CONNECTION", "Version2"),
             setting("CARD_PRINTER_EMBOSSER", "Installed"), setting("CARD_PRINTER_KIOSK", "Installed"));
    return hand_back(xml, strlen(xml) + 1, options, size);
}

int SetColorMode(const char *printerName, const char *colorMode)
{
    LOG("SetColorMode(\"%s\", \"%s\")\n", printerName, colorMode);
    return known(printerName) ? S_OK : E_FAIL;
}

int StartJob2(const char *printerName, const char *inputHopper, const char *cardEjectSide, const char *outputTray,
              char *status, int *size)
{
    LOG("StartJob2(\"%s\", \"%s\", \"%s\", \"%s\", %d)\n", printerName, inputHopper, cardEjectSide, outputTray, *size);
    if (!known(printerName) || lastJobID == MAX_JOBS)
        return E_FAIL;
    runningJob = ++lastJobID;
    jobState[runningJob] = "Running";
    return hand_back_status(runningJob, 0, "", status, size);
}

int EndJob(const char *printerName)
{
    LOG("EndJob(\"%s\")\n", printerName);
    if (!known(printerName) || !runningJob)
        return E_FAIL;
    jobState[runningJob] = "Done";
    runningJob = 0;
    return S_OK;
}

int GetJobStatus(const char *printerName, int printJobID, char *status, int *size)
{
    LOG("GetJobStatus(\"%s\", %d, %d)\n", printerName, printJobID, *size);
    if (!known(printerName) || printJobID < 1 || printJobID > lastJobID)
        return E_FAIL;
    return hand_back_status(printJobID, 0, "", status, size);
}
