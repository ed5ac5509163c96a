// STAND-IN for the card printer's print queue (see the class comment below).
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * STAND-IN for the card printer's print queue. It is no spooler and drives no printer: it is a
 * javax.print PrintService named like the printer (CARD_PRINTER_NAME, default "Card Printer"),
 * registered through META-INF/services/javax.print.PrintServiceLookup. Each Printable it is sent
 * waits in its queue (QueuedJobCount) until a background thread renders its pages, card-sized
 * at 300 dpi, to PNG files in the folder CARD_PRINTER_OUTPUT (default "cards"); each file is
 * logged to standard error.
 */
public class CardPrinterService extends PrintServiceLookup implements PrintService
{
    private static final int DPI = 300;
    private static final AtomicInteger mQueued = new AtomicInteger();
    private static final ExecutorService mPrinter = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "card printer stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private final String mPrinterName = System.getenv().getOrDefault("CARD_PRINTER_NAME", "Card Printer");

    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes)
    {
        return flavor == null || isDocFlavorSupported(flavor) ? getPrintServices() : new PrintService[0];
    }

    public PrintService[] getPrintServices()
    {
        return new PrintService[] { this };
    }

    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes)
    {
        return new MultiDocPrintService[0];
    }

    public PrintService getDefaultPrintService()
    {
        return this;
    }

    public String getName()
    {
        return mPrinterName;
    }

    public DocPrintJob createPrintJob()
    {
        return new CardPrintJob();
    }

    public PrintServiceAttributeSet getAttributes()
    {
        PrintServiceAttributeSet attributes = new HashPrintServiceAttributeSet(new PrinterName(mPrinterName, null));
        attributes.add(new QueuedJobCount(mQueued.get()));
        return attributes;
    }

    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category)
    {
        return category.cast(getAttributes().get(category));
    }

    public DocFlavor[] getSupportedDocFlavors()
    {
        return new DocFlavor[] { DocFlavor.SERVICE_FORMATTED.PRINTABLE };
    }

    public boolean isDocFlavorSupported(DocFlavor flavor)
    {
        return DocFlavor.SERVICE_FORMATTED.PRINTABLE.equals(flavor);
    }

    public Class<?>[] getSupportedAttributeCategories()
    {
        return new Class<?>[] { OrientationRequested.class };
    }

    public boolean isAttributeCategorySupported(Class<? extends Attribute> category)
    {
        return category == OrientationRequested.class;
    }

    public Object getDefaultAttributeValue(Class<? extends Attribute> category)
    {
        return category == OrientationRequested.class ? OrientationRequested.PORTRAIT : null;
    }

    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes)
    {
        return category == OrientationRequested.class ? new OrientationRequested[] { OrientationRequested.PORTRAIT, OrientationRequested.LANDSCAPE } : null;
    }

    public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes)
    {
        return attribute instanceof OrientationRequested;
    }

    // the other attributes are taken and left unused
    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes)
    {
        return null;
    }

    public ServiceUIFactory getServiceUIFactory()
    {
        return null;
    }

    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener)
    {
    }

    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener)
    {
    }

    private class CardPrintJob implements DocPrintJob
    {
        public PrintService getPrintService()
        {
            return CardPrinterService.this;
        }

        /**
         * In this stub the job's attribute set is always new and empty, so no job name or state
         * can be read from it. A javax.print job normally reports such attributes.
         */
        public PrintJobAttributeSet getAttributes()
        {
            return new HashPrintJobAttributeSet();
        }

        /**
         * Listeners are accepted but never called in this stub, so no PrintJobEvent, not even job
         * completion, reaches them. A javax.print job notifies its listeners of its progress. Here
         * print returns as soon as the job is queued, before any page is rendered.
         */
        public void addPrintJobListener(PrintJobListener listener)
        {
        }

        public void removePrintJobListener(PrintJobListener listener)
        {
        }

        public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes)
        {
        }

        public void removePrintJobAttributeListener(PrintJobAttributeListener listener)
        {
        }

        public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException
        {
            if (!isDocFlavorSupported(doc.getDocFlavor())) {
                throw new PrintException("only a Printable can be printed, not " + doc.getDocFlavor());
            }
            Printable printable;
            try {
                printable = (Printable) doc.getPrintData();
            } catch (Exception e) {
                throw new PrintException(e);
            }

            // a CR80 card, 2.125 by 3.375 inches, turned when landscape is asked for
            Paper card = new Paper();
            card.setSize(2.125 * 72, 3.375 * 72);
            card.setImageableArea(0, 0, card.getWidth(), card.getHeight());
            PageFormat format = new PageFormat();
            format.setPaper(card);
            if (attributes != null && attributes.get(OrientationRequested.class) == OrientationRequested.LANDSCAPE) {
                format.setOrientation(PageFormat.LANDSCAPE);
            }
            String job = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());

            mQueued.incrementAndGet();
            mPrinter.execute(() -> {
                try {
                    Render(printable, format, job);
                } catch (Exception e) {
                    System.err.println("[print queue stand-in] '" + mPrinterName + "' job " + job + " failed: " + e);
                } finally {
                    mQueued.decrementAndGet();
                }
            });
        }

        private void Render(Printable printable, PageFormat format, String job) throws Exception
        {
            File folder = new File(System.getenv().getOrDefault("CARD_PRINTER_OUTPUT", "cards"));
            folder.mkdirs();
            for (int page = 0; ; page++) {
                BufferedImage image = new BufferedImage((int) Math.round(format.getWidth() * DPI / 72),
                        (int) Math.round(format.getHeight() * DPI / 72), BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(Color.WHITE);
                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                graphics.scale(DPI / 72.0, DPI / 72.0);
                int result = printable.print(graphics, format, page);
                graphics.dispose();
                if (result == Printable.NO_SUCH_PAGE) {
                    return;
                }
                File file = new File(folder, "card-" + job + "-" + (page + 1) + ".png");
                ImageIO.write(image, "png", file);
                System.err.println("[print queue stand-in] '" + mPrinterName + "' page " + (page + 1) + ": " + file.getPath());
            }
        }
    }
}
