/*
 * Declares the driver's native functions as a JNA interface, and INSTANCE binds them to the
 * XpsDriverInteropLib library. Calls with a status buffer follow the in/out size rule in the class
 * comment, so a caller reusing a buffer resets size[0] to its length before each call.
 */
package common_java;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Java access to the printer driver's native interop library.
 *
 * Buffers are in/out: the int[] size holds the buffer's capacity on entry and the number of
 * bytes written on return. A zero return means success.
 */
public class XPS_Java_SDK
{
    public interface XpsDriverInteropLib extends Library
    {
        /**
         * If the library can't be loaded, the failure surfaces here, the first time any code
         * touches INSTANCE.
         */
        XpsDriverInteropLib INSTANCE = Native.load("XpsDriverInteropLib", XpsDriverInteropLib.class);

        // printer options as XML
        int GetPrinterOptions2(String printerName, byte[] options, int[] size);

        int SetColorMode(String printerName, String colorMode);

        // interactive jobs; the status XML comes back in the buffer
        int StartJob2(String printerName, String inputHopper, String cardEjectSide, String outputTray, byte[] status, int[] size);

        int EndJob(String printerName);

        /**
         * The tests show that the park's status XML carries the print job ID, which ResumeJob and
         * SendResponseToPrinter then take.
         */
        int SmartCardPark(String printerName, byte[] status, int[] size, boolean contactless);

        int ResumeJob(String printerName, int printJobID, int errorCode, byte[] status, int[] size);

        // 100 cancels the job
        int SendResponseToPrinter(String printerName, int response, int printJobID, int errorCode);

        // the job's state in the status XML
        int GetJobStatus(String printerName, int printJobID, byte[] status, int[] size);

        // the smart card reader at the printer's smart card station
        int SCardConnect(String printerName, int shareMode, int[] activeProtocol);

        // the state count is in bytes, 4 a state
        int SCardStatus(String printerName, int[] states, int[] numStatesBytes, int[] protocol, byte[] atr, int[] atrLength);

        /**
         * commandLength sets how many bytes of command are sent; responseLength is an in/out count
         * like the status buffers' size.
         */
        int SCardTransmit(String printerName, byte[] command, int commandLength, byte[] response, int[] responseLength);

        int SCardGetAttrib(String printerName, int attributeId, byte[] attribute, int[] attributeLength);

        int SCardDisConnect(String printerName, int disposition);
    }
}
