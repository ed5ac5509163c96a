/*
 * Runs a smartcard demo on a card printer through the XPS driver interop library. DemoSmartCard
 * starts a job, parks the card at the chip station and calls PersonalizeSmartcard, then either
 * resumes and ends the job or cancels it. PersonalizeSmartcard connects exclusively to the reader
 * and sends setup commands plus Mifare, iClass or HidProx commands as raw byte arrays. It
 * disconnects on both normal and exceptional exit. Most command helpers share one pattern: a
 * 10240-byte response buffer, a one-element int array carrying capacity in and received length
 * out, a hex dump, and a decode of the trailing status bytes.
 */
package com.normevel.xpsprinter.sdk.examples;

import common_java.JavaPrint;
import common_java.PrinterStatusXML;
import common_java.Util;
import common_java.XPS_Java_SDK;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

// This is a sample application demonstrating how to program HidProx, iClass, or Mifare cards


public class Smartcard_Singlewire_Omnikey {
    /**
     * Every driver call in this class receives this name as its first argument to select the
     * device, so one instance works with one printer.
     */
    private String mPrinterName;
    /**
     * Maps a reader status byte to its text. LoadStatusCodeStrings fills it from the constructor,
     * and ErrorStringFromStatusByte reads it. Keys are Byte objects boxed from byte casts, so a
     * lookup must pass a byte; an int would box to Integer and never match.
     */
    private Map<Byte, String> _statusCodeStrings;

    public static final int ChipConnection_Contact = 0x00;
    public static final int ChipConnection_Contactless = 0x01;

    /**
     * Share modes for SCardConnect; PersonalizeSmartcard asks for exclusive access, so no other
     * reader client can use the card while the steps run.
     */
    public final int SCARD_SHARE_EXCLUSIVE = 1;
    public final int SCARD_SHARE_SHARED = 2;
    public final int SCARD_SHARE_DIRECT = 3;

    /**
     * Dispositions for SCardDisConnect; both disconnect paths pass SCARD_LEAVE_CARD, which asks
     * for no reset, power-down or eject.
     */
    public final int SCARD_LEAVE_CARD = 0;
    public final int SCARD_RESET_CARD = 1;
    public final int SCARD_UNPOWER_CARD = 2;
    public final int SCARD_EJECT_CARD = 3;

    /**
     * Reader state codes that StringFromState turns into text; being final fields with constant
     * initializers is what lets them serve as switch case labels there.
     */
    public final int SCARD_UNKNOWN = 0;
    public final int SCARD_ABSENT = 1;
    public final int SCARD_PRESENT = 2;
    public final int SCARD_SWALLOWED = 3;
    public final int SCARD_POWERED = 4;
    public final int SCARD_NEGOTIABLE = 5;
    public final int SCARD_SPECIFIC = 6;

    /**
     * Protocol values reported by SCardConnect and SCardStatus. All but UNDEFINED are single bits,
     * so DisplayProtocols tests each with a bitwise AND and can print several.
     * SCARD_PROTOCOL_DEFAULT is the sign bit and is negative as a Java int, which the AND test
     * handles like the others.
     */
    public final int SCARD_PROTOCOL_UNDEFINED = 0; // numeric value
    public final int SCARD_PROTOCOL_T0 = 0x00000001; // bit flag
    public final int SCARD_PROTOCOL_T1 = 0x00000002; // bit flag
    public final int SCARD_PROTOCOL_RAW = 0x00010000; // bit flag
    public final int SCARD_PROTOCOL_DEFAULT = 0x80000000; // bit flag

    /**
     * Attribute identifiers for SCardGetAttrib, read by ReadVendorInfo in the order name, serial
     * number, type, version.
     */
    public static final int SCARD_ATTR_VENDOR_NAME = 0x00010100;
    public static final int SCARD_ATTR_VENDOR_IFD_SERIAL_NO = 0x00010103;
    public static final int SCARD_ATTR_VENDOR_IFD_TYPE = 0x00010101;
    public static final int SCARD_ATTR_VENDOR_IFD_VERSION = 0x00010102;

    /**
     * Same text that StringFromState returns, though that method returns its own literals rather
     * than these fields.
     */
    public static final String SMARTCARD_STATE_ABSENT = "SCARD_ABSENT";
    public static final String SMARTCARD_STATE_NEGOTIABLE = "SCARD_NEGOTIABLE";
    public static final String SMARTCARD_STATE_POWERED = "SCARD_POWERED";
    public static final String SMARTCARD_STATE_PRESENT = "SCARD_PRESENT";
    public static final String SMARTCARD_STATE_SPECIFIC = "SCARD_SPECIFIC";
    public static final String SMARTCARD_STATE_SWALLOWED = "SCARD_SWALLOWED";
    public static final String SMARTCARD_STATE_UNKNOWN = "SCARD_UNKNOWN";

    public static final String SMARTCARD_PROTOCOL_CONTACTLESS = "SCARD_PROTOCOL_CL";
    public static final String SMARTCARD_PROTOCOL_RAW = "SCARD_PROTOCOL_RAW";
    public static final String SMARTCARD_PROTOCOL_T0 = "SCARD_PROTOCOL_T0";
    public static final String SMARTCARD_PROTOCOL_T0_OR_T1 = "SCARD_PROTOCOL_T0_OR_T1";
    public static final String SMARTCARD_PROTOCOL_T1 = "SCARD_PROTOCOL_T1";

    /**
     * Candidate values for the key-type argument of LoadKeys, which puts that byte fourth in its
     * command; they are not final, so other code can reassign them.
     */
    public static byte MiFare_KeyType_A = (byte) 0x00;
    public static byte MiFare_KeyType_B = (byte) 0x04;

    /**
     * Every driver and reader result is compared against S_OK; zero is success and any other value
     * is an error code that the callers only print.
     */
    public static final int SCARD_S_SUCCESS = 0;
    public static final int S_OK = 0;

    /**
     * Renders the first length bytes of arr as two-digit uppercase hex, each followed by a space;
     * {0xFF, 0x0A} with length 2 gives "FF 0A ". A length above arr.length throws
     * ArrayIndexOutOfBoundsException, and zero gives an empty string.
     */
    static String toHex(byte arr[], int length) {
        String out = "";
        for (int i = 0; i < length; ++i) {
            // Formatter prints a negative byte with %X as its unsigned value, so (byte) 0x90
            // becomes "90" rather than a sign-extended number.
            out += String.format("%1$02X ", arr[i]);
        }
        return out;
    }

    /**
     * The status-code map is built right away, so any instance can decode reader status bytes
     * without further setup.
     */
    public Smartcard_Singlewire_Omnikey(String printerName) {
        mPrinterName = printerName;

        LoadStatusCodeStrings();
    }

    // returns true, if the job was started successfully.
    public boolean DemoSmartCard(String cardType, // e.g. "HidProx", "iClass", or "Mifare"
                                 boolean printDemo,// if true, then print the demo card
                                 boolean waitForCompletion) {
        // StartJob2, SmartCardPark and ResumeJob all write their XML reply into this one buffer
        // and report its size through cmdSpecificXmlSize; the failure branch parses whatever reply
        // was written last.
        byte[] cmdSpecificXml = new byte[10240];
        int[] cmdSpecificXmlSize = new int[1];
        cmdSpecificXmlSize[0] = 10240;
        boolean jobRunning = false;
        boolean personalizeSmartCardFailed = true;
        PrinterStatusXML statusXML = new PrinterStatusXML();
        int result = S_OK;
        // Job settings passed to StartJob2: input hopper "1", the default eject side, and an empty
        // output tray string.
        String hopperToUse = "1";
        String cardEjectSide = "Default";
        String outputTray = "";
        // Passed as false to SmartCardPark, and later it decides which JavaPrint station argument
        // gets "chip"; here that is always the contact one.
        boolean contactless = false;
        // result is assigned only here, so the method's return value reports whether the job
        // started, not whether personalization succeeded.
        result = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.StartJob2(mPrinterName, hopperToUse, cardEjectSide, outputTray, cmdSpecificXml, cmdSpecificXmlSize);
        if (S_OK == result) {
            jobRunning = true;
            // The size slot is in/out: StartJob2 replaced the capacity with its reply length, so
            // it is reset to the full 10240 before the buffer is reused.
            cmdSpecificXmlSize[0] = 10240;
            if (S_OK == XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SmartCardPark(mPrinterName, cmdSpecificXml, cmdSpecificXmlSize, contactless)) {
                // The job ID and error code later given to ResumeJob, SendResponseToPrinter and
                // PollForJobCompletion come from this parse, which runs only when the park call
                // succeeds.
                statusXML.Parse(cmdSpecificXml, cmdSpecificXmlSize, /*verbose*/false);
                int jobID = statusXML.GetPrintJobID();
                System.out.format("smartcard PARK succeed. PrintJobID: %s\n", jobID);
            }
        }

        // Try the below, just to make sure that the following will fail if the above PARK operation failed.
        try {
            // PersonalizeSmartcard rethrows after disconnecting, so a card-level exception skips
            // ResumeJob and leaves personalizeSmartCardFailed true.
            PersonalizeSmartcard(cardType);
            // Success needs both a normal return from PersonalizeSmartcard and S_OK from
            // ResumeJob; ResumeJob also receives the shared XML buffer and its size.
            if (XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.ResumeJob(mPrinterName, statusXML.GetPrintJobID(), statusXML.GetErrorCode(), cmdSpecificXml, cmdSpecificXmlSize) == S_OK)
                personalizeSmartCardFailed = false;
        } catch (Exception ex) {
            personalizeSmartCardFailed = true;
            ex.printStackTrace();
        }

        // On failure the job is cancelled instead of ended, which is why the EndJob call below
        // tests the same flag.
        if (personalizeSmartCardFailed) {
            // Parses whichever reply last landed in the shared buffer to obtain the error message
            // and the error code sent with the cancel request.
            statusXML.Parse(cmdSpecificXml, cmdSpecificXmlSize);
            System.out.format("Request failed. Reason: %s\n", statusXML.GetErrorMessage());
            System.out.println("Cancelling operation.");
            // 100 cancels the job
            XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SendResponseToPrinter(mPrinterName, 100, statusXML.GetPrintJobID(), statusXML.GetErrorCode());
        } else {
            // Printing runs only on the success path, and WaitUntilJobSpooled is called before the
            // EndJob call below.
            if (printDemo) {
                String contactStation = null;
                String contactlessStation = null;

                // Exactly one station argument becomes "chip" and the other stays null; with
                // contactless false it is the contact station.
                if (contactless) {
                    contactlessStation = "chip";
                } else {
                    contactStation = "chip";
                }

                (new JavaPrint(mPrinterName, true, false, false, contactStation, contactlessStation, true)).PrintDemo();
                Util.WaitUntilJobSpooled(mPrinterName);
            }
        }

        // EndJob() is called unless the job was cancelled
        if (jobRunning && !personalizeSmartCardFailed) {
            // Reached only when StartJob2, personalization and ResumeJob all succeeded; a
            // cancelled job is not ended here.
            XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.EndJob(mPrinterName);
        }

        // Polls with the job ID from the park reply, so it waits on the same job whichever branch
        // ran above.
        if (waitForCompletion)
            Util.PollForJobCompletion(mPrinterName, statusXML.GetPrintJobID());

        // Example: StartJob2 returns S_OK, the card step throws, the job is cancelled, and the
        // method still returns true.
        return S_OK == result;
    }


    /**
     * Prints a label for the two trailing status bytes of a card response and ignores any data
     * bytes before them; the labels carry no newline, so the next output continues on the same
     * line.
     */
    void InterpretResponseCode(byte[] resp, int numBytes) {
        // the two rightmost bytes are the return code
        int numResponseCodeBytes = 2;
        // A 0- or 1-byte response cannot hold a status word; callers pass 0 when the reader
        // returned nothing.
        if (numBytes < numResponseCodeBytes) {
            System.out.format("expecting a " + numResponseCodeBytes + " (or more) byte response code");
            return;
        }

        // The (byte) casts matter: Java bytes are signed, so a byte holding 0x90 is -112 and would
        // never equal the int literal 0x90. Example: response 04 A1 90 00 with numBytes 4 compares
        // resp[2] and resp[3] and prints SUCCESS.
        if (resp[numBytes - 2] == (byte) 0x90 && resp[numBytes - 1] == (byte) 0x00)
            System.out.format("response code = SUCCESS");
        else if (resp[numBytes - 2] == (byte) 0x62 && resp[numBytes - 1] == (byte) 0x82)
            System.out.format("response code = End of file reached");
        else if (resp[numBytes - 2] == (byte) 0x67 && resp[numBytes - 1] == (byte) 0x00)
            System.out.format("response code = Wrong Length");
        else if (resp[numBytes - 2] == (byte) 0x65 && resp[numBytes - 1] == (byte) 0x81)
            System.out.format("response code = Memory Failure");
        else if (resp[numBytes - 2] == (byte) 0x6A && resp[numBytes - 1] == (byte) 0x81)
            System.out.format("response code = Function not supported");
        else if (resp[numBytes - 2] == (byte) 0x6B && resp[numBytes - 1] == (byte) 0x00)
            System.out.format("response code = Wrong parameter");
        else if (resp[numBytes - 2] == (byte) 0x6F && resp[numBytes - 1] == (byte) 0x00)
            System.out.format("response code = Operation Failed");
        else
            System.out.format("response code = Unknown Response Code");
    }


    // The ReadCardID() method sends the FF CA 00 00 00 command to request the UID of the card.
    public void ReadCardID() {
        System.out.format("\n");
        byte cmd_ReadCardID[] = {(byte) 0xFF, (byte) 0xCA, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        int cmd_ReadCardID_length = 5;
        System.out.format("ReadCardID() bytes sent = %s\n", toHex(cmd_ReadCardID, cmd_ReadCardID_length));
        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        // Capacity in, received length out: SCardTransmit replaces 10240 with the number of bytes
        // it wrote into responseBytes.
        pdwRequestedBytesAndReturnedSize[0] = 10240;
        // The command length is passed separately from the array, so it has to match the five
        // bytes above.
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, cmd_ReadCardID, cmd_ReadCardID_length, responseBytes, pdwRequestedBytesAndReturnedSize);
        if (S_OK != sCardResult) {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            return;
        }

        // The S_OK test repeats the early return above; the length test skips the hex dump when
        // nothing came back.
        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }

        // A zero-length reply also reaches this call and only prints the short-response message.
        InterpretResponseCode(responseBytes, pdwRequestedBytesAndReturnedSize[0]);
    }


    /**
     * ioNumBytes is in/out: the buffer capacity on entry, the attribute size held in pbAttr on
     * return. Callers pass 10240-byte buffers, which is what the threshold below assumes. The
     * method returns the result of the last SCardGetAttrib call made.
     */
    private int GetSmartCardAttributes(final int dwAttrId, byte[] pbAttr, int[] ioNumBytes) {
        int sCardResult = S_OK;
        // The first call reads into the caller's buffer; on return ioNumBytes[0] holds the
        // attribute's reported size.
        sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardGetAttrib(mPrinterName, dwAttrId, pbAttr, ioNumBytes);
        int sizeOfBuffer = ioNumBytes[0]; // size of the response data in bytes
        // A successful call reporting more than 10240 bytes triggers a second read into a buffer
        // of exactly that size. Example: a reported size of 12000 leads to a second call with a
        // 12000-byte buffer.
        if (sCardResult == S_OK && sizeOfBuffer > 10240) {
            byte[] myBuffer = new byte[sizeOfBuffer];
            ioNumBytes[0] = sizeOfBuffer;
            sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardGetAttrib(mPrinterName, dwAttrId, myBuffer, ioNumBytes);
            // The caller reads pbAttr, so it gets as much of the re-read attribute as it holds.
            System.arraycopy(myBuffer, 0, pbAttr, 0, Math.min(myBuffer.length, pbAttr.length));
            // Keeps the reported size within pbAttr; in the example, 12000 is clamped to 10240, so
            // callers never read beyond the copied bytes.
            ioNumBytes[0] = Math.min(ioNumBytes[0], pbAttr.length);
        }

        // When the second call fails, its error is returned even though the first call succeeded.
        return sCardResult;
    }

    public void ReadVendorInfo() {
        System.out.format("\n\n");
        // One buffer serves all four attributes; each result is converted to a string before the
        // next call overwrites it.
        byte[] pbAttr = new byte[10240];
        int[] ioNumBytes = new int[1];
        ioNumBytes[0] = 10240;
        int SCardResult = GetSmartCardAttributes(SCARD_ATTR_VENDOR_NAME, pbAttr, ioNumBytes);
        if (SCardResult == S_OK) {
            String vendorName = PrinterStatusXML.cStringToJavaString(pbAttr, ioNumBytes[0]);
            System.out.format("SCARD_ATTR_VENDOR_NAME := %s\n", vendorName);
        } else {
            System.out.format("SCARD_ATTR_VENDOR_NAME := ***error*** %d\n", SCardResult);
        }

        // ioNumBytes is in/out, so the previous attribute's size is replaced with the full
        // capacity before each call; otherwise the next read would be offered only the previous
        // attribute's length.
        ioNumBytes[0] = 10240;
        SCardResult = GetSmartCardAttributes(SCARD_ATTR_VENDOR_IFD_SERIAL_NO, pbAttr, ioNumBytes);
        if (SCardResult == S_OK) {
            String vendorSerialNo = PrinterStatusXML.cStringToJavaString(pbAttr, ioNumBytes[0]);
            System.out.format("SCARD_ATTR_VENDOR_IFD_SERIAL_NO := %s\n", vendorSerialNo);
        } else {
            System.out.format("SCARD_ATTR_VENDOR_IFD_SERIAL_NO attribute := ***error***%d\n", SCardResult);
        }

        ioNumBytes[0] = 10240;
        // A failure for this attribute prints nothing, unlike the other three.
        SCardResult = GetSmartCardAttributes(SCARD_ATTR_VENDOR_IFD_TYPE, pbAttr, ioNumBytes);
        if (SCardResult == S_OK) {
            String vendorTypeAndVersion = PrinterStatusXML.cStringToJavaString(pbAttr, ioNumBytes[0]);
            System.out.format("SCARD_ATTR_VENDOR_IFD_TYPE := %s\n", vendorTypeAndVersion);
        }

        ioNumBytes[0] = 10240;
        SCardResult = GetSmartCardAttributes(SCARD_ATTR_VENDOR_IFD_VERSION, pbAttr, ioNumBytes);
        if (SCardResult == S_OK) {
            short major = 0;
            short minor = 0;
            short build = 0;

            // Layout read here: byte 0 is the minor number, byte 1 the major number, bytes 2 and 3
            // a big-endian build number; a missing byte leaves its part at 0. Example: 01 02 00 0A
            // gives minor 1, major 2, build 10.
            int numBytesRead = ioNumBytes[0];
            if (numBytesRead > 0) {
                minor = pbAttr[0];
            }

            if (numBytesRead > 1) {
                major = pbAttr[1];
            }

            if (numBytesRead > 3) {
                // Masking with 0xFF stops sign extension, so a byte such as 0x80 contributes 128
                // rather than -128 before the shift.
                build = (short) (((pbAttr[2] & 0xFF) << 8) + (pbAttr[3] & 0xFF)); // combine bytes 2 and 3 into the build number
            }

            System.out.format("SCARD_ATTR_VENDOR_IFD_VERSION \n major:= %d\n minor:= %d\n build:= %d\n", major, minor, build);
        } else {
            System.out.format("SCARD_ATTR_VENDOR_IFD_VERSION attribute :=***error***%d\n", SCardResult);
        }
    }

    /*
    Wiegand formats parsed here:
    H10301, facility code (8 bits) card ID number (16 bits)
    H10302, No facility code, card ID number (35 bits)
    H10304, facility code (16 bits) card ID number (19 bits)
    */
    void HidProxParseH10301(long PacsNumberUnsignedInteger) {
        // The H10301 fields come from a 32-bit value: bits 23 to 30 hold the 8-bit facility code,
        // bits 7 to 22 the 16-bit card ID, and the lowest 7 bits and bit 31 are dropped. Example:
        // PACS bytes 02 00 00 80 (0x02000080) give facility code 4 and card ID 1.
        long FacilityCode, CardID;

        FacilityCode = (PacsNumberUnsignedInteger & 0x7F800000L) >> 23;
        CardID = (PacsNumberUnsignedInteger & 0x7FFF80L) >> 7;

        System.out.format("\nH10301 facility code = %d, cardID = %d\n", FacilityCode, CardID);
    }

    /**
     * Both readings of a 40-bit value are printed, since nothing in the value selects one. H10302
     * takes bits 4 to 38 as a 35-bit card ID; H10304 takes bits 23 to 38 as a 16-bit facility code
     * and bits 4 to 22 as a 19-bit card ID. Example: 00 00 80 00 10 gives H10302 card 524289 and
     * H10304 facility 1, card 1.
     */
    void HidProxParseH10302AndH10304(long PacsNumberUnsignedInteger) {
        // print out H10302 and H10304

        long CardID = (PacsNumberUnsignedInteger & 0x7FFFFFFFF0L) >> 4; // ignore the 4 right most bits

        System.out.format("\nH10302 facility code = No Facility Code, cardID = %d\n", CardID);


        // FacilityCodeBits = 16
        // CardIDBits = 19
        long Facility_Code = (PacsNumberUnsignedInteger & 0x7FFF800000L) >> 23;
        CardID = (PacsNumberUnsignedInteger & 0x7FFFF0L) >> 4; // ignore the 4 right most bits

        System.out.format("H10304 facility code = %d, cardID = %d\n", Facility_Code, CardID);
    }

    /**
     * Accepts a whole card response: 11 bytes carry a 4-byte PACS value and 12 bytes a 5-byte one,
     * both starting at offset 5 and followed by the 90 00 trailer. Any other length or trailer
     * throws, and PersonalizeSmartcard turns that into a disconnect and a rethrow.
     */
    void HidProxParsePacs(byte[] Pacs) throws Exception {
        int numPacsBytes = Pacs.length;
        byte AliveTagCommandTrailerBytes[] = new byte[]{(byte) 0x90, (byte) 0x00}; // expected last two bytes of a successful response.
        // The one-byte array that HidProxReadPacs returns on a transmit failure fails this check.
        if (numPacsBytes != 11 && numPacsBytes != 12)
            throw new Exception("HidProxParsePacs() Invalid number of PACS bytes");

        if (Pacs[numPacsBytes - 2] != AliveTagCommandTrailerBytes[0] || Pacs[numPacsBytes - 1] != AliveTagCommandTrailerBytes[1])
            throw new Exception("HidProxParsePacs() invalid PACS information");


        if (Pacs.length == 11) {
            // PACS is 4 bytes long.
            byte[] PacsBytesOnlyBuffer = new byte[4];
            long PacsNumberUnsignedInteger = 0;
            for (int i = 5; i < 9; ++i) {
                PacsBytesOnlyBuffer[i - 5] = Pacs[i];
                // Builds the value big-endian in a long; 0xFF & removes sign extension, so a byte
                // of 0x80 adds 128, and a long holds a 5-byte value without going negative.
                PacsNumberUnsignedInteger = (PacsNumberUnsignedInteger << 8) | (0xFF & Pacs[i]);
            }

            System.out.format("\nPACS (bytes) = %s\n", toHex(PacsBytesOnlyBuffer, PacsBytesOnlyBuffer.length));
            System.out.format("PACS (unsigned integer) = %d\n", PacsNumberUnsignedInteger);
            HidProxParseH10301(PacsNumberUnsignedInteger);

        } else
        {
            byte[] PacsBytesOnlyBuffer = new byte[5];
            // PACS is 5 bytes long.
            long PacsNumberUnsignedInteger = 0;
            for (int i = 5; i < 10; ++i)
            {
                PacsBytesOnlyBuffer[i - 5] = Pacs[i];
                PacsNumberUnsignedInteger = (PacsNumberUnsignedInteger << 8) | (0xFF & Pacs[i]);
            }

            System.out.format("\nPACS (bytes) = %s\n", toHex(PacsBytesOnlyBuffer, PacsBytesOnlyBuffer.length));
            System.out.format("PACS (unsigned integer) = %d\n", PacsNumberUnsignedInteger);
            HidProxParseH10302AndH10304(PacsNumberUnsignedInteger);
        }

    }


    // HidProxReadPacs() transmits the command FF 70 07 6B 07 A0 05 A1 03 80 01 04 00 and returns the
    // Proximity Access Control System (PACS) information from the card.
    public byte[] HidProxReadPacs() {
        System.out.format("\n\n");

        //                                                                            command length::=0d        command trailer::=00
        byte[] cmdHidProxReadPacs = new byte[]{(byte) 0xFF, (byte) 0x70, (byte) 0x07, (byte) 0x6B, (byte) 0x07, (byte) 0xA0, (byte) 0x05, (byte) 0xA1, (byte) 0x03, (byte) 0x80, (byte) 0x01, (byte) 0x04, (byte) 0x00};
        // Passed as the transmit length, so it has to match the 13 bytes of the array above.
        int cmdHidProxReadPacs_Length = 13;
        System.out.format("HidProxReadPacs() bytes sent = %s\n", toHex(cmdHidProxReadPacs, cmdHidProxReadPacs_Length));
        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        pdwRequestedBytesAndReturnedSize[0] = 10240;

        // Transmit the command
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, cmdHidProxReadPacs, cmdHidProxReadPacs_Length, responseBytes, pdwRequestedBytesAndReturnedSize);
        // any errors?
        if (S_OK != sCardResult) {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            // A one-byte zero array marks a transmit failure; HidProxParsePacs rejects it because
            // of its length.
            return new byte[]{(byte) 0x00};
        }


        // any data returned back?
        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }

        // Copies only the received bytes, so the returned length equals the response length that
        // HidProxParsePacs uses to choose the 4- or 5-byte layout; no received bytes give an empty
        // array.
        byte[] returnBytes = new byte[pdwRequestedBytesAndReturnedSize[0]];
        System.arraycopy(responseBytes, 0, returnBytes, 0, pdwRequestedBytesAndReturnedSize[0]);
        InterpretResponseCode(returnBytes, returnBytes.length);

        return returnBytes;
    }


    void MifareLoadKey() {
        // Loads the 6 byte key FF FF FF FF FF FF into the reader.
        byte cmd_LoadKey[] = {(byte) 0xFF, (byte) 0x82, (byte) 0x00, (byte) 0x01, /*Dr*/ (byte) 0x06, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        // Eleven bytes: the five-byte header, whose last byte gives the key length 6, then the six
        // key bytes.
        int cmd_LoadKey_length = 11;

        System.out.format("\nMifareLoadKey() bytes sent = %s\n", toHex(cmd_LoadKey, cmd_LoadKey_length));

        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        pdwRequestedBytesAndReturnedSize[0] = 10240;
        // Only transport failures show up in sCardResult; a card-level error still returns S_OK
        // and appears only in the trailing status bytes that InterpretResponseCode prints.
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, cmd_LoadKey, cmd_LoadKey_length, responseBytes, pdwRequestedBytesAndReturnedSize);
        // any errors?
        if (S_OK != sCardResult) {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            return;
        }


        // any data returned back?
        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }

        InterpretResponseCode(responseBytes, pdwRequestedBytesAndReturnedSize[0]);
    }


    void MifareAuthenticate() {
        // type A (0x60) authentication of block 1 with key number 1
        byte cmd_Authenticate[] = {(byte) 0xFF, (byte) 0x86, (byte) 0x00, (byte) 0x00, /*Db*/ (byte) 0x05, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x60, (byte) 0x01};
        int cmd_Authenticate_length = 10;

        System.out.format("\n\nMifareAuthenticate() bytes sent = %s\n", toHex(cmd_Authenticate, cmd_Authenticate_length));

        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        pdwRequestedBytesAndReturnedSize[0] = 10240;
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, cmd_Authenticate, cmd_Authenticate_length, responseBytes, pdwRequestedBytesAndReturnedSize);
        if (S_OK != sCardResult) {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            return;
        }

        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }
        InterpretResponseCode(responseBytes, pdwRequestedBytesAndReturnedSize[0]);
    }


    void MifareReadBlock() {
        // read 16 bytes from block 2

        System.out.println("\n");
        // Same layout as the write command in MifareWriteBlock apart from the second byte; the
        // last byte requests 16 bytes, so a successful reply holds 16 data bytes plus the two
        // status bytes.
        byte cmd_ReadBlock[] = {(byte) 0xFF, (byte) 0xB0, (byte) 0x00, (byte) 0x02, /*Dc*/ (byte) 0x10};
        int cmd_ReadBlock_length = 5;
        System.out.format("MifareReadBlock() bytes sent = %s\n", toHex(cmd_ReadBlock, cmd_ReadBlock_length));

        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        pdwRequestedBytesAndReturnedSize[0] = 10240;
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, cmd_ReadBlock, cmd_ReadBlock_length, responseBytes, pdwRequestedBytesAndReturnedSize);
        // any errors?
        if (S_OK != sCardResult) {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            return;
        }


        // any data returned back?
        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }

        InterpretResponseCode(responseBytes, pdwRequestedBytesAndReturnedSize[0]);
    }


    void MifareWriteBlock() {
        // write 16 bytes of the current timestamp to block 2
        String out = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(System.currentTimeMillis());
        // The time is formatted as yyyy.MM.dd.HH.mm.ss, 19 characters; only the first 16 are sent,
        // so the seconds and the dot before them are not written.
        byte[] timestamp = out.getBytes();
        System.out.format("\n\nwriting - %s \n", out);

        byte WriteBlock_cmd[] = {(byte) 0xFF, (byte) 0xD6, (byte) 0x00, (byte) 0x02, /*Dc*/ (byte) 0x10};
        // Five header bytes plus 16 data bytes, with the fifth header byte giving that data
        // length.
        byte[] cmd_WriteBlock = new byte[5 + 16];
        System.arraycopy(WriteBlock_cmd, 0, cmd_WriteBlock, 0, 5);
        System.arraycopy(timestamp, 0, cmd_WriteBlock, 5, 16); // this string is 16 because WriteBlock_cmd ends in 0x10. 0x10 is 16.
        int cmd_WriteBlock_length = cmd_WriteBlock.length;
        System.out.format("MifareWriteBlock() bytes sent = %s\n", toHex(cmd_WriteBlock, cmd_WriteBlock_length));


        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        pdwRequestedBytesAndReturnedSize[0] = 10240;
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, cmd_WriteBlock, cmd_WriteBlock_length, responseBytes, pdwRequestedBytesAndReturnedSize);
        // any errors?
        if (S_OK != sCardResult) {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            return;
        }


        // any data returned back?
        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }

        InterpretResponseCode(responseBytes, pdwRequestedBytesAndReturnedSize[0]);
    }


    /**
     * The key is loaded before authentication, and authentication comes before the block reads and
     * the write; reading before and after the write shows the block's old and new contents. Each
     * step only prints its outcome, so a failed step does not stop the later ones.
     */
    void MifareReadWriteData() {

        MifareLoadKey();
        MifareAuthenticate();

        MifareReadBlock();

        MifareWriteBlock();

        MifareReadBlock();
    }

    // Reads the 8 bytes of block 0 (the card serial number).
    void IclassReadCardSN() {

        System.out.println("\n");
        // Same read layout as MifareReadBlock, with block 0 and an 8-byte length.
        byte cmd_ReadCardSN[] = {(byte) 0xFF, (byte) 0xB0, (byte) 0x00, (byte) 0x00, /*Dc*/ (byte) 0x08 };
        int cmd_ReadCardSN_length = 5;
        System.out.format("IClassReadCardSN() bytes sent = %s\n", toHex(cmd_ReadCardSN, cmd_ReadCardSN_length));

        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        pdwRequestedBytesAndReturnedSize[0] = 10240;
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, cmd_ReadCardSN, cmd_ReadCardSN_length, responseBytes, pdwRequestedBytesAndReturnedSize);
        // any errors?
        if (S_OK != sCardResult) {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            return;
        }


        // any data returned back?
        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }

        InterpretResponseCode(responseBytes, pdwRequestedBytesAndReturnedSize[0]);
    }

    /**
     * The command is 13 bytes: a five-byte header whose last byte gives the data length 8,
     * followed by the 8 key bytes.
     */
    void IclassLoadKey() {

        System.out.println("\n");
        byte cmd_LoadKey[] = {(byte) 0xFF, (byte) 0x82, (byte) 0x20,  /*P2*/ (byte) 0x28, /*Nc*/ (byte) 0x08, /* Data:= 8 byte key (placeholder) */ (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,  (byte)0x00,  (byte)0x00 };
        int cmd_LoadKey_length = 13;

        System.out.format("IclassLoadKey() bytes sent = %s\n", toHex(cmd_LoadKey, cmd_LoadKey_length));

        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        pdwRequestedBytesAndReturnedSize[0] = 10240;
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit( mPrinterName, cmd_LoadKey, cmd_LoadKey_length, responseBytes, pdwRequestedBytesAndReturnedSize );
        if( S_OK != sCardResult )
        {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            return;
        }

        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }

        InterpretResponseCode( responseBytes, pdwRequestedBytesAndReturnedSize[0] );
    }

    void IclassAuthenticate() {

        System.out.println("\n");
        // Its last byte repeats the P2 value from the IclassLoadKey command.
        byte cmd_Authenticate[] = {(byte) 0xFF, (byte) 0x86, (byte) 0x00, (byte) 0x00, /*Db*/ (byte) 0x05, (byte) 0x01, (byte) 0x00, (byte) 0x03, (byte) 0x00, (byte) 0x28 };
        int cmd_Authenticate_length = 10;

        System.out.format("IclassAuthenticate() bytes sent = %s\n", toHex(cmd_Authenticate, cmd_Authenticate_length));

        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        pdwRequestedBytesAndReturnedSize[0] = 10240;
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit( mPrinterName, cmd_Authenticate, cmd_Authenticate_length, responseBytes, pdwRequestedBytesAndReturnedSize );

        // any errors?
        if( S_OK != sCardResult )
        {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            return;
        }


        // any data returned back?
        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }

        InterpretResponseCode( responseBytes, pdwRequestedBytesAndReturnedSize[0] );
    }

    void IclassReadBlock() {

        System.out.println("\n");
        // Reads 8 bytes from block 0x12, the block IclassWriteBlock writes, so the second read in
        // IclassReadWriteData shows the new data.
        byte cmd_ReadBlock[] = {(byte) 0xFF, (byte) 0xB0, (byte) 0x00, (byte) 0x12, /*Dc*/ (byte) 0x08 };
        int cmd_ReadBlock_length = 5;
        System.out.format("IclassReadBlock() bytes sent = %s\n", toHex(cmd_ReadBlock, cmd_ReadBlock_length));

        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        pdwRequestedBytesAndReturnedSize[0] = 10240;
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, cmd_ReadBlock, cmd_ReadBlock_length, responseBytes, pdwRequestedBytesAndReturnedSize);
        // any errors?
        if (S_OK != sCardResult) {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            return;
        }


        // any data returned back?
        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }

        InterpretResponseCode(responseBytes, pdwRequestedBytesAndReturnedSize[0]);
    }


    void IclassWriteBlock() {

        // Only the first 8 of the 19 formatted characters are written: the four-digit year, a dot,
        // the two-digit month and a dot.
        String out = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(System.currentTimeMillis());
        byte[] timestamp = out.getBytes();
        System.out.format("\n\nwriting - %s \n", out);

        byte WriteBlock_cmd[] = {(byte) 0xFF, (byte) 0xD6, (byte) 0x00, (byte) 0x12, /*Dc*/ (byte) 0x08};
        // Five header bytes plus 8 data bytes, with the fifth header byte giving that count.
        byte[] cmd_WriteBlock = new byte[5 + 8];
        System.arraycopy(WriteBlock_cmd, 0, cmd_WriteBlock, 0, 5);
        System.arraycopy(timestamp, 0, cmd_WriteBlock, 5, 8); // this string is 8 because WriteBlock_cmd ends in 0x08. 0x08 is 8.
        int cmd_WriteBlock_length = cmd_WriteBlock.length;
        System.out.format("IclassWriteBlock() bytes sent = %s\n", toHex(cmd_WriteBlock, cmd_WriteBlock_length));


        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        pdwRequestedBytesAndReturnedSize[0] = 10240;
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit( mPrinterName, cmd_WriteBlock, cmd_WriteBlock_length, responseBytes, pdwRequestedBytesAndReturnedSize );
        // any errors?
        if( S_OK != sCardResult )
        {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            return;
        }


        // any data returned back?
        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }

        InterpretResponseCode( responseBytes, pdwRequestedBytesAndReturnedSize[0] );
    }

    /**
     * Same load, authenticate, read, write, read order as MifareReadWriteData, and again each step
     * only prints its outcome.
     */
    void IclassReadWriteData() {
        System.out.println("\n");

        IclassLoadKey();
        IclassAuthenticate();
        IclassReadBlock();
        IclassWriteBlock();
        IclassReadBlock();
    }

    /**
     * Every card step runs between SCardConnect and SCardDisConnect, and both the normal and the
     * exception path disconnect, so the reader is released before DemoSmartCard resumes or cancels
     * the job. Exceptions are rethrown after the disconnect so the caller can treat the run as
     * failed.
     */
    public void PersonalizeSmartcard(String cardType) throws Exception {
        int[] cmdSpecificXmlSize = new int[1];
        cmdSpecificXmlSize[0] = 10240;

        int[] refActiveProtocol = new int[1];
        refActiveProtocol[0] = SCARD_PROTOCOL_UNDEFINED;

        // refActiveProtocol is an out value: it starts as UNDEFINED, SCardConnect writes the
        // active protocol into it, and GetSCardStatus later reuses and overwrites it. The connect
        // result is only printed, so the steps below run whatever it was.
        int SCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardConnect(mPrinterName, SCARD_SHARE_EXCLUSIVE, refActiveProtocol);
        System.out.format("SCardConnect return %d, protocol %d\n", SCardResult, refActiveProtocol[0]);

        DisplayProtocols( refActiveProtocol[0] );

        try {
            // Runs before any card command; its reply is only printed, not checked.
            SmartCardControl();

            // StringFromState throws for a state it does not know, which ends the sequence through
            // the catch below.
            GetSCardStatus( refActiveProtocol );

            ReadCardID();

            ReadVendorInfo();

            String cardType_Mifare = "Mifare";
            String cardType_iClass = "iClass";
            String cardType_HidProx = "HidProx";
            // Card type matching ignores case. An unrecognized mark only prints a notice and
            // disconnects normally. A null cardType throws NullPointerException here, which the
            // catch handles like any other failure.
            if( cardType.equalsIgnoreCase( cardType_Mifare ) == true )
            {
                MifareReadWriteData();
            }
            else if( cardType.equalsIgnoreCase( cardType_iClass ) == true )
            {
                IclassReadCardSN();
                IclassReadWriteData();
            }
            else if( cardType.equalsIgnoreCase( cardType_HidProx ) == true )
            {
                // On a transmit failure this returns a one-byte array, which HidProxParsePacs
                // rejects with an exception.
                byte[] pacs = HidProxReadPacs();
                System.out.format("\n\nHidProxReadPacs() returned %d bytes\n", pacs.length);
                System.out.format("PACS (bytes) = %s\n", toHex(pacs, pacs.length));
                HidProxParsePacs( pacs );
            }
            else
            {
                // The session still ends with the normal disconnect below.
                System.out.format("\nis not a valid card type\n");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Disconnects before rethrowing, so the connection does not outlive a failed step; the
            // disconnect result is not checked on this path.
            XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardDisConnect(mPrinterName, SCARD_LEAVE_CARD);
            throw ex;
        }

        SCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardDisConnect(mPrinterName, SCARD_LEAVE_CARD);
        System.out.format("\nSCardDisConnect return %d\n", SCardResult);
    }

    public void DisplayProtocols(int protocol) {
        System.out.format("    protocols:\n");
        // Zero has no bits set, so it is handled before the bit tests, which would otherwise print
        // only the header.
        if( SCARD_PROTOCOL_UNDEFINED == protocol )
        {
            System.out.format("    SMARTCARD_PROTOCOL_RAW\n\n");
            return;
        }

        // Each test is independent, so a value with several flags prints several lines; for
        // example 3 (T0 and T1) prints both.
        if (( SCARD_PROTOCOL_T0 & protocol ) != 0)
            System.out.format("    SMARTCARD_PROTOCOL_T0\n");

        if (( SCARD_PROTOCOL_T1 & protocol ) != 0)
            System.out.format("    SCARD_PROTOCOL_T1\n");

        if (( SCARD_PROTOCOL_RAW & protocol ) != 0)
            System.out.format("    SCARD_PROTOCOL_RAW\n");

        if (( SCARD_PROTOCOL_DEFAULT & protocol ) != 0)
            System.out.format("    SMARTCARD_PROTOCOL_RAW\n");

        System.out.format("\n");
    }

    public String StringFromState(int state) throws Exception {
        // A value outside 0 to 6 reaches the default case and throws instead of returning a
        // fallback string.
        switch (state) {
            case SCARD_UNKNOWN: {
                return "SCARD_UNKNOWN";
            }

            case SCARD_ABSENT: {
                return "SCARD_ABSENT";
            }

            case SCARD_PRESENT: {
                return "SCARD_PRESENT";
            }

            case SCARD_SWALLOWED: {
                return "SCARD_SWALLOWED";
            }

            case SCARD_POWERED: {
                return "SCARD_POWERED";
            }

            case SCARD_NEGOTIABLE: {
                return "SCARD_NEGOTIABLE";
            }

            case SCARD_SPECIFIC: {
                return "SCARD_SPECIFIC";
            }

            default: {
                throw new Exception("StringFromState() - undefined state");
            }
        }
    }

    /**
     * Reads the reader states and the ATR through SCardStatus, reads again with larger buffers
     * when the first reply reports more than they hold, then prints each state up to the first
     * SCARD_ABSENT. The protocol array belongs to PersonalizeSmartcard and is updated in place.
     */
    void GetSCardStatus( int[] protocol ) throws Exception
    {
        System.out.format("\n");
        int[] pdwNumStates = new int[1];
        // The state count is exchanged in bytes: 4 * 10 offers room for ten 4-byte ints, and the
        // reply is divided by 4 to get the number of states.
        pdwNumStates[0] = 4 * 10;
        int[] statesBuffer = new int[10];
        byte[] atr = new byte[10240];
        int[] atrLen = new int[1];
        atrLen[0] = 10240;
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardStatus(mPrinterName, statesBuffer, pdwNumStates, protocol, atr, atrLen);
        if (sCardResult != S_OK) {
            System.out.format("SCardStatus := %d\n", sCardResult);
            return;
        }

        System.out.format("SCardStatus numstates= %d, protocol:=%d, numATR:=%d, ATR:=%s\n", pdwNumStates[0] / 4, protocol[0], atrLen[0], toHex(atr, atrLen[0]));
        // Example: a reply of 48 bytes means 12 states, more than the 10 allocated, so both
        // buffers are reallocated from the reported sizes and the status is read again.
        if (pdwNumStates[0] / 4 > 10 || atrLen[0] > 10240) {
            statesBuffer = new int[pdwNumStates[0]];
            atr = new byte[atrLen[0]];
            sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardStatus( mPrinterName, statesBuffer, pdwNumStates, protocol, atr, atrLen );
            System.out.format("SCardStatus numstates= %d, protocol:=%d, numATR:=%d, ATR:=%s\n", pdwNumStates[ 0 ]/4, protocol[ 0 ], atrLen[ 0 ], toHex(atr, atrLen[ 0 ]) );
        }

        // Stops at the first absent state; every other value goes through StringFromState, which
        // throws for values it does not know.
        for (int i = 0; i < pdwNumStates[0] / 4; ++i) {
            if (SCARD_ABSENT == statesBuffer[i]) {
                System.out.format("SCardStatus() state[%d] =SCARD_ABSENT\n", i);
                break;
            } else {
                System.out.format("SCardStatus() state[%d] = %d, %s\n", i, statesBuffer[i], StringFromState(statesBuffer[i]));
            }
        }
    }


    /**
     * Sends a fixed five-byte reader command; the log line spells those bytes out as literal text,
     * so a change to the array also needs a change to the message.
     */
    public void DisplayChipInfo() {
        System.out.format("\n");
        byte bytesDisplayChipInfo[] = { (byte) 0xFE, (byte) 0x17, (byte) 0xFE, (byte) 0xFE, (byte) 0x00 };
        int bytesDisplayChipInfo_length = 5;
        System.out.format("DisplayChipInfo() bytes sent = 0xFE, 0x17, 0xFE, 0xFE, 0x00\n");

        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        pdwRequestedBytesAndReturnedSize[0] = 10240;
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, bytesDisplayChipInfo, bytesDisplayChipInfo_length, responseBytes, pdwRequestedBytesAndReturnedSize);
        if (S_OK != sCardResult) {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            return;
        }

        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }

        // Decodes the reply in the status-byte-first format rather than by the trailing status
        // word alone.
        StatusCodeBytesToString(responseBytes, pdwRequestedBytesAndReturnedSize[0]);
    }

    /**
     * Builds an 11-byte command from a fixed two-byte prefix, the sector, the key-type byte, a
     * length of 6 and six key bytes, and decodes the reply in the status-byte-first format.
     */
    void LoadKeys(byte passwordType_MiFare_KeyType_A_or_B, byte sector) {
        System.out.format("\n");
        byte bytesLoadKeys[] = {(byte) 0xFD, (byte) 0x2F, sector, passwordType_MiFare_KeyType_A_or_B, (byte) 0x06, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        int bytesLoadKeys_length = 11;
        System.out.format("LoadKeys() bytes sent = %s\n", toHex(bytesLoadKeys, bytesLoadKeys_length));

        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        pdwRequestedBytesAndReturnedSize[0] = 10240;
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, bytesLoadKeys, bytesLoadKeys_length, responseBytes, pdwRequestedBytesAndReturnedSize);
        if (S_OK != sCardResult) {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            return;
        }

        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }

        StatusCodeBytesToString(responseBytes, pdwRequestedBytesAndReturnedSize[0]);
    }

    /**
     * The byte parameter boxes to Byte, matching the map's keys. A code with no entry falls back
     * to text; 0x01, which the map lacks, yields "undefined status code: 01".
     */
    public String ErrorStringFromStatusByte(byte statusCode) {
        if (_statusCodeStrings.get(statusCode) != null) {
            return _statusCodeStrings.get(statusCode);
        }

        // %02X prints a negative byte as unsigned, so 0x9F shows as "9F".
        return String.format("undefined status code: %02X", statusCode);
    }

    /**
     * Expects at least three bytes, a status byte first and the two status-word bytes last.
     * Example: 00 90 00 prints "status code = OK, SW1 SW2: 90 00".
     */
    public void StatusCodeBytesToString(byte[] bytesReturnedFromReader, int sizeInBytes) {
        if (sizeInBytes < 3) {
            System.out.format("%s\n", "not enough data for status code commandBytes.");
            return;
        }

        String statusCodeText = "";
        statusCodeText = String.format("status code = %s, SW1 SW2: %02X %02X", ErrorStringFromStatusByte(bytesReturnedFromReader[0]), bytesReturnedFromReader[sizeInBytes - 2], bytesReturnedFromReader[sizeInBytes - 1]);

        System.out.format("%s\n", statusCodeText);
    }


    /**
     * The reply is a status byte, then data, then the two status-word bytes. A reply of 0 to 3
     * bytes throws, the 3-byte case because it holds no data. Example: a 19-byte reply yields 16
     * data bytes from indices 1 to 16, decoded as UTF-8. slotNotUsed is still sent as the third
     * command byte.
     */
    void ReadData(byte slotNotUsed, byte bSectorNumber, byte bBlockNumber) throws Exception {
        System.out.format("\n");
        byte PCSC_3_bytes_command_body[] = {(byte) 0xFD, (byte) 0x35, slotNotUsed, bSectorNumber, (byte) 0x01/*Db*/, bBlockNumber};
        int PCSC_3_bytes_command_body_length = 6;
        System.out.format("ReadData() bytes sent = %s\n", toHex(PCSC_3_bytes_command_body, PCSC_3_bytes_command_body_length));

        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        pdwRequestedBytesAndReturnedSize[0] = 10240;
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, PCSC_3_bytes_command_body, PCSC_3_bytes_command_body_length, responseBytes, pdwRequestedBytesAndReturnedSize);
        if (S_OK != sCardResult) {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            return;
        }

        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }

        if (pdwRequestedBytesAndReturnedSize[0] == 0)
            throw new Exception("ReadData() - no bytes returned");

        else if (pdwRequestedBytesAndReturnedSize[0] < 3)
            throw new Exception("ReadData() - insufficient status bytes returned"); // 3 status code is status code byte(00) + two byte response code (90 00)
        else {
            StatusCodeBytesToString(responseBytes, pdwRequestedBytesAndReturnedSize[0]);
            if (pdwRequestedBytesAndReturnedSize[0] > 3) {
                // The end index of copyOfRange is exclusive, so size minus 2 stops just before the
                // status word.
                byte[] datastring = Arrays.copyOfRange(responseBytes, 1/*leftIndex*/, pdwRequestedBytesAndReturnedSize[0] - 2/*rightIndex*/); // cut off two for two byte response code appended at rightmost
                String result = new String(datastring, StandardCharsets.UTF_8);
                System.out.format("received: %s from sector = %d, block = %d\n", result, bSectorNumber, bBlockNumber);
            } else {
                throw new Exception("ReadData() - insufficient data bytes returned");
            }
        }
    }

    /**
     * Sends a six-byte header with the sector in byte 3 and the block in byte 5, followed by data
     * as given, and decodes the reply in the status-byte-first format.
     */
    void WriteData(byte slotNotUsed, byte bSectorNumber, byte bBlockNumber, byte[] data) {
        System.out.format("\n");
        byte PCSC_3_bytes_command_body_dc_max[] = {(byte) 0xFD, (byte) 0x37, slotNotUsed, bSectorNumber, (byte) 0x11/*Db*/, bBlockNumber};
        // Sized to the header plus data.length; an empty array sends only the header, and a null
        // one throws NullPointerException.
        byte[] cmd_bytes = new byte[6 + data.length];
        System.arraycopy(PCSC_3_bytes_command_body_dc_max, 0, cmd_bytes, 0, 6);
        System.arraycopy(data, 0, cmd_bytes, 6, data.length);
        System.out.format("WriteData()  %d bytes sent: %s\n", cmd_bytes.length, toHex(cmd_bytes, cmd_bytes.length));


        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        pdwRequestedBytesAndReturnedSize[0] = 10240;
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, cmd_bytes, cmd_bytes.length, responseBytes, pdwRequestedBytesAndReturnedSize);
        // any errors?
        if (S_OK != sCardResult) {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            return;
        }


        // any data returned back?
        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }

        StatusCodeBytesToString(responseBytes, pdwRequestedBytesAndReturnedSize[0]);
    }

    void SmartCardControl() {
        System.out.format("\n");
        byte bytes_SmartCardControl[] = {(byte)0xFF, (byte)0x9A, (byte)0x04, (byte)0x01 };
        System.out.format("SmartCardControl() - bytes sent: %s\n", toHex(bytes_SmartCardControl, bytes_SmartCardControl.length));

        byte[] responseBytes = new byte[10240];
        int[] pdwRequestedBytesAndReturnedSize = new int[1];
        pdwRequestedBytesAndReturnedSize[0] = 10240;
        // The reply is printed, but neither its status bytes nor its contents are checked.
        int sCardResult = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, bytes_SmartCardControl, bytes_SmartCardControl.length, responseBytes, pdwRequestedBytesAndReturnedSize);
        // any errors?
        if (S_OK != sCardResult) {
            System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult);
            return;
        }


        // any data returned back?
        if (S_OK == sCardResult && pdwRequestedBytesAndReturnedSize[0] > 0) {
            System.out.format(" %d bytes received: %s\n", pdwRequestedBytesAndReturnedSize[0], toHex(responseBytes, pdwRequestedBytesAndReturnedSize[0]));
        }
    }


    public void LoadStatusCodeStrings() {
        // A new map is built on each call, so calling this again replaces the table rather than
        // adding to it.
        _statusCodeStrings = new HashMap<Byte, String>();

        _statusCodeStrings.put((byte) 0x00, "OK");
        _statusCodeStrings.put((byte) 0x02, "NO TAG ERROR");
        _statusCodeStrings.put((byte) 0x03, "CRC ERROR");
        _statusCodeStrings.put((byte) 0x04, "EMPTY (NO IC CARD ERROR)");
        _statusCodeStrings.put((byte) 0x05, "AUTHENTICATION ERROR or NO POWER");
        _statusCodeStrings.put((byte) 0x06, "PARITY ERROR");
        _statusCodeStrings.put((byte) 0x07, "CODE ERROR");
        _statusCodeStrings.put((byte) 0x08, "SERIAL NUMBER ERROR");
        _statusCodeStrings.put((byte) 0x09, "KEY ERROR");
        _statusCodeStrings.put((byte) 0x0a, "NOT AUTHENTICATION ERROR");
        _statusCodeStrings.put((byte) 0x0b, "BIT COUNT ERROR");
        _statusCodeStrings.put((byte) 0x0c, "BYTE COUNT ERROR");
        _statusCodeStrings.put((byte) 0x0e, "TRANSFER ERROR");
        _statusCodeStrings.put((byte) 0x0f, "WRITE ERROR");
        _statusCodeStrings.put((byte) 0x10, "INCREMENT ERROR");
        _statusCodeStrings.put((byte) 0x11, "DECREMENT ERROR");
        _statusCodeStrings.put((byte) 0x12, "READ ERROR");
        _statusCodeStrings.put((byte) 0x13, "OVERFLOW ERROR");
        _statusCodeStrings.put((byte) 0x14, "POLLING ERROR");
        _statusCodeStrings.put((byte) 0x15, "FRAMING ERROR");
        _statusCodeStrings.put((byte) 0x16, "ACCESS ERROR");
        _statusCodeStrings.put((byte) 0x17, "UNKNOWN COMMAND ERROR");
        _statusCodeStrings.put((byte) 0x18, "ANTICOLLISION ERROR");
        _statusCodeStrings.put((byte) 0x19, "INITIALIZATION(RESET) ERROR");
        _statusCodeStrings.put((byte) 0x1a, "INTERFACE ERROR");
        _statusCodeStrings.put((byte) 0x1b, "ACCESS TIMEOUT ERROR");
        _statusCodeStrings.put((byte) 0x1c, "NO BITWISE ANTICOLLISION ERROR");
        _statusCodeStrings.put((byte) 0x1d, "FILE ERROR");
        _statusCodeStrings.put((byte) 0x20, "INVAILD BLOCK ERROR");
        _statusCodeStrings.put((byte) 0x21, "ACK COUNT ERROR");
        _statusCodeStrings.put((byte) 0x22, "NACK DESELECT ERROR");
        _statusCodeStrings.put((byte) 0x23, "NACK COUNT ERROR");
        _statusCodeStrings.put((byte) 0x24, "SAME FRAME COUNT ERROR");
        _statusCodeStrings.put((byte) 0x31, "RCV BUFFER TOO SMALL ERROR");
        _statusCodeStrings.put((byte) 0x32, "RCV BUFFER OVERFLOW ERROR");
        _statusCodeStrings.put((byte) 0x33, "RF ERROR");
        _statusCodeStrings.put((byte) 0x34, "PROTOCOL ERROR");
        _statusCodeStrings.put((byte) 0x35, "USER BUFFER FULL ERROR");
        _statusCodeStrings.put((byte) 0x36, "BUADRATE NOT SUPPORTED");
        _statusCodeStrings.put((byte) 0x37, "INVAILD FORMAT ERROR");
        _statusCodeStrings.put((byte) 0x38, "LRC ERROR");
        _statusCodeStrings.put((byte) 0x39, "FRAMERR");
        _statusCodeStrings.put((byte) 0x3c, "WRONG PARAMETER VALUE");
        _statusCodeStrings.put((byte) 0x3d, "INVAILD PARAMETER ERROR");
        _statusCodeStrings.put((byte) 0x3e, "UNSUPPORTED PARAMETER");
        _statusCodeStrings.put((byte) 0x3f, "UNSUPPORTED COMMAND");
        _statusCodeStrings.put((byte) 0x40, "INTERFACE NOT ENABLED");
        _statusCodeStrings.put((byte) 0x41, "ACK SUPPOSED");
        _statusCodeStrings.put((byte) 0x42, "NACK RECEVIED");
        _statusCodeStrings.put((byte) 0x43, "BLOCKNR NOT EQUAL");
        _statusCodeStrings.put((byte) 0x44, "TARGET _SET_TOX");
        _statusCodeStrings.put((byte) 0x45, "TARGET_RESET_TOX");
        _statusCodeStrings.put((byte) 0x46, "TARGET_DESELECTED");
        _statusCodeStrings.put((byte) 0x47, "TARGET_RELEASED");
        _statusCodeStrings.put((byte) 0x48, "ID_ALREADY_IN_USE");
        _statusCodeStrings.put((byte) 0x49, "INSTANCE_ALREADY_IN_USE");
        _statusCodeStrings.put((byte) 0x4a, "ID_NOT_IN_USE");
        _statusCodeStrings.put((byte) 0x4b, "NO_ID_AVAILABLE");
        _statusCodeStrings.put((byte) 0x4c, "MI_JOINER_TEMP_ERROR or OTHER_ERROR");
        _statusCodeStrings.put((byte) 0x4d, "INVALID _STATE");

        // Codes in the gaps, such as 0x4e to 0x63, have no entry and fall back to the undefined
        // text in ErrorStringFromStatusByte.
        _statusCodeStrings.put((byte) 0x64, "NOTYET_IMPLEMENTED");
        _statusCodeStrings.put((byte) 0x6d, "FIFO ERROR");
        _statusCodeStrings.put((byte) 0x72, "WRONG SELECT COUNT");
        _statusCodeStrings.put((byte) 0x7b, "WRONG_VALUE");
        _statusCodeStrings.put((byte) 0x7c, "VALERR");
        _statusCodeStrings.put((byte) 0x7e, "RE_INIT");
        _statusCodeStrings.put((byte) 0x7f, "NO_INIT");
    }
}
