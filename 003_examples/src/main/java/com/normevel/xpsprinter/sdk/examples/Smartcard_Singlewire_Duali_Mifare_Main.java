/*
 * Reads -n and the optional -p and -c flags, then builds Smartcard_Singlewire_Duali_Mifare for the
 * printer and runs its DemoSmartCard with the print and poll choices. An unknown argument, or -p
 * or -c given before -n, prints usage and exits with status 0. No smart card or driver work starts
 * until parsing has succeeded.
 */
package com.normevel.xpsprinter.sdk.examples;

import common_java.XPS_Java_SDK;

/**
 * Sample to demonstrate interactive mode parking in the
 * smart card reader, performing the Duali reader's single-wire Mifare functions, and moving the
 * card from the reader. It has options to print and poll for job completion.
 * The functions are described in the Smartcard_Singlewire_Duali_Mifare.java file.
 */
public class Smartcard_Singlewire_Duali_Mifare_Main {

	public static void main(String args[]) {
		int ii=0;
		String thePrinter = "";
		// printer becomes 1 once -n has taken a name; the -p and -c checks read it.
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
					// With -n as the last argument the loop ends with thePrinter empty, and the
					// check after it prints usage.
					System.err.println("-n requires a printername");
					break;
				}
			}

			// -p and -c count only after -n has been seen.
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

			usage();
			System.exit(0);
		}

		// No arguments leave ii at 0, and a lone -n leaves ii at 1 with no name; both cases print
		// usage.
		if ( ii < 2 || thePrinter.isEmpty() ) {
			usage();
			System.exit(0);
		}

		// The single-wire set-up uses the contact interface, as in the Omnikey example.
		Smartcard_Singlewire_Duali_Mifare myApp  = new Smartcard_Singlewire_Duali_Mifare(thePrinter);
		// The middle argument is the literal false; doPrinting and pollCompletion pass through as
		// parsed.
		myApp.DemoSmartCard(doPrinting, false, pollCompletion);
	}

	public static void usage() {
		System.out.println();
		System.out.println("demonstrates interactive mode parking in the ");
		System.out.println("smart card reader, performing the Duali reader's single-wire Mifare functions, ");
		System.out.println("and moving the card from the reader. It has options to print and poll for ");
		System.out.println("job completion. ");
		System.out.println();
		System.out.println(" java -jar Smartcard_Singlewire_Duali_Mifare.jar -n <printername> [-p] [-c]");
		System.out.println();
		System.out.println("options:");
		System.out.println("  -n <printername>. Required. Try -n \"Card Printer\".");
		System.out.println("  -p Print sample text on the card.");
		System.out.println("  -c Poll for job completion.");
		System.out.println();
	}

}
