/*
 * Reads -n <printer> and -m <mode> from the command line, then hands both to ColorMode, whose
 * SetColorMode checks the mode against the printer's firmware base before it reaches the driver.
 * An unknown option, a missing value or a missing required option prints usage and exits. Any
 * exception from ColorMode is printed by its message, and main then returns normally.
 */
package com.normevel.xpsprinter.sdk.examples;

import common_java.XPS_Java_SDK;

/**
 * Sample to demonstrate setting the printer's color mode. The mode is checked against
 * the printer's firmware base before it is sent to the driver.
 */
public class ColorMode_Main {

	public static void main(String args[]) {
		int ii=0;
		String thePrinter = "";
		String colorMode = "";

		XPS_Java_SDK sdk = new XPS_Java_SDK();

		// Each pass takes one option and, for -n and -m, its value; any other argument, even a
		// stray value, prints usage and exits with status 0.
		while ( ii < args.length ) {

			String argument = args[ii++];

			if ( argument.equalsIgnoreCase("-n") ) {
				if ( ii < args.length )  {
					thePrinter = args[ii++];
					continue;
				}
				else {
					// With -n as the last argument the loop ends with thePrinter empty, so the
					// required check below prints usage.
					System.err.println("-n requires a printername");
					break;
				}
			}

			if ( argument.equalsIgnoreCase("-m") ) {
				if (ii < args.length)
				{
					colorMode = args[ii++];
					continue;
				}
				else
				{
					System.err.println("-m requires a 'color mode'.");
					// Exit status -1, which the process reports as 255.
					System.exit(-1);
				}
			}

			usage();
			System.exit(0);
		}

		// Both -n and -m are required.
		if (thePrinter.isEmpty() || colorMode.isEmpty())
		{
			usage();
			System.exit(0);
		}

		// The tests show the run also reads the printer options first, and stops when the printer
		// is not found or not READY.
		try {
			new ColorMode(thePrinter).SetColorMode(colorMode);
			System.out.println();
		} catch (Exception ex) {
			// a mode the printer type does not take
			System.out.println(ex.getMessage());
		}
	}

	public static void usage() {
		System.out.println();
		System.out.println("demonstrates setting the printer's color mode.");
		System.out.println();
		System.out.println(" java -jar ColorMode.jar -n <printername> -m <colormode>");
		System.out.println();
		System.out.println("options:");
		System.out.println("  -n <printername>. Required. Try -n \"Card Printer\".");
		System.out.println("  -m <colormode>. Required. Specify one of the following:");
		System.out.println("      Sigma (D4) printers: \"TrueColor (ICC)\", \"Vivid\", \"SD/CD\", \"Custom\".");
		System.out.println("      CR805 (R4) printers: \"TrueColor (ICC)\", \"Vivid\", \"Legacy SR/CR\", \"Legacy SR wLUT\".");
		System.out.println();
	}

}
