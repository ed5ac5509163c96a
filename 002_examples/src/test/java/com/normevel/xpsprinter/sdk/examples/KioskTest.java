/*
 * Runs Kiosk_Main with the card image output pointed at a temporary folder for each test, then
 * checks the logged driver calls, the exit codes and the one printed card image. StartJob2's
 * logged arguments show how the hopper, eject side and tray options are passed on. BottomInked
 * reads the image to tell whether emboss text was drawn. The option tests check that a missing
 * kiosk option, embosser or print head stops the run before StartJob2.
 */
package com.normevel.xpsprinter.sdk.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common_java.StandIns;

class KioskTest
{
    @TempDir
    Path cards;

    private StandIns.Result Kiosk(Map<String, String> settings, String... args) throws Exception
    {
        // The settings are copied because Map.of maps can't be changed; every run also gets the
        // output folder.
        Map<String, String> all = new HashMap<String, String>(settings);
        all.put("CARD_PRINTER_OUTPUT", cards.toString());
        return StandIns.Run(all, Kiosk_Main.class, args);
    }

    // the one card image the run left, and whether its bottom quarter, where embossing goes, has ink
    private boolean BottomInked() throws Exception
    {
        // Exactly one file must be there, since each test gets a fresh folder and prints one card.
        File[] images = cards.toFile().listFiles();
        assertEquals(1, images.length);
        BufferedImage card = ImageIO.read(images[0]);
        // Scanning starts at three quarters of the height: for a 200-pixel card, rows 150 to 199
        // are checked.
        for (int y = card.getHeight() * 3 / 4; y < card.getHeight(); y++) {
            for (int x = 0; x < card.getWidth(); x++) {
                // The low byte of the packed RGB value is blue; black text has 0 there and white
                // has 255, and anything below 128 counts as ink.
                if ((card.getRGB(x, y) & 0xFF) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void PrintsTheDemoCardAndEndsTheJob() throws Exception
    {
        String output = Kiosk(Map.of(), "-n", "Card Printer").output();
        // Without -i, -f or a tray option, the job starts from hopper "1", side "Default" and an
        // empty tray.
        assertTrue(output.contains("StartJob2(\"Card Printer\", \"1\", \"Default\", \"\""), output);
        // The page line must come before EndJob, so the card is printed inside the interactive
        // job.
        assertTrue(output.indexOf("page 1: ") < output.indexOf("EndJob(\"Card Printer\")"), output);
        // Without -e, JavaPrint draws nothing in the bottom quarter.
        assertFalse(BottomInked());
    }

    @Test
    void TakesHopperTrayEmbossAndPolls() throws Exception
    {
        String output = Kiosk(Map.of(), "-n", "Card Printer", "-i", "2", "-k", "-e", "-c", "-f", "Back").output();
        // -f Back reaches the driver lowercased, as "back".
        assertTrue(output.contains("StartJob2(\"Card Printer\", \"2\", \"back\", \"FrontOutputTray\""), output);
        // -c polls job 1 through Util.PollForJobCompletion until the job ends.
        assertTrue(output.contains("print job 1: Done"), output);
        assertTrue(BottomInked());
    }

    @Test
    void OptionChecksStopWithTheirMessage() throws Exception
    {
        String output = Kiosk(Map.of("CARD_PRINTER_KIOSK", "None"), "-n", "Card Printer").output();
        assertTrue(output.contains("kiosk option not installed"), output);
        assertFalse(output.contains("StartJob2"), output);

        output = Kiosk(Map.of("CARD_PRINTER_EMBOSSER", "None"), "-n", "Card Printer", "-e").output();
        assertTrue(output.contains("Emboss module not installed"), output);
        assertFalse(output.contains("StartJob2"), output);

        output = Kiosk(Map.of("CARD_PRINTER_PRINT_HEAD", "None"), "-n", "Card Printer").output();
        assertTrue(output.contains("print head not installed"), output);
        assertFalse(output.contains("StartJob2"), output);

        // a Version1 connection skips the print-head check
        output = Kiosk(Map.of("CARD_PRINTER_PRINT_HEAD", "None", "CARD_PRINTER_CONNECTION", "Version1"), "-n", "Card Printer").output();
        assertTrue(output.contains("EndJob(\"Card Printer\")"), output);
    }

    @Test
    void ArgumentChecksExit() throws Exception
    {
        StandIns.Result result = Kiosk(Map.of(), "-n", "Card Printer", "-i", "9");
        // exit(-1) shows as 255; hopper 9 is refused with the message below.
        assertEquals(255, result.exitCode());
        assertTrue(result.output().contains("invalid hopperID=9."), result.output());

        result = Kiosk(Map.of(), "-n", "Card Printer", "-f", "side");
        assertEquals(255, result.exitCode());
        assertTrue(result.output().contains("invalid cardEjectSide=side"), result.output());

        result = Kiosk(Map.of());
        assertEquals(0, result.exitCode());
        assertTrue(result.output().contains("java -jar kiosk.jar -n <printername>"), result.output());
        // Usage exits before the printer options are read, so no driver call is logged.
        assertFalse(result.output().contains("GetPrinterOptions2"), result.output());
    }
}
