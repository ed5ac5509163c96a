/*
 * Fills the public option fields from the options XML through PrinterStatusXML.ParseXml, one field
 * for each element under the root. An absent element leaves its field as the empty string. If the
 * XML can't be parsed, the failure is printed and every field keeps its previous value.
 */
package common_java;

import java.util.Map;

/**
 * The printer's options, read from the XML that GetPrinterOptions2 hands back.
 */
public class PrinterOptions
{
    private String mPrinterName;

    public String _printerStatus = "";
    public String _printerVersion = "";
    public String _printHead = "";
    public String _connectionProtocol = "";
    public String _moduleEmbosser = "";
    public String _kioskOption = "";

    public PrinterOptions(String printerName)
    {
        mPrinterName = printerName;
    }

    /**
     * size[0] must be the byte count that GetPrinterOptions2 wrote; the XML is read up to that
     * count or the first NUL byte.
     */
    public void ParsePrinterOptions(byte[] optionsXml, int[] size)
    {
        try {
            Map<String, String> options = PrinterStatusXML.ParseXml(optionsXml, size[0]);
            _printerStatus = options.getOrDefault("PrinterStatus", "");
            _printerVersion = options.getOrDefault("PrinterVersion", "");
            _printHead = options.getOrDefault("PrintHead", "");
            _connectionProtocol = options.getOrDefault("ConnectionProtocol", "");
            _moduleEmbosser = options.getOrDefault("ModuleEmbosser", "");
            _kioskOption = options.getOrDefault("KioskOption", "");
        } catch (Exception e) {
            System.out.format("'%s' ParsePrinterOptions() failed: %s\n", mPrinterName, e.getMessage());
        }
    }
}
