package com.normevel.xpsprinter.sdk.examples;

import common_java.FirmwareVersion;
import common_java.PrinterOptions;
import common_java.XPS_Java_SDK;

/**
 * Checks a color mode against the printer's firmware base before sending it to the driver.
 */
public class ColorMode
{
    private String mPrinterName;       // printer's name

    //  Sigma color mode string values.
    private String[] SigmaColormodeValues = {"TrueColor (ICC)", "Vivid", "SD/CD", "Custom"};

    //  CR805 color mode string values.
    private String[] CR805ColormodeValues = {"TrueColor (ICC)", "Vivid", "Legacy SR/CR", "Legacy SR wLUT"};;

    /**
     * constructor
     *
     * @param printerName name of the printer
     */
    public ColorMode(String printerName)
    {
        mPrinterName = printerName;
    }

    /**
     * Set the color mode.
     *
     * @param colorMode the color mode to set
     * @throws Exception if the color mode is not valid for the printer type
     */
    public void SetColorMode(String colorMode) throws Exception
    {

        final int HR_OK = 0;
        final long LAST_ERROR_CODE = (-1L);
        long hResult;

        // make sure the desired colormode is compatible with the current printer type.
        IsColorModeCapable(colorMode);

        // update the printer with the new colormode.
        hResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SetColorMode(mPrinterName, colorMode);
        if (HR_OK == hResult)
        {
            System.out.format("'%s' SetColorMode: success", mPrinterName);
        }
        else
        {
            System.out.format("'%s' SetColorMode: failed, hResult = %d", mPrinterName, hResult);
        }
        return;
    }

    /**
     * Utility function to check if the colormode value is compatible with the connected printer being used.
     *
     * @param colormode the color mode to check
     * @return true if the color mode is valid for the printer
     */
    private Boolean IsColorModeCapable(String colormode) throws Exception
    {

        byte[] optsbuf = new byte[10240];
        int[] bufsize = new int[1];

        bufsize[0] = optsbuf.length;

        // Get Printer's current option values
        PrinterOptions printerOpts = new PrinterOptions(mPrinterName);

        // A zero return means the options were read. bufsize starts at the buffer capacity of
        // 10240 bytes, and the same array is handed to the parser.
        if (0 == XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.GetPrinterOptions2(mPrinterName, optsbuf, bufsize))
        {
            // Parse to get the printer's version information
            printerOpts.ParsePrinterOptions(optsbuf, bufsize);
        }
        else
        {
            System.out.println("GetPrinterOptions2() call failed.");
            // A failure ends the whole process with exit status 0 instead of throwing to the
            // caller.
            System.exit(0);
        }

        // check printer's status
        if (!printerOpts._printerStatus.equalsIgnoreCase("Ready"))
        {
            System.out.println("Printer is not in READY state");
            System.exit(0);
        }


        // Identify the printer version information
        FirmwareVersion firmwareRev = new FirmwareVersion();
        firmwareRev.ParseFirmwareRev(printerOpts._printerVersion);

        Boolean isColorOk = false;
        String errorMessage = "";

        // The firmware base picks the allowed list: "R4" uses the CR805 values and "D4" uses the
        // Sigma values. Any other base throws, so a mode is never accepted for an unknown printer
        // type.
        if (firmwareRev._printerBase.equals("R4"))
        {
            // check that the input color mode string is compatible with the printer type.
            for (int i = 0; i < this.CR805ColormodeValues.length; i++)
            {
                // The match is exact and case-sensitive, unlike the status check. A null colormode
                // throws NullPointerException here.
                if (colormode.equals(this.CR805ColormodeValues[i]))
                {
                    isColorOk = true;
                    break;
                }
            }

            if (!isColorOk)
            {
                errorMessage = "ERROR: '" + colormode + "' is not a valid CR805 colormode.";
                throw new Exception(errorMessage);
            }
        }
        else if (firmwareRev._printerBase.contentEquals("D4"))
        {
            // check that the input color mode string is compatible with the printer type.
            for (int i = 0; i < this.SigmaColormodeValues.length; i++)
            {
                if (colormode.equals(this.SigmaColormodeValues[i]))
                {
                    isColorOk = true;
                    break;
                }
            }

            if (!isColorOk)
            {
                errorMessage = "ERROR: '" + colormode + "' is not a valid Sigma colormode.";
                throw new Exception(errorMessage);
            }
        }
        else
        {
            throw new Exception("ERROR: invalid printer type.");
        }

        return true;
    }
}
