/*
 * Runs the Duali single-wire Mifare demo with card output in a temporary folder and checks its
 * log. The log must show the reader's replies and status words for each step, the written data
 * read back from the card, the disconnect, and the print job around them. The second test puts an
 * iClass card in the reader, so the Mifare steps fail and the job must be cancelled rather than
 * ended.
 */
package com.normevel.xpsprinter.sdk.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common_java.StandIns;

class DualiMifareTest
{
    @TempDir
    Path cards;

    private String Duali(Map<String, String> settings, String... args) throws Exception
    {
        Map<String, String> all = new HashMap<String, String>(settings);
        all.put("CARD_PRINTER_OUTPUT", cards.toString());
        return StandIns.Run(all, Smartcard_Singlewire_Duali_Mifare_Main.class, args).output();
    }

    @Test
    void PersonalisesAMifareCardPrintsAndPolls() throws Exception
    {
        // -p and -c follow -n, so both printing and polling are on.
        String output = Duali(Map.of(), "-n", "Card Printer", "-p", "-c");
        assertTrue(output.contains("7 bytes received: 00 04 3A 7C 12 90 00"), output);
        // Limits the status check to the LoadKeys step; if either marker were missing or out of
        // order, substring would throw and the test would fail.
        String loadKeys = output.substring(output.indexOf("LoadKeys()"), output.indexOf("ReadData()"));
        assertTrue(loadKeys.contains("status code = OK, SW1 SW2: 90 00"), output);
        // \S+ takes the written text up to the first whitespace.
        Matcher written = Pattern.compile("writing - (\\S+)").matcher(output);
        assertTrue(written.find(), output);
        // the block holds the first 16 bytes of what was written
        assertTrue(output.contains("received: " + written.group(1).substring(0, 16) + " from sector = 0, block = 21"), output);
        // Searched only after SmartCardControl(), so an earlier reply of the same form can't
        // satisfy it.
        assertTrue(output.substring(output.indexOf("SmartCardControl()")).contains("3 bytes received: 00 90 00"), output);
        assertTrue(output.contains("SCardDisConnect return 0"), output);
        assertTrue(output.indexOf("page 1: ") < output.indexOf("EndJob(\"Card Printer\")"), output);
        assertTrue(output.contains("print job 1: Done"), output);
        // The one file in the folder is the one printed card.
        assertEquals(1, cards.toFile().list().length);
    }

    @Test
    void ReplyTooShortForReadDataCancelsTheJob() throws Exception
    {
        String output = Duali(Map.of("CARD_PRINTER_CARD", "iClass"), "-n", "Card Printer", "-c");
        // Only -c is given, yet a job is still started, so its cancellation shows as job 1's end
        // state.
        assertTrue(output.contains("status code = NO TAG ERROR, SW1 SW2: 6F 00"), output);
        assertTrue(output.contains("ReadData() - insufficient data bytes returned"), output);
        assertFalse(output.contains("WriteData()"), output);
        assertTrue(output.contains("Cancelling operation."), output);
        // Response 100 on job 1 cancels it, and EndJob must not follow.
        assertTrue(output.contains("SendResponseToPrinter(\"Card Printer\", 100, 1, 0)"), output);
        assertTrue(output.contains("print job 1: Cancelled"), output);
        assertFalse(output.contains("EndJob"), output);
    }
}
