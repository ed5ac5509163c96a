/*
 * Draws the demo card with Java 2D and sends it to the print service whose name equals the printer
 * name. PrintDemo submits this object itself as a PRINTABLE document with a landscape request. The
 * print service then calls print for page 0, 1 and so on until NO_SUCH_PAGE comes back. print
 * reads only fields set by the constructors, so repeated calls for the same page draw the same
 * result. Page 0 is the front and page 1 the two-sided back image.
 */
package common_java;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;

/**
 * Prints the demo card, hard-coded sample data on a card-sized landscape page, through the
 * print service named like the printer.
 *
 * fuser, fpauseOnError, kiosk and njobs are taken but change nothing that the print job
 * carries.
 */
public class JavaPrint implements Printable
{
    private String mPrinterName;
    private boolean mDoColor;
    private String mTwoSidedBackPrintImage;
    private String mTwoSidedColorImage;
    private boolean mDo2Sided;
    private boolean mDo2SidedColor;
    private boolean mDoEmboss;
    private String mContactStation;        // set to "chip" when a smart card is at that station
    private String mContactlessStation;

    /**
     * Only the color, two-sided, image and emboss choices are kept; the smart card stations stay
     * null unless the other constructor sets them.
     */
    public JavaPrint(String printerName, boolean doColor, boolean fuser, boolean fpauseOnError,
                     String twoSidedBackPrintImage, String twoSidedColorImage, boolean kiosk,
                     boolean do2Sided, boolean do2SidedColor, int njobs, boolean doEmboss)
    {
        mPrinterName = printerName;
        mDoColor = doColor;
        mTwoSidedBackPrintImage = twoSidedBackPrintImage;
        mTwoSidedColorImage = twoSidedColorImage;
        mDo2Sided = do2Sided;
        mDo2SidedColor = do2SidedColor;
        mDoEmboss = doEmboss;
    }

    public JavaPrint(String printerName, boolean doColor, boolean fuser, boolean fpauseOnError,
                     String contactStation, String contactlessStation, boolean kiosk)
    {
        // Delegates first and then sets the stations: single-sided, no back images and no emboss.
        this(printerName, doColor, fuser, fpauseOnError, null, null, kiosk, false, false, 1, false);
        mContactStation = contactStation;
        mContactlessStation = contactlessStation;
    }

    public void PrintDemo()
    {
        PrintService service = Util.FindPrintService(mPrinterName);
        // FindPrintService has already printed why, and no job is sent.
        if (service == null) {
            return;
        }
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        attributes.add(OrientationRequested.LANDSCAPE);
        // A PrintException is reported, and PrintDemo then returns normally.
        try {
            service.createPrintJob().print(new SimpleDoc(this, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null), attributes);
        } catch (PrintException e) {
            System.out.format("PrintDemo() failed: %s\n", e.getMessage());
        }
    }

    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException
    {
        // One page when single-sided and two when two-sided; index 1 is refused unless mDo2Sided
        // is set.
        if (pageIndex > (mDo2Sided ? 1 : 0)) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g = (Graphics2D) graphics;
        // Moves the origin to the printable area, so the coordinates below are relative to its
        // top-left corner and stay within width by height.
        g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        int width = (int) pageFormat.getImageableWidth();
        int height = (int) pageFormat.getImageableHeight();

        if (pageIndex == 1) {
            // the back: the two-sided image, the color one for a color back
            String image = mDo2SidedColor ? mTwoSidedColorImage : mTwoSidedBackPrintImage;
            // With no image the back page still exists, left blank.
            if (image != null) {
                try {
                    g.drawImage(ImageIO.read(new File(image)), 0, 0, width, height, null);
                } catch (IOException e) {
                    // A file that can't be read fails the job, with the path in the message.
                    throw new PrinterException(image + ": " + e.getMessage());
                }
            }
            return PAGE_EXISTS;
        }

        // the front: a band across the top and the sample holder, in color only for a color print
        g.setColor(mDoColor ? new Color(0, 84, 166) : Color.BLACK);
        g.fillRect(0, 0, width, 32);
        g.setColor(mDoColor ? new Color(150, 190, 230) : Color.LIGHT_GRAY);
        // The holder box sits 12 units in from the right edge: on a width of 240 it spans x 172 to
        // 228.
        g.fillRect(width - 68, 40, 56, 68);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        g.drawString("Demo Card", 12, 21);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        g.drawString("Jane Sample", 64, 54);
        g.drawString("ID 0012 3456", 64, 68);
        g.drawString("Valid thru 12/2030", 64, 82);

        // the chip's place, at the station the card is personalised at
        if (mContactStation != null || mContactlessStation != null) {
            g.drawRoundRect(12, 44, 36, 28, 6, 6);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 6));
            // The contact station takes the label when both stations are set.
            g.drawString(mContactStation != null ? "contact: " + mContactStation : "contactless: " + mContactlessStation, 12, 80);
        }

        if (mDoEmboss) {
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
            // Baselines 28 and 12 units above the bottom put both lines in the lowest strip of the
            // card, the region KioskTest checks for ink.
            g.drawString("EMBOSS 4000 1234 5678 9010", 12, height - 28);
            g.drawString("INDENT 123", 12, height - 12);
        }
        return PAGE_EXISTS;
    }
}
