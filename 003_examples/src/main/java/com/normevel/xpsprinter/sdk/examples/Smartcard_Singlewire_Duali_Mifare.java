/*
 * Runs a chip personalization demo on a card printer through the native interop library.
 * DemoSmartCard starts a job, parks the card at the chip station, calls PersonalizeSmartcard, then
 * resumes the job or cancels it, and can also print and wait for completion. PersonalizeSmartcard
 * connects exclusively to the chip, reports reader status and chip info, loads a key, reads a
 * block, writes the current timestamp to it, reads it back and sends a control command before
 * disconnecting. Each chip command is a byte array sent with SCardTransmit into a 10240-byte
 * response buffer. The response's first byte is looked up in a status table built by the
 * constructor, and its last two bytes are printed as SW1 SW2.
 */
package com.normevel.xpsprinter.sdk.examples;

import common_java.JavaPrint;
import common_java.PrinterStatusXML;
import common_java.Util;
import common_java.XPS_Java_SDK.XpsDriverInteropLib;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Smartcard_Singlewire_Duali_Mifare 
{	
	/**
	 * Printer name passed to every native call; it is the only connection state this class keeps.
	 */
	private String mPrinterName;
	/**
	 * Maps a response's first byte to readable text; filled once by LoadStatusCodeStrings and read
	 * by ErrorStringFromStatusByte, so it must be loaded before any response is parsed.
	 */
	private Map<Byte, String> _statusCodeStrings;
	
	/**
	 * Formats the first length bytes as two-digit uppercase hex, each followed by a space; e.g.
	 * {0x0A,(byte)0xFF} with length 2 gives "0A FF ". Callers pass the byte count returned by the
	 * native call, which must not exceed bytes.length or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static String toHex(byte[] bytes,int length)
	{
		StringBuilder hexSb = new StringBuilder();
		for(int i=0;i<length;i++)
		{
			hexSb.append(String.format("%1$02X ",bytes[i]));
		}
		return hexSb.toString();
	}
	
	// store the printer name and load the status code strings
	public Smartcard_Singlewire_Duali_Mifare(String printerName)
	{
		this.mPrinterName = printerName;
		// Must run in the constructor because every response-parsing method looks up the map it
		// builds.
		LoadStatusCodeStrings();
	}
	
	public static final int ChipConnection_Contact = 0;
	public static final int ChipConnection_Contactless = 1;
	/**
	 * Share modes for SCardConnect; PersonalizeSmartcard connects with SCARD_SHARE_EXCLUSIVE.
	 */
	public final int SCARD_SHARE_EXCLUSIVE = 1;
	public final int SCARD_SHARE_SHARED = 2;
	public final int SCARD_SHARE_DIRECT = 3;
	/**
	 * Disconnect dispositions for SCardDisConnect; PersonalizeSmartcard passes SCARD_LEAVE_CARD on
	 * both its normal and exception paths.
	 */
	public final int SCARD_LEAVE_CARD = 0;
	public final int SCARD_RESET_CARD = 1;
	public final int SCARD_UNPOWER_CARD = 2;
	public final int SCARD_EJECT_CARD = 3;
	
	/**
	 * Card state codes found in the reader state array filled by SCardStatus; StringFromState maps
	 * each to one of the SMARTCARD_STATE_ names below.
	 */
	public final int   SCARD_UNKNOWN=0;
	public final int   SCARD_ABSENT=1;
	public final int   SCARD_PRESENT=2;
	public final int   SCARD_SWALLOWED=3;
	public final int   SCARD_POWERED=4;
	public final int   SCARD_NEGOTIABLE=5;
	public final int   SCARD_SPECIFIC=6;
	
	/**
	 * Protocol bit flags that DisplayProtocols tests with a bitwise AND, so one value can carry
	 * several; e.g. 3 sets both T0 and T1.
	 */
	public final int SCARD_PROTOCOL_UNDEFINED  = 0x0000;
	public final int SCARD_PROTOCOL_T0  = 0x0001;
	public final int SCARD_PROTOCOL_T1  = 0x0002;
	public final int SCARD_PROTOCOL_RAW  = 0x00010000;
	public final int SCARD_PROTOCOL_DEFAULT  = 0x80000000;

	
	public static final int SCARD_ATTR_VENDOR_NAME = 0x00010100;
	public static final int SCARD_ATTR_VENDOR_IFD_SERIAL_NO = 0x00010103;
	public static final int SCARD_ATTR_VENDOR_IFD_TYPE = 0x00010101;
	public static final int SCARD_ATTR_VENDOR_IFD_VERSION = 0x00010102;
	
	public static final String SMARTCARD_STATE_ABSENT = "SCARD_ABSENT";
	public static final String	SMARTCARD_STATE_NEGOTIABLE = "SCARD_NEGOTIABLE";
	public static final String	SMARTCARD_STATE_POWERED = "SCARD_POWERED";
	public static final String	SMARTCARD_STATE_PRESENT = "SCARD_PRESENT";
	public static final String	SMARTCARD_STATE_SPECIFIC = "SCARD_SPECIFIC";
	public static final String	SMARTCARD_STATE_SWALLOWED = "SCARD_SWALLOWED";
	public static final String	SMARTCARD_STATE_UNKNOWN = "SCARD_UNKNOWN";
	
	public static final String SMARTCARD_PROTOCOL_CONTACTLESS = "SCARD_PROTOCOL_CL";
	public static final String SMARTCARD_PROTOCOL_RAW = "SCARD_PROTOCOL_RAW";
	public static final String SMARTCARD_PROTOCOL_T0 = "SCARD_PROTOCOL_T0";
	public static final String SMARTCARD_PROTOCOL_T0_OR_T1 = "SCARD_PROTOCOL_T0_OR_T1";
	public static final String SMARTCARD_PROTOCOL_T1 = "SCARD_PROTOCOL_T1";
	
	
	
	
	/**
	 * Returns true exactly when StartJob2 returned 0. A failed park, personalization or resume is
	 * reported and the job cancelled, but this does not change the return value.
	 */
	public boolean DemoSmartCard( boolean printDemo, boolean contactless, boolean waitForCompletion)
	{
		// printBuffer to receive input data, and to return printer status xml
		byte[] printBuffer = new byte[10240];			
		// One-element array so the native call can write back how many bytes it filled; it is
		// reset to 10240 before the buffer is reused.
		int[] nBufferLength = new int[1];
		nBufferLength[0] = 10240;
		// Starts as failure; only a zero result from ResumeJob clears it.
		int bError = 1;
		// Set only after StartJob2 succeeds, so EndJob below runs only for a job that was started
		// and not cancelled.
		int mLastPrintJobIDReceived = 0;
		boolean bCancelled = false;
		int ret;

		// create PrinterStatusXML object which will be used to manage and parse status
		// XML responses to and from the printer
		PrinterStatusXML printerStatus = new PrinterStatusXML();
		
		// start the job, then park the card at the smartcard station
		ret = XpsDriverInteropLib.INSTANCE.StartJob2(this.mPrinterName, "1", "Default",  "", printBuffer, nBufferLength);
		if( 0 == ret )
		{
			mLastPrintJobIDReceived = 1;
			// Restores the full capacity because StartJob2 may have replaced it with the length it
			// wrote.
			nBufferLength[0] = 10240;
			if( 0 == XpsDriverInteropLib.INSTANCE.SmartCardPark(this.mPrinterName, printBuffer, nBufferLength, contactless) )
			{
				// now parse the buffer to get the job id and error code values
				printerStatus.Parse(printBuffer, nBufferLength, false);
		
				int jobID = printerStatus.GetPrintJobID();
				System.out.format("smartcard PARK succeed. PrintJobID: %s\n", jobID);	
				
			}
		}

		try {
			// An exception here skips ResumeJob and leaves bError at 1, which routes to the cancel
			// branch.
			PersonalizeSmartcard();	

			// Returns the job id and error code taken from the park response; a zero result is the
			// only way to mark the run successful.
			if( 0 == XpsDriverInteropLib.INSTANCE.ResumeJob(this.mPrinterName, printerStatus.GetPrintJobID(), printerStatus.GetErrorCode(), printBuffer, nBufferLength ) )
			{
				bError = 0;   
			}
			
			
		
		}
		catch (Exception e2) {
			bError = 1;
			e2.printStackTrace();
		} 
		
		
		if (bError != 0) 	
		{
			// Parse the data and display info on the console
			printerStatus.Parse(printBuffer, nBufferLength);
			
			System.out.format("Request failed. Reason: %s\n",printerStatus.GetErrorMessage());
			// Cancel the operation
			System.out.println("Cancelling operation.");
			// Sends a response for the current job id to cancel it; setting bCancelled then keeps
			// EndJob from running.
			XpsDriverInteropLib.INSTANCE.SendResponseToPrinter(this.mPrinterName, 100, printerStatus.GetPrintJobID(), printerStatus.GetErrorCode());
			bCancelled = true;
		}
		else
		{
			// Printing happens only after personalization and resume both succeeded.
			if(printDemo)
			{
				// Exactly one of the two tags becomes "chip", matching the station (contact or
				// contactless) used for parking.
				String tagContact = null;
				String tagContactless = null;
				if(contactless)
				{
					tagContactless = "chip";
				}
				else
				{
					tagContact="chip";
				}
				
				JavaPrint javaPrint = new JavaPrint(this.mPrinterName, true, false, false, tagContact, tagContactless, true);
				javaPrint.PrintDemo();		
				
				// ensure the print job has been spooled to the printer
				Util.WaitUntilJobSpooled(this.mPrinterName);
			}
		}
		
		if(mLastPrintJobIDReceived > 0 && bCancelled == false )
		{
			XpsDriverInteropLib.INSTANCE.EndJob(this.mPrinterName);		
		}		
		
		if( waitForCompletion )
		{
			// =============== Optional Step ==============
			// Optional step: poll for job completion.
			
			Util.PollForJobCompletion(mPrinterName, printerStatus.GetPrintJobID());
		}
		
		return ret==0;	
	}
	
	/**
	 * Any exception from the chip steps disconnects and is then rethrown to DemoSmartCard. The
	 * SCardConnect result is only printed, so later steps run even if the connect failed.
	 */
	public void PersonalizeSmartcard() throws Exception
	{
		int[]	numBytes = new int[1];
		numBytes[0] = 10240;
		
		int smartCardDisconnectMode = SCARD_LEAVE_CARD;
		
		
		// Receives the protocol chosen by SCardConnect; it is then passed to SCardStatus, which
		// may write to it again.
		int[] pPROTOCOLSelected = new int[1];
		pPROTOCOLSelected[0] = 0;
		int sCardResult;
		sCardResult = XpsDriverInteropLib.INSTANCE.SCardConnect(  mPrinterName, SCARD_SHARE_EXCLUSIVE,  pPROTOCOLSelected);
		
		System.out.format("SCardConnect return %d, protocol %d\n", sCardResult, pPROTOCOLSelected[0]);
		DisplayProtocols(pPROTOCOLSelected[0]);
		
		
		try {
			// Throws if the reader reports a state that StringFromState does not know, ending
			// personalization through the catch below.
			GetSCardStatus(pPROTOCOLSelected);
		
			// you can get chip information from the Smartcard
			DisplayChipInfo();
						
			// The same sector and block are used for the first read, the write and the read-back,
			// so the second read shows the value just written.
			int sector = 0x00;
			int block = 21;

			// Default mifare keys
			byte keyType = MiFare_KeyType_A;
			// Sent to LoadKeys as P2; the read and write commands carry only the key type, not
			// this index.
			int keyIndex = 0x05;						
			LoadKeys((byte)keyIndex, keyType);
					
			// read current value of data
			ReadData(keyType, (byte)sector, (byte)block);
											
			// The pattern yields 19 characters of digits and dots, so the written block holds 19
			// bytes in any ASCII-compatible default charset.
			SimpleDateFormat  simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
			
			// write the current date and time to the card
			String now = simpleDateFormat.format( System.currentTimeMillis() ); 
			byte[] buff  = now.getBytes();
			    
			// Write the date byte array data to mifare card
			System.out.format("\nwriting - %s \n", now );
			// With the 6-byte command header the write sends 6 + 19 = 25 bytes.
			WriteData(keyType, (byte)sector, (byte)block, buff );
			
			// read current value of data
			ReadData( keyType, (byte)sector, (byte)block );
			
			SmartCardControl();
		} catch ( Exception e) {
			e.printStackTrace();
			// Disconnects before rethrowing so the exclusive connection is not left open after a
			// failure.
			sCardResult = XpsDriverInteropLib.INSTANCE.SCardDisConnect( mPrinterName, smartCardDisconnectMode);
			throw e;
		}
		
		sCardResult = XpsDriverInteropLib.INSTANCE.SCardDisConnect( mPrinterName, smartCardDisconnectMode);		
		System.out.format("\nSCardDisConnect return %d\n", sCardResult);
	}
	
	/**
	 * Prints one line for each protocol bit set; a value of 0 prints a single line and returns
	 * early. E.g. 0x00010002 prints the T1 line and the RAW line, since only those two bits are
	 * set.
	 */
	public void DisplayProtocols(int protocol)
	{
	
		System.out.format("    protocols:\n");
		if(SCARD_PROTOCOL_UNDEFINED == protocol )
		{
			System.out.format("    SMARTCARD_PROTOCOL_RAW\n\n");
			return;
		}
		if((protocol & SCARD_PROTOCOL_T0)  != 0 )
		{
			System.out.format("    SMARTCARD_PROTOCOL_T0\n");
		}
		if((protocol & SCARD_PROTOCOL_T1)  != 0 )
		{
			System.out.format("    SCARD_PROTOCOL_T1\n");
		}
		if((protocol & SCARD_PROTOCOL_RAW)  != 0 )
		{
			System.out.format("    SCARD_PROTOCOL_RAW\n");
		}	
		// SCARD_PROTOCOL_DEFAULT is the sign bit of an int, so the test must use the AND mask
		// rather than comparing against a positive value.
		if((protocol & SCARD_PROTOCOL_DEFAULT)  != 0 )
		{
			System.out.format("    SMARTCARD_PROTOCOL_RAW\n");
		}
		
		System.out.format("\n");
		

	}
	
	/**
	 * The case labels are final int fields with constant initializers, so Java accepts them as
	 * constant expressions. Any value outside 0 to 6 falls through the switch and throws.
	 */
	public String StringFromState(int state) throws Exception
	{
		switch( state )
		{
			case SCARD_ABSENT :
				return SMARTCARD_STATE_ABSENT;
			case SCARD_POWERED :
				return SMARTCARD_STATE_POWERED ;
			case SCARD_NEGOTIABLE:
				return SMARTCARD_STATE_NEGOTIABLE;
			case SCARD_SPECIFIC:
				return SMARTCARD_STATE_SPECIFIC;
			case SCARD_PRESENT:
				return SMARTCARD_STATE_PRESENT;
			case SCARD_SWALLOWED:
				return SMARTCARD_STATE_SWALLOWED;
			case SCARD_UNKNOWN:
				return SMARTCARD_STATE_UNKNOWN;	
		}
		throw new Exception("StringFromState() - undefined state" );
	}
	
	
	/**
	 * The protocol array is read and written by SCardStatus, and its updated value is printed.
	 */
	void GetSCardStatus( int[] protocol  ) throws Exception
	{
			
		// Room for 10 states; numReaderStates starts at 40 = 10 × 4, a byte count, which is why
		// every use divides it by 4.
		int[] readerStates = new int[10];
		int[] numReaderStates = new int[1]; 
		numReaderStates[0] = 40;
		byte[] nativeATR = new byte[10240];
      	int[] numbATR = new int[1]; 
      	// Tells the native call the ATR buffer capacity; on return it holds the ATR length that
      	// toHex prints.
      	numbATR[0] = nativeATR.length;      	
		
		int nResult = XpsDriverInteropLib.INSTANCE.SCardStatus( mPrinterName, readerStates, numReaderStates,  protocol, nativeATR, numbATR );
		
		if( nResult == 0 )
		{
			System.out.format("SCardStatus numstates= %d, protocol:=%d, numATR:=%d, ATR:=%s\n", numReaderStates[0]/4, protocol[0], numbATR[0], toHex(nativeATR,numbATR[0])  );
			// Calls SCardStatus again with new arrays when the reported counts exceed the first
			// buffers; e.g. a count of 48 means 48 / 4 = 12 states, more than 10.
			if( (numReaderStates[0]/4 > 10) || (numbATR[0] > 10240) )
			{
				readerStates = new int[numReaderStates[0]];
      		
      			nativeATR = new byte[numbATR[0]];
      		
				nResult = XpsDriverInteropLib.INSTANCE.SCardStatus( mPrinterName, readerStates, numReaderStates, protocol, nativeATR, numbATR );
				System.out.format("SCardStatus numstates= %d, protocol:=%d, numATR:=%d, ATR:=%s\n", numReaderStates[0]/4, protocol[0], numbATR[0], toHex(nativeATR,numbATR[0]) );  	
			}
		
			// Stops at the first absent entry, so states after it are not printed.
			for( int i = 0; i < numReaderStates[0]/4; i++ )
			{
				if( readerStates[i] == SCARD_ABSENT )
				{
					System.out.format("SCardStatus() state[%d] =SCARD_ABSENT\n", i  );
					return;
				}
				else
				{
					// StringFromState throws for an unknown code, and that exception leaves this
					// method.
					System.out.format("SCardStatus() state[%d] = %d, %s\n", i, readerStates[i], StringFromState(readerStates[i]) );
				}
			}				
		}
		else
		{
			System.out.format("SCardStatus := %d\n", nResult  );
		}
	}
	
	// sends the get chip info command and displays the response
	public void DisplayChipInfo()
	{
		System.out.format("\n");
		
		int sCardResult;
		
		int henryBytesSize = 0;
		
		// get chip info
		byte[] commandBytes = {(byte)0xFE, 0x17, (byte)0xFE,(byte)0xFE,0x00 };
		// Must equal the length of commandBytes; keep both in sync if the command changes.
		henryBytesSize = 5;
		
		
		System.out.format("DisplayChipInfo() bytes sent = 0xFE, 0x17, 0xFE, 0xFE, 0x00\n");
		
		byte[] henryBytesReceived = new byte[10240];
		int[] henryBytesReceivedSize = new int[1];
		henryBytesReceivedSize[0] = 10240;
		
		sCardResult = XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, commandBytes, henryBytesSize, henryBytesReceived, henryBytesReceivedSize);
		
		// A failed transmit is printed and returns without throwing, so personalization continues
		// with the next command.
		if ((sCardResult != 0))
		{
			System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult );
			return;
		}
		else
		{
			if ((sCardResult == 0) && (henryBytesReceivedSize[0] > 0))
			{
				System.out.format(" %d bytes received: %s\n",  henryBytesReceivedSize[0], toHex(henryBytesReceived, henryBytesReceivedSize[0]) );
			}
		}
		
		// only parse the status code and SW1 SW2 bytes
		StatusCodeBytesToString( henryBytesReceived, henryBytesReceivedSize[0]);	
	}
	

	/**
	 * Key type bytes sent as P1 by LoadKeys, ReadData and WriteData; PersonalizeSmartcard uses
	 * type A for all three.
	 */
	public static byte MiFare_KeyType_A = 0x00;
	public static byte MiFare_KeyType_B = 0x04;
	
	/**
	 * Builds an 11-byte command: five header bytes, then six key bytes. P3 equals the number of
	 * key bytes that follow.
	 */
	void LoadKeys( byte keyIndex,  byte keyType)
	{
		System.out.format("\n");
				
		int sCardResult;
		
		byte CLASS = (byte)0xFD;
		byte INS = 0x2F;
		byte P1 = keyType;
		byte P2 = keyIndex;		       
		
		byte P3 = 6;
		
		// key bytes
		byte Data1 = (byte)0xFF;
		byte Data2 = (byte)0xFF;
		byte Data3 = (byte)0xFF;
		byte Data4 = (byte)0xFF;
		byte Data5 = (byte)0xFF;
		byte Data6 = (byte)0xFF;
		

		byte[] commandBytes = new byte[] { CLASS, INS, P1, P2, P3, Data1, Data2, Data3, Data4, Data5, Data6 };
		// Must match the array length, since it is both the count sent and the count printed.
		int commandBytesSize = 11;
		
		System.out.format("LoadKeys() bytes sent = %s\n", toHex( commandBytes, commandBytesSize) );
		
		//Response buffer. Modify sizes if needed
		byte[] henryBytesReceived = new byte[10240];
		int[] henryBytesReceivedSize = new int[1];  
		henryBytesReceivedSize[0] = 10240;  

		//Send the payload byte array and store the response in henryBytesReceived 
		sCardResult = XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, commandBytes, commandBytesSize, henryBytesReceived, henryBytesReceivedSize);
		//Debug the SCardTransmit return result
		
		if ((sCardResult != 0))
		{
			System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult );
			// Transmit failures are reported, not thrown, so the caller goes on to read the block.
			return;
		}
		else
		{
			if ((sCardResult == 0) && (henryBytesReceivedSize[0] > 0))
			{
				System.out.format(" %d bytes received: %s\n",  henryBytesReceivedSize[0], toHex(henryBytesReceived, henryBytesReceivedSize[0]) );
			}
		}
		// only parse the status code and SW1 SW2 bytes
		StatusCodeBytesToString(henryBytesReceived, henryBytesReceivedSize[0]);		
	}
	
	/**
	 * Keys are boxed Byte values, and every key lies in 0x00 to 0x7F, so each cast keeps its
	 * numeric value. Calling this again replaces the whole map.
	 */
	public void LoadStatusCodeStrings()
	{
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
	    _statusCodeStrings.put((byte) 0x0A, "NOT AUTHENTICATION ERROR");
	    _statusCodeStrings.put((byte) 0x0B, "BIT COUNT ERROR");
	    _statusCodeStrings.put((byte) 0x0C, "BYTE COUNT ERROR");
	    _statusCodeStrings.put((byte) 0x0E, "TRANSFER ERROR");
	    _statusCodeStrings.put((byte) 0x0F, "WRITE ERROR");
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
	    _statusCodeStrings.put((byte) 0x1A, "INTERFACE ERROR");
	    _statusCodeStrings.put((byte) 0x1B, "ACCESS TIMEOUT ERROR");
	    _statusCodeStrings.put((byte) 0x1C, "NO BITWISE ANTICOLLISION ERROR");
	    _statusCodeStrings.put((byte) 0x1D, "FILE ERROR");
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
	    _statusCodeStrings.put((byte) 0x3C, "WRONG PARAMETER VALUE");
	    _statusCodeStrings.put((byte) 0x3D, "INVAILD PARAMETER ERROR");
	    _statusCodeStrings.put((byte) 0x3E, "UNSUPPORTED PARAMETER");
	    _statusCodeStrings.put((byte) 0x3F, "UNSUPPORTED COMMAND");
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
	    _statusCodeStrings.put((byte) 0x4A, "ID_NOT_IN_USE");
	    _statusCodeStrings.put((byte) 0x4B, "NO_ID_AVAILABLE");
	    _statusCodeStrings.put((byte) 0x4C, "MI_JOINER_TEMP_ERROR or OTHER_ERROR");
	    _statusCodeStrings.put((byte) 0x4D, "INVALID _STATE");       
	    _statusCodeStrings.put((byte) 0x64, "NOTYET_IMPLEMENTED");
	    _statusCodeStrings.put((byte) 0x6D, "FIFO ERROR");
	    _statusCodeStrings.put((byte) 0x72, "WRONG SELECT COUNT");
	    _statusCodeStrings.put((byte) 0x7B, "WRONG_VALUE");
	    _statusCodeStrings.put((byte) 0x7C, "VALERR");
	    _statusCodeStrings.put((byte) 0x7E, "RE_INIT");
	    _statusCodeStrings.put((byte) 0x7F, "NO_INIT");        
	}
	
	/**
	 * Returns the table text or a fallback. Formatting a byte with %02X shows its unsigned value,
	 * e.g. (byte)0x90 prints "undefined status code: 90".
	 */
	public String ErrorStringFromStatusByte(byte statusByte)
	{        
	    if ( (_statusCodeStrings.get(statusByte) != null) )
	    {
	        return _statusCodeStrings.get(statusByte);	        
	    }
	    else
	    {
	    	return String.format("undefined status code: %02X", statusByte );
	    }
	}
	
	/**
	 * Needs at least three bytes: the first is the status code and the last two are SW1 SW2. E.g.
	 * the 5-byte response 00 AA BB 90 00 prints "status code = OK, SW1 SW2: 90 00". Shorter input
	 * is reported and ignored.
	 */
	public void StatusCodeBytesToString( byte[] commandBytes, int byteLen )
	{
	    // first byte is the status code, the last two bytes are SW1 SW2
	    if ( byteLen < 3 )
	    {
	    	System.out.format("%s\n", "not enough data for status code commandBytes.");	        
	    	return;
	    }	        
	    
	    String temp =  String.format("status code = %s, SW1 SW2: %02X %02X", ErrorStringFromStatusByte(commandBytes[0]), commandBytes[byteLen- 2], commandBytes[byteLen-1] );
	    System.out.format("%s\n", temp);
	}

	/**
	 * Sends a 6-byte command whose single data byte is the block number, with P3 = 1 giving that
	 * count. A failed transmit only prints and returns. An empty reply, a reply under three bytes,
	 * or one with no data between status and SW1 SW2 throws.
	 */
	void ReadData(byte keyType,  byte sector, byte block) throws Exception
	{
		System.out.format("\n");
				
		int sCardResult;
		
		byte CLASS = (byte)0xFD;
		byte INS = 0x35;
		byte P1 = keyType;
		byte P2 = sector;
		byte P3 = 1;
		byte Data = block;
		
		byte[] commandBytes = new byte[] {CLASS, INS, P1, P2, P3, Data};
		int commandBytesSize = 6;
		
		System.out.format("ReadData() bytes sent = %s\n", toHex( commandBytes, commandBytesSize) );

		//Response buffer. Modify sizes if needed
		byte[] henryBytesReceived = new byte[10240];
		int[] henryBytesReceivedSize = new int[1]; 
		henryBytesReceivedSize[0] = 10240; 
		//Send the payload byte array and store the response in henryBytesReceived 
		sCardResult = XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, commandBytes, commandBytesSize, henryBytesReceived, henryBytesReceivedSize);
		
		//Debug the SCardTransmit return result
		if ((sCardResult != 0))
		{
			System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult );   
			return;
		}
		else
		{
			if ((sCardResult == 0) && (henryBytesReceivedSize[0] > 0))
			{
				System.out.format(" %d bytes received: %s\n",  henryBytesReceivedSize[0], toHex(henryBytesReceived, henryBytesReceivedSize[0]) );
			}
		}
		
		// Thrown even when the transmit succeeded, so an empty reply aborts personalization.
		if( henryBytesReceivedSize[0] == 0 )
		{
			throw new Exception("ReadData() - no bytes returned" );
		}
		
		if( henryBytesReceivedSize[0] >= 3 )
		{
			// parse status code bytes and display to console
			StatusCodeBytesToString( henryBytesReceived, henryBytesReceivedSize[0] );
		}
		else
		{
			throw new Exception("ReadData() - insufficient status bytes returned" );
		}

		// Exactly three bytes means a status byte and SW1 SW2 with no data, which is treated as an
		// error.
		if( henryBytesReceivedSize[0] > 3 )
		{
		  // data lies between the status code byte and SW1 SW2
		  byte[] returnBytes = Arrays.copyOfRange(henryBytesReceived, 1, henryBytesReceivedSize[0]-2);
		  
		  // Decodes as UTF-8, which matches the ASCII timestamp that WriteData stores.
		  String result = new String(returnBytes, StandardCharsets.UTF_8);		  
		  System.out.format("received: %s from sector = %d, block = %d\n", result, sector, block ); 
		}
		else
		{
			throw new Exception("ReadData() - insufficient data bytes returned" );
		}
	}
	
	/**
	 * Sends the 6-byte header followed by the data bytes. A failed transmit is printed and returns
	 * without throwing, so the read-back still runs.
	 */
	void WriteData(byte keyType, byte sector, byte block, byte[] data )
	{
		System.out.format("\n");

		byte CLASS = (byte)0xFD;
		byte INS = 0x37;
		byte P1 = keyType;
		byte P2 = sector;
		byte P3 = 0x11;
		byte Data = block;
		
		//Command to send data
		byte[] commandPartOne = new byte[] {CLASS, INS, P1, P2, P3, Data};

		// build a single array
		byte[] commandBytes = new byte[commandPartOne.length + data.length];

		System.arraycopy(commandPartOne, 0, commandBytes, 0, commandPartOne.length );
		// The payload goes directly after the header, starting at index 6.
		System.arraycopy(data, 0, commandBytes, commandPartOne.length, data.length);

		System.out.format("WriteData()  %d bytes sent: %s\n", commandBytes.length, toHex(commandBytes, commandBytes.length) );
        
		//Response buffer. Modify sizes if needed
		byte[] henryBytesReceived = new byte[10240];
		int[] henryBytesReceivedSize = new int[1]; 
		henryBytesReceivedSize[0] = 10240; 

		//Send the payload byte array and store the response in henryBytesReceived 
		int sCardResult = XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, commandBytes, commandBytes.length, henryBytesReceived, henryBytesReceivedSize);
		//Debug the SCardTransmit return result
		if ((sCardResult != 0))
		{
			System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult );
			return;
		}
		else
		{
			if ((sCardResult == 0) && (henryBytesReceivedSize[0] > 0))
			{    
				System.out.format(" %d bytes received: %s\n",  henryBytesReceivedSize[0], toHex(henryBytesReceived, henryBytesReceivedSize[0]) );
			}
		}
		// only parse the status code and SW1 SW2 bytes
		StatusCodeBytesToString(henryBytesReceived, henryBytesReceivedSize[0]);
	}

	/**
	 * Sends a fixed two-byte payload and prints the raw reply. Unlike the other commands, it does
	 * not parse a status code, and failures are printed rather than thrown.
	 */
	void SmartCardControl()
	{
		System.out.format("\n");
		
		byte[] payload;

		payload = new byte[] {(byte)0x82,(byte)0x01};

		System.out.format("SmartCardControl() - bytes sent: %s\n", toHex(payload, payload.length));


		// response buffer
		byte[] results = new byte[10240];
		int[] lengthsBack = new int[1];
		lengthsBack[0] = 10240;

		//Send the request to the Printer
		int sCardResult = XpsDriverInteropLib.INSTANCE.SCardTransmit(mPrinterName, payload, payload.length, results, lengthsBack);

		//Check for errors
		if ((sCardResult != 0))
		{
			System.out.format("SCardTransmit failed. sCardResult = %d\n", sCardResult );
			return;
		}
		else
		{
			if ((sCardResult == 0) && (lengthsBack[0] > 0))
			{
				System.out.format(" %d bytes received: %s\n",  lengthsBack[0], toHex(results, lengthsBack[0]) );
			}
		}

	}

}
