/*
 * Runs ColorMode_Main through StandIns.Run with a settings map and searches the captured output
 * for the driver's SetColorMode call or the error that took its place. With an empty map, "Card
 * Printer" is ready and its firmware base takes the Sigma list. CARD_PRINTER_FIRMWARE changes the
 * firmware revision the run sees, and CARD_PRINTER_STATUS changes its status.
 */
package com.normevel.xpsprinter.sdk.examples;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import common_java.StandIns;

class ColorModeTest
{
    /**
     * Each mode is passed as one argument, so modes with spaces or slashes, such as "Legacy
     * SR/CR", reach -m whole.
     */
    private static String SetColorMode(Map<String, String> settings, String printerName, String colorMode) throws Exception
    {
        return StandIns.Run(settings, ColorMode_Main.class, "-n", printerName, "-m", colorMode).output();
    }

    @Test
    void SendsAnAcceptedModeToTheDriver() throws Exception
    {
        String output = SetColorMode(Map.of(), "Card Printer", "Vivid");
        assertTrue(output.contains("'Card Printer' SetColorMode: success"), output);
        assertTrue(output.contains("SetColorMode(\"Card Printer\", \"Vivid\")"), output);
    }

    @Test
    void FirmwareBasePicksTheList() throws Exception
    {
        String output = SetColorMode(Map.of(), "Card Printer", "SD/CD");
        assertTrue(output.contains("SetColorMode(\"Card Printer\", \"SD/CD\")"), output);

        output = SetColorMode(Map.of(), "Card Printer", "Legacy SR/CR");
        assertTrue(output.contains("ERROR: 'Legacy SR/CR' is not a valid Sigma colormode."), output);
        // No driver call is logged, because a rejected mode stops before SetColorMode reaches the
        // driver.
        assertFalse(output.contains("SetColorMode(\""), output);

        // An R4 revision gives the base "R4", which selects the CR805 list, so the Sigma-only
        // SD/CD is refused below.
        Map<String, String> cr805 = Map.of("CARD_PRINTER_FIRMWARE", "R4.1.0");
        output = SetColorMode(cr805, "Card Printer", "Legacy SR/CR");
        assertTrue(output.contains("SetColorMode(\"Card Printer\", \"Legacy SR/CR\")"), output);

        output = SetColorMode(cr805, "Card Printer", "SD/CD");
        assertTrue(output.contains("ERROR: 'SD/CD' is not a valid CR805 colormode."), output);
        assertFalse(output.contains("SetColorMode(\""), output);

        // Base C3 is neither D4 nor R4, so no mode list applies and any mode is refused.
        output = SetColorMode(Map.of("CARD_PRINTER_FIRMWARE", "C3.1.0"), "Card Printer", "Vivid");
        assertTrue(output.contains("ERROR: invalid printer type."), output);
        assertFalse(output.contains("SetColorMode(\""), output);
    }

    @Test
    void StopsWhenThePrinterIsNotReadyOrNotFound() throws Exception
    {
        String output = SetColorMode(Map.of("CARD_PRINTER_STATUS", "Busy"), "Card Printer", "Vivid");
        assertTrue(output.contains("Printer is not in READY state"), output);
        assertFalse(output.contains("SetColorMode(\""), output);

        // The driver does not know this printer name, so the run fails while reading its options.
        output = SetColorMode(Map.of(), "Other Printer", "Vivid");
        assertTrue(output.contains("GetPrinterOptions2() call failed."), output);
        assertFalse(output.contains("SetColorMode(\""), output);
    }
}
