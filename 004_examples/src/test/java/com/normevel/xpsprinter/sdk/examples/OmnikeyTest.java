/*
 * Runs the Omnikey single-wire demo for each card type, with output in a temporary folder, and
 * checks its log. AssertReadBackWritten ties each write command to the later read of the same
 * data. The HID Prox tests check the facility code and card number decoded for each PACS length,
 * and one test calls HidProxParsePacs directly on byte arrays it must refuse. A failed
 * personalisation must cancel the parked job instead of resuming it, and argument errors must exit
 * before any job starts.
 */
package com.normevel.xpsprinter.sdk.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common_java.StandIns;

class OmnikeyTest
{
    @TempDir
    Path cards;

    /**
     * Returns the whole result so the argument tests can also check the exit code.
     */
    private StandIns.Result Omnikey(Map<String, String> settings, String... args) throws Exception
    {
        Map<String, String> all = new HashMap<String, String>(settings);
        all.put("CARD_PRINTER_OUTPUT", cards.toString());
        return StandIns.Run(all, Smartcard_Singlewire_Omnikey_Main.class, args);
    }

    // the data bytes that the write sent must come back from the read after it
    private static void AssertReadBackWritten(String output, String write, String read, int size)
    {
        // Matches the write's logged command after its five header bytes and captures exactly size
        // data bytes, each written as two characters and a space.
        Matcher written = Pattern.compile(write + "\\(\\) bytes sent = FF D6 00 \\w\\w \\w\\w ((\\w\\w ){" + size + "})").matcher(output);
        assertTrue(written.find(), output);
        // Uses the last logged read of that name, so a read made before the write can't match.
        String readBack = output.substring(output.lastIndexOf(read + "() bytes sent"));
        // The reply is the data plus the two status bytes 90 00; for a 16-byte Mifare block that
        // is "18 bytes received: " followed by the 16 written bytes.
        assertTrue(readBack.contains((size + 2) + " bytes received: " + written.group(1) + "90 00"), output);
    }

    @Test
    void PersonalisesAMifareCardPrintsAndPolls() throws Exception
    {
        String output = Omnikey(Map.of(), "-n", "Card Printer", "-t", "Mifare", "-p", "-c").output();
        // The park hands back job 1, the ID that the later ResumeJob and poll use.
        assertTrue(output.contains("smartcard PARK succeed. PrintJobID: 1"), output);
        AssertReadBackWritten(output, "MifareWriteBlock", "MifareReadBlock", 16);
        // A successful personalisation resumes job 1 with error code 0.
        assertTrue(output.contains("ResumeJob(\"Card Printer\", 1, 0"), output);
        assertTrue(output.indexOf("page 1: ") < output.indexOf("EndJob(\"Card Printer\")"), output);
        assertTrue(output.contains("print job 1: Done"), output);
        assertEquals(1, cards.toFile().list().length);
    }

    @Test
    void CardTypePicksTheSequence() throws Exception
    {
        // CARD_PRINTER_CARD sets the card in the reader; it has to match -t for the card type's
        // sequence to succeed.
        String output = Omnikey(Map.of("CARD_PRINTER_CARD", "iClass"), "-n", "Card Printer", "-t", "iClass").output();
        assertTrue(output.contains("IClassReadCardSN() bytes sent = FF B0 00 00 08"), output);
        AssertReadBackWritten(output, "IclassWriteBlock", "IclassReadBlock", 8);
        // No Mifare step may run for an iClass card.
        assertFalse(output.contains("Mifare"), output);
        assertTrue(output.contains("EndJob"), output);

        output = Omnikey(Map.of("CARD_PRINTER_CARD", "HidProx"), "-n", "Card Printer", "-t", "HidProx").output();
        // The default PACS data decodes only as H10301.
        assertTrue(output.contains("H10301 facility code = 5, cardID = 1000"), output);
        assertFalse(output.contains("H10304"), output);

        // Five PACS bytes holding facility code 300 and card number 70000 decode under both H10302
        // and H10304.
        output = Omnikey(Map.of("CARD_PRINTER_CARD", "HidProx", "CARD_PRINTER_PACS_BYTES", "5",
                "CARD_PRINTER_FACILITY_CODE", "300", "CARD_PRINTER_CARD_NUMBER", "70000"), "-n", "Card Printer", "-t", "HidProx").output();
        // The H10302 card ID reads both fields as one number: 300 << 19 is 157286400, and ORing
        // 70000, which fits in 19 bits, gives 157356400.
        assertTrue(output.contains("H10302 facility code = No Facility Code, cardID = " + (300L << 19 | 70000)), output);
        assertTrue(output.contains("H10304 facility code = 300, cardID = 70000"), output);
        assertFalse(output.contains("H10301"), output);
    }

    @Test
    void ShortOrUntrailedPacsIsRefused()
    {
        Smartcard_Singlewire_Omnikey omnikey = new Smartcard_Singlewire_Omnikey("Card Printer");
        // Both arrays must be refused, each with its own exact message.
        byte[] untrailed = { (byte) 0xBD, 7, (byte) 0x81, 5, 6, 2, (byte) 0x81, (byte) 0xF4, 0, (byte) 0x90, 1 };
        assertEquals("HidProxParsePacs() invalid PACS information",
                assertThrows(Exception.class, () -> omnikey.HidProxParsePacs(untrailed)).getMessage());
        byte[] shortPacs = { (byte) 0xBD, 6, (byte) 0x81, 4, 6, 2, (byte) 0x81, (byte) 0xF4, (byte) 0x90, 0 };
        assertEquals("HidProxParsePacs() Invalid number of PACS bytes",
                assertThrows(Exception.class, () -> omnikey.HidProxParsePacs(shortPacs)).getMessage());
    }

    @Test
    void FailedPersonalisationCancelsTheJob() throws Exception
    {
        // Without CARD_PRINTER_CARD the reader holds the default card, so the HID Prox request
        // fails.
        String output = Omnikey(Map.of(), "-n", "Card Printer", "-t", "HidProx", "-p", "-c").output();
        assertTrue(output.contains("Request failed"), output);
        assertTrue(output.contains("Cancelling operation."), output);
        // Job 1 is cancelled with response 100 instead of being resumed.
        assertTrue(output.contains("SendResponseToPrinter(\"Card Printer\", 100, 1, 0)"), output);
        assertTrue(output.contains("print job 1: Cancelled"), output);
        assertFalse(output.contains("EndJob"), output);
        // No card image is left, because the cancelled job prints nothing.
        assertEquals(0, cards.toFile().list().length);
    }

    @Test
    void ArgumentChecks() throws Exception
    {
        StandIns.Result result = Omnikey(Map.of(), "-n", "Card Printer");
        // -t is required; without it, usage is shown and the exit status is 0.
        assertEquals(0, result.exitCode());
        assertTrue(result.output().contains("java -jar Smartcard_Singlewire_Omnikey.jar -n <printername> -t <cardType>"), result.output());

        result = Omnikey(Map.of(), "-n", "Card Printer", "-t");
        // -t with no value exits with -1, which shows as 255.
        assertEquals(255, result.exitCode());
        assertTrue(result.output().contains("-t requires a 'card type'."), result.output());

        // -p before -n is not taken, so usage is shown even though every required option is
        // present.
        result = Omnikey(Map.of(), "-p", "-n", "Card Printer", "-t", "Mifare");
        assertEquals(0, result.exitCode());
        assertTrue(result.output().contains("java -jar Smartcard_Singlewire_Omnikey.jar"), result.output());
        assertFalse(result.output().contains("StartJob2"), result.output());
    }
}
