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
