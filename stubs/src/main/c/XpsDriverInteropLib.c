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
 *   CARD_PRINTER_CARD        the card at the smart card station: Mifare (default), iClass,
 *                            HidProx, or none
 *   CARD_PRINTER_FACILITY_CODE, CARD_PRINTER_CARD_NUMBER
 *                            what an HID Prox card holds (default 5 and 1000)
 *   CARD_PRINTER_PACS_BYTES  its PACS layout: 4 (default; 26 bits, H10301) or 5 (37 bits,
 *                            H10302 and H10304)
 *
 * The card's UID, keys and memory, and the keys loaded into the reader, are kept while the
 * process lives. Replies to the reader's commands end in the status word SW1 SW2: 90 00 for
 * success, 6A 81 for a command that the card can't answer, 6B 00 for a block it lacks, 67 00
 * for a wrong length and 6F 00 for a failed or unauthenticated access. The Duali reader's replies
 * start with a status byte from its table: 00 OK, 02 no tag (not a Mifare card), 05
 * authentication error (a wrong key), 09 key error (no key loaded), 0C byte count error, 17
 * unknown command, 20 invalid block.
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
#include <strings.h>

#define S_OK 0
#define E_FAIL ((int)0x80004005)
#define SCARD_E_NO_SMARTCARD ((int)0x8010000C)
#define SCARD_E_UNSUPPORTED_FEATURE ((int)0x80100022)
#define SCARD_SPECIFIC 6
#define SCARD_PROTOCOL_T1 2
#define CANCEL 100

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
static int parkedJob = 0;                    /* the job whose card is at the smart card station */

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
    runningJob = parkedJob = 0;
    return S_OK;
}

int GetJobStatus(const char *printerName, int printJobID, char *status, int *size)
{
    LOG("GetJobStatus(\"%s\", %d, %d)\n", printerName, printJobID, *size);
    if (!known(printerName) || printJobID < 1 || printJobID > lastJobID)
        return E_FAIL;
    return hand_back_status(printJobID, 0, "", status, size);
}

int SmartCardPark(const char *printerName, char *status, int *size, int contactless)
{
    LOG("SmartCardPark(\"%s\", %d, %d)\n", printerName, *size, contactless);
    if (!known(printerName))
        return E_FAIL;
    if (!runningJob) {
        hand_back_status(0, 1, "no job is running", status, size);
        return E_FAIL;
    }
    if (strcasecmp(setting("CARD_PRINTER_CARD", "Mifare"), "none") == 0) {
        hand_back_status(runningJob, 2, "no card at the smart card station", status, size);
        return E_FAIL;
    }
    parkedJob = runningJob;
    return hand_back_status(parkedJob, 0, "", status, size);
}

int ResumeJob(const char *printerName, int printJobID, int errorCode, char *status, int *size)
{
    LOG("ResumeJob(\"%s\", %d, %d, %d)\n", printerName, printJobID, errorCode, *size);
    if (!known(printerName))
        return E_FAIL;
    if (!parkedJob || printJobID != parkedJob)
        return E_FAIL;
    parkedJob = 0;
    return hand_back_status(printJobID, 0, "", status, size);
}

int SendResponseToPrinter(const char *printerName, int response, int printJobID, int errorCode)
{
    LOG("SendResponseToPrinter(\"%s\", %d, %d, %d)\n", printerName, response, printJobID, errorCode);
    if (!known(printerName) || response != CANCEL || !runningJob || printJobID != runningJob)
        return E_FAIL;
    jobState[runningJob] = "Cancelled";
    runningJob = parkedJob = 0;
    return S_OK;
}

/* the card */

enum { MIFARE, ICLASS, HIDPROX };

static unsigned char memory[64][16];                 /* Mifare 1K: 64 blocks of 16 bytes; iClass: 32 of 8 */
static const unsigned char mifareUid[4] = { 0x04, 0x3A, 0x7C, 0x12 };
static const unsigned char mifareKey[6] = { 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF };
static const unsigned char iclassSerial[8] = { 0x5E, 0x1A, 0x02, 0x00, 0xF7, 0xFF, 0x12, 0xE0 };
static const unsigned char iclassKey[8] = { 0 };
static unsigned char readerKeys[256][8];             /* the reader's key slots */
static int readerKeyLength[256];
static int authenticated = 0;                        /* since SCardConnect */
static unsigned char dualiKeys[2][6];                /* the Duali reader's keys, by type: A, B */
static int dualiKeyLoaded[2];

static int card(void)
{
    const char *type = setting("CARD_PRINTER_CARD", "Mifare");
    return strcasecmp(type, "iClass") == 0 ? ICLASS : strcasecmp(type, "HidProx") == 0 ? HIDPROX : MIFARE;
}

static char *hex(const unsigned char *bytes, int count)
{
    static char text[3 * 300 + 1];
    int i;

    text[0] = 0;
    for (i = 0; i < count && i < 300; i++)
        sprintf(text + 3 * i, "%02X ", bytes[i]);
    return text;
}

/* a reply: the status byte (none if negative), the data, then SW1 SW2 */
static int answer(unsigned char *response, int *length, int status, const unsigned char *data, int count, int sw)
{
    unsigned char reply[64];
    int n = 0;

    if (status >= 0)
        reply[n++] = status;
    if (count > 0)
        memcpy(reply + n, data, count);
    n += count;
    reply[n++] = sw >> 8;
    reply[n++] = sw & 0xFF;
    return hand_back(reply, n, response, length);
}

/* the PACS of an HID Prox card, in the layout the settings name, wrapped as 5 bytes of header
 * (tag, length, tag, length, unused bits) and the PACS; parity bits are left 0 */
static int read_pacs(unsigned char *response, int *length)
{
    unsigned long long facility = strtoull(setting("CARD_PRINTER_FACILITY_CODE", "5"), NULL, 10);
    unsigned long long number = strtoull(setting("CARD_PRINTER_CARD_NUMBER", "1000"), NULL, 10);
    int bytes = strcmp(setting("CARD_PRINTER_PACS_BYTES", "4"), "5") == 0 ? 5 : 4;
    /* 26 bits: facility code (8) and card number (16); 37 bits: facility code (16) and card number (19) */
    unsigned long long pacs = bytes == 4 ? (facility & 0xFF) << 23 | (number & 0xFFFF) << 7
                                         : (facility & 0xFFFF) << 23 | (number & 0x7FFFF) << 4;
    unsigned char data[10] = { 0xBD, bytes + 3, 0x81, bytes + 1, bytes == 4 ? 6 : 3 };
    int i;

    for (i = 0; i < bytes; i++)
        data[5 + i] = pacs >> 8 * (bytes - 1 - i);
    return answer(response, length, -1, data, 5 + bytes, 0x9000);
}

/* the Omnikey reader's commands, class FF */
static int omnikey(const unsigned char *command, int count, unsigned char *response, int *length)
{
    int type = card(), block = command[3], size = type == ICLASS ? 8 : 16;
    int blocks = type == ICLASS ? 32 : 64, lc = count > 4 ? command[4] : 0;

    switch (command[1]) {
    case 0x9A:                                       /* control */
        return answer(response, length, -1, NULL, 0, 0x9000);
    case 0xCA:                                       /* get UID */
        if (type == HIDPROX)
            break;
        return answer(response, length, -1, type == ICLASS ? iclassSerial : mifareUid, type == ICLASS ? 8 : 4, 0x9000);
    case 0x82:                                       /* load key: P2 the slot */
        if (count != 5 + lc || lc > 8)
            return answer(response, length, -1, NULL, 0, 0x6700);
        memcpy(readerKeys[block], command + 5, lc);
        readerKeyLength[block] = lc;
        return answer(response, length, -1, NULL, 0, 0x9000);
    case 0x86:                                       /* authenticate: 01 00 block, key type, slot */
        if (type == HIDPROX)
            break;
        if (count != 10)
            return answer(response, length, -1, NULL, 0, 0x6700);
        authenticated = readerKeyLength[command[9]] == (type == ICLASS ? 8 : 6)
                        && memcmp(readerKeys[command[9]], type == ICLASS ? iclassKey : mifareKey, readerKeyLength[command[9]]) == 0;
        return answer(response, length, -1, NULL, 0, authenticated ? 0x9000 : 0x6F00);
    case 0xB0:                                       /* read block P2; an iClass serial number needs no key */
        if (type == HIDPROX)
            break;
        if (block >= blocks)
            return answer(response, length, -1, NULL, 0, 0x6B00);
        if (lc != size)
            return answer(response, length, -1, NULL, 0, 0x6700);
        if (type == ICLASS && block == 0)
            return answer(response, length, -1, iclassSerial, 8, 0x9000);
        if (!authenticated)
            return answer(response, length, -1, NULL, 0, 0x6F00);
        return answer(response, length, -1, memory[block], size, 0x9000);
    case 0xD6:                                       /* write block P2 */
        if (type == HIDPROX)
            break;
        if (block >= blocks || (type == ICLASS && block == 0))
            return answer(response, length, -1, NULL, 0, 0x6B00);
        if (lc != size || count != 5 + lc)
            return answer(response, length, -1, NULL, 0, 0x6700);
        if (!authenticated)
            return answer(response, length, -1, NULL, 0, 0x6F00);
        memcpy(memory[block], command + 5, size);
        return answer(response, length, -1, NULL, 0, 0x9000);
    case 0x70:                                       /* read the HID Prox PACS */
        if (type == HIDPROX)
            return read_pacs(response, length);
        break;
    }
    return answer(response, length, -1, NULL, 0, 0x6A81);
}

/* the Duali reader's commands */
static int duali(const unsigned char *command, int count, unsigned char *response, int *length)
{
    int type = card(), key, block;

    if (command[0] == 0x82 && command[1] == 0x01)    /* control */
        return answer(response, length, 0x00, NULL, 0, 0x9000);
    if (command[0] == 0xFE && command[1] == 0x17) { /* chip information: the card's UID */
        if (type == HIDPROX)
            return answer(response, length, 0x02, NULL, 0, 0x6F00);
        return answer(response, length, 0x00, type == ICLASS ? iclassSerial : mifareUid, type == ICLASS ? 8 : 4, 0x9000);
    }
    if (command[0] != 0xFD || (command[1] != 0x2F && command[1] != 0x35 && command[1] != 0x37) || count < 6)
        return answer(response, length, 0x17, NULL, 0, 0x6F00);
    key = command[2] == 0x04;
    block = command[3] * 4 + command[5];
    if (command[1] == 0x2F) {                        /* load key: P1 its type, P2 the slot, P3 its length */
        if (command[4] != 6 || count != 11)
            return answer(response, length, 0x0C, NULL, 0, 0x6F00);
        /* read and write name only the key type, so the key is kept by its type */
        memcpy(dualiKeys[key], command + 5, 6);
        dualiKeyLoaded[key] = 1;
        return answer(response, length, 0x00, NULL, 0, 0x9000);
    }

    /* read or write: P1 the key type, P2 the sector, then the block */
    if (type != MIFARE)
        return answer(response, length, 0x02, NULL, 0, 0x6F00);
    if (!dualiKeyLoaded[key])
        return answer(response, length, 0x09, NULL, 0, 0x6F00);
    if (memcmp(dualiKeys[key], mifareKey, 6) != 0)
        return answer(response, length, 0x05, NULL, 0, 0x6F00);
    if (block >= 64)
        return answer(response, length, 0x20, NULL, 0, 0x6F00);
    if (command[1] == 0x35)
        return answer(response, length, 0x00, memory[block], 16, 0x9000);
    memset(memory[block], 0, 16);
    memcpy(memory[block], command + 6, count - 6 < 16 ? count - 6 : 16);
    return answer(response, length, 0x00, NULL, 0, 0x9000);
}

int SCardConnect(const char *printerName, int shareMode, int *activeProtocol)
{
    LOG("SCardConnect(\"%s\", %d)\n", printerName, shareMode);
    if (!known(printerName))
        return E_FAIL;
    if (!parkedJob)
        return SCARD_E_NO_SMARTCARD;
    authenticated = 0;
    *activeProtocol = SCARD_PROTOCOL_T1;
    return S_OK;
}

int SCardStatus(const char *printerName, int *states, int *numStatesBytes, int *protocol, unsigned char *atr, int *atrLength)
{
    /* the card's ATR: 3B, then the count of historical bytes, which name the card */
    unsigned char answerToReset[16] = { 0x3B };
    const char *name = card() == ICLASS ? "iClass" : card() == HIDPROX ? "HidProx" : "Mifare";
    int state = SCARD_SPECIFIC;

    LOG("SCardStatus(\"%s\", %d, %d)\n", printerName, *numStatesBytes, *atrLength);
    if (!known(printerName))
        return E_FAIL;
    if (!parkedJob)
        return SCARD_E_NO_SMARTCARD;
    answerToReset[1] = strlen(name);
    memcpy(answerToReset + 2, name, strlen(name));
    *protocol = SCARD_PROTOCOL_T1;
    if (hand_back(&state, sizeof state, states, numStatesBytes) != S_OK)
        return E_FAIL;
    return hand_back(answerToReset, 2 + strlen(name), atr, atrLength);
}

int SCardTransmit(const char *printerName, const unsigned char *command, int commandLength, unsigned char *response, int *responseLength)
{
    LOG("SCardTransmit(\"%s\", %s, %d)\n", printerName, hex(command, commandLength), *responseLength);
    if (!known(printerName))
        return E_FAIL;
    if (!parkedJob)
        return SCARD_E_NO_SMARTCARD;
    if (commandLength >= 4 && command[0] == 0xFF)
        return omnikey(command, commandLength, response, responseLength);
    if (commandLength >= 2 && (command[0] == 0xFE || command[0] == 0xFD || command[0] == 0x82))
        return duali(command, commandLength, response, responseLength);
    return answer(response, responseLength, -1, NULL, 0, 0x6A81);
}

int SCardGetAttrib(const char *printerName, int attributeId, unsigned char *attribute, int *attributeLength)
{
    static const char vendor[] = "Stand-in reader vendor", serial[] = "SR-000042", type[] = "Stand-in contactless reader";
    static const unsigned char version[4] = { 2, 5, 0x01, 0x2C };   /* minor 2, major 5, build 300 */

    LOG("SCardGetAttrib(\"%s\", 0x%08X, %d)\n", printerName, attributeId, *attributeLength);
    if (!known(printerName))
        return E_FAIL;
    switch (attributeId) {
    case 0x00010100:
        return hand_back(vendor, sizeof vendor, attribute, attributeLength);
    case 0x00010103:
        return hand_back(serial, sizeof serial, attribute, attributeLength);
    case 0x00010101:
        return hand_back(type, sizeof type, attribute, attributeLength);
    case 0x00010102:
        return hand_back(version, sizeof version, attribute, attributeLength);
    }
    return SCARD_E_UNSUPPORTED_FEATURE;
}

int SCardDisConnect(const char *printerName, int disposition)
{
    LOG("SCardDisConnect(\"%s\", %d)\n", printerName, disposition);
    return known(printerName) ? S_OK : E_FAIL;
}
