package com.normevel.xpsprinter.sdk.examples;

import common_java.XPS_Java_SDK;

/**
 * Sample to demonstrate interactive mode parking in the  
 * smart card reader, performing single-wire smart card functions, and moving the  
 * card from the reader. It has options to print and poll for job completion.  
 * The omnikey reader supports multiple cards types, allowing you to select   
 * the type of card used. For each card type, the omnikey reader performs a   
 * series of functions, described in the Smartcard_Singlewire_Omnikey.java file
 */
public class Smartcard_Singlewire_Omnikey_Main {

	public static void main(String args[]) {
		int ii=0;
		String thePrinter = "";
		String cardType = "";
		int printer = 0;
		boolean doPrinting = false;
		boolean pollCompletion = false;
		
		XPS_Java_SDK sdk = new XPS_Java_SDK();

		while ( ii < args.length ) {

			String argument = args[ii++];

			if ( argument.equalsIgnoreCase("-n") ) {
				if ( ii < args.length )  {	
					thePrinter = args[ii++];
					printer = 1;		
					continue;
				}
				else {
					System.err.println("-n requires a printername");
					// A trailing -n stops parsing. The empty printer name then fails the check
					// below and shows usage.
					break;
				}
			}

			// -p and -c count only after -n has been seen. Given earlier, or as -P or -C (these
			// two match case-sensitively), they fall through to usage and exit.
			if ( argument.equals("-p") ) {
				if (printer !=0)
				{
					doPrinting = true;
					continue;
				}
			}

			if ( argument.equals("-c") ) {
				if (printer !=0)
				{
					pollCompletion = true;
					continue;
				}
			}

			if ( argument.equalsIgnoreCase("-t") ) {
				if (ii < args.length) 
				{
					cardType = args[ii++];
					continue;
				}
				else
				{
					System.err.println("-t requires a 'card type'.");
					// This is the only exit with a nonzero status; usage exits always return 0.
					System.exit(-1);
				}
			}

			// Any argument not handled above ends the program here with status 0, even when the
			// rest of the line is valid.
			usage();
			System.exit(0);
		}

		// No arguments leaves ii at 0. A lone "-n" consumes only one argument.
		if ( ii < 2 ) {
			usage();
			System.exit(0);
		}

		// Both -n and -t are required; the card type goes to DemoSmartCard unchecked.
		if (thePrinter.isEmpty() || cardType.isEmpty())
		{
			usage();
			System.exit(0);
		}

		Smartcard_Singlewire_Omnikey myApp  = new Smartcard_Singlewire_Omnikey(thePrinter);
		myApp.DemoSmartCard(cardType, doPrinting, pollCompletion);

		
	}

	public static void usage() {
		System.out.println();
		System.out.println("demonstrates interactive mode parking in the ");
		System.out.println("smart card reader, performing single-wire smart card functions, and moving the ");
		System.out.println("card from the reader. It has options to print and poll for job completion. ");
		System.out.println("The omnikey reader supports multiple cards types, allowing you to select  ");
		System.out.println("the type of card used. For each card type, the omnikey reader performs a  ");
		System.out.println("series of functions, described below.        ");

		System.out.println();
		System.out.println(" java -jar Smartcard_Singlewire_Omnikey.jar -n <printername> -t <cardType> [-p] [-c]");
		System.out.println();
		System.out.println("options:");
		System.out.println("  -n <printername>. Required. Try -n \"XPS Card Printer\".");
		System.out.println("  -t <cardtype>. Required. Specify one of the following:");
		System.out.println("      -t Mifare. Reads the card ID and status, and reads and writes data to");
		System.out.println("         block 2.");
		System.out.println("      -t iClass. Reads the card ID and status, and reads and writes data to");
		System.out.println("         block 18.");
		System.out.println("      -t HIDProx. Reads the card ID (UID) and facility code (FAC).");
		System.out.println("  -p Print sample text on the card.");
		System.out.println("  -c Poll for job completion.");
		System.out.println();
	}

}
