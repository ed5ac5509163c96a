/*
 * Command-line kiosk demo that prints one job on a named card printer. It parses the options,
 * reads the printer's options through the native driver library, and exits unless the needed
 * modules are reported installed. StartJob2 opens the job with the chosen hopper, eject side and
 * output tray, and its status reply is parsed for the job ID. JavaPrint then prints, and EndJob
 * closes the job once spooling finishes. With -c, the job ID from StartJob2 is polled until
 * completion.
 */
package com.normevel.xpsprinter.sdk.examples;

import common_java.JavaPrint;
import common_java.PrinterOptions;
import common_java.PrinterStatusXML;
import common_java.Util;
import common_java.XPS_Java_SDK;

public class Kiosk_Main {

	/*
	 * 
	 * kiosk.jar -n <printername> [-i <input hopper>] [-c] [-e] [-f <side>] [-k]
	 */
	
	public static void main(String[] args) {


		int				argindex = 0;
		String			printerName = "";
		int				printerNameExists = 0;
		boolean			doColor = false;
		boolean			do2Sided = false;
		boolean			do2SidedColor = false;
		
		String			twoSidedBackPrintImage = null;
		String			twoSidedColorImage = null;
	
		boolean			fuser = false;
		boolean			fpauseOnError = false;
		int				njobs = 2;
		
		String			hopperID = "1";
		int				pollForCompletion = 0;
		String			cardEjectSide = "Default";
		boolean			doEmboss = false;
		
		String			outputTray = "";
		boolean			kiosk = true;


		new XPS_Java_SDK();


		// Only -n matches case-insensitively. Every other option is accepted only after -n has set
		// printerNameExists, so "-c -n P" shows usage and exits with status 0.
		while (argindex < args.length) {
			String arg = args[argindex++];
			if (arg.equalsIgnoreCase("-n")) {
				if (argindex < args.length) {
					// A trailing "-n" with no name only prints an error. The argindex check below
					// then catches it, because argindex is 1.
					printerName = args[argindex++];
					printerNameExists = 1;
				}
				else System.err.println("-n requires a printername");
			}
			else if (arg.equals("-i") && printerNameExists != 0) {
				if (argindex < args.length) {
					hopperID = args[argindex++];
					// An invalid hopper exits at once with status -1, before any printer call is
					// made.
					ValidateHopperID(hopperID);
				}
				else {
					System.err.println("-i requires a 'hopper'.");
					System.exit(-1);
				}
			}
			else if (arg.equals("-c") && printerNameExists != 0) {
				pollForCompletion = 1;
			}
			else if (arg.equals("-e") && printerNameExists != 0) {
				doEmboss = true;
			}
			else if (arg.equals("-f") && printerNameExists != 0) {
				if (argindex < args.length) {
					// The side is lowercased before validation, so "Front" is accepted. The
					// default "Default" is never validated and goes to StartJob2 unchanged.
					cardEjectSide = args[argindex++].toLowerCase();
					ValidateCardEjectSide(cardEjectSide);
				}
				else {
					System.err.println("-f requires a 'side'.");
					System.exit(-1);
				}
			}
			else if (arg.equals("-k") && printerNameExists != 0) {
				// -k takes no value. Without it, outputTray stays empty when passed to StartJob2.
				outputTray = "FrontOutputTray";
			}

			else { usage(); System.exit(0); }
		}

		// This counts consumed arguments. An empty argument list or a lone "-n" gives 0 or 1, so
		// usage is printed and the program exits with status 0.
		if (argindex < 2) {
			usage();
			System.exit(0);
		}


		byte[]		rbuf = new byte[10240];
		// The size is wrapped in a one-element array so the callee can write a value back. Both
		// the buffer and the size go to ParsePrinterOptions.
		int			rbufsize[] = new int[1];
		rbufsize[0] = 10240;

		
		PrinterOptions	printerOpts = new PrinterOptions(printerName);
		int	            retVal = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.GetPrinterOptions2(printerName, rbuf, rbufsize);
		if (retVal == 0)
			printerOpts.ParsePrinterOptions(rbuf, rbufsize);
	    else {
			System.out.println("GetPrinterOptions2() call failed.");
			System.exit(0);
	    }
		
	    // The program exits only when the print head is not "Installed" and the protocol is not
	    // "Version1". A Version1 printer passes this check whatever the head reports.
	    if (!printerOpts._printHead.equalsIgnoreCase("Installed") && !printerOpts._connectionProtocol.equalsIgnoreCase("Version1")) {
	    	System.out.println("print head not installed");
	    	System.exit(0);
	    }	    	
	    if (doEmboss) {
	    	if (!printerOpts._moduleEmbosser.equalsIgnoreCase("Installed")) {
				System.out.println("Emboss module not installed");
				System.exit(0);
			}
		}
	    // The kiosk option is required whatever the flags, since the job is always printed in
	    // kiosk mode.
	    if (!printerOpts._kioskOption.equalsIgnoreCase("Installed")) {
	    	System.out.println("kiosk option not installed");
	    	System.exit(0);
	    }
		
		
		byte[]		rbufSJ = new byte[10240];
		int			rbufsizeSJ[] = new int[1];
		rbufsizeSJ[0] = 10240;

		PrinterStatusXML            ps = new PrinterStatusXML();	// job status	

		boolean				printJobStarted = false;


		// A nonzero return does not stop the program. Printing and EndJob still run, but ps stays
		// unparsed and polling is skipped.
		retVal = XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.StartJob2(printerName, hopperID, cardEjectSide, outputTray, rbufSJ, rbufsizeSJ);
		if (retVal == 0) {
			printJobStarted = true;
			ps.Parse(rbufSJ, rbufsizeSJ, false);
		}
		

		// Color, fuser, pause-on-error and two-sided printing are all off, the image paths are
		// null, njobs is 2 and kiosk is true. Only printerName and doEmboss come from the command
		// line.
		JavaPrint jp = new JavaPrint(printerName, doColor, fuser, fpauseOnError, twoSidedBackPrintImage, twoSidedColorImage, kiosk, do2Sided, do2SidedColor, njobs, doEmboss);
		jp.PrintDemo();
				

		Util.WaitUntilJobSpooled(printerName);	//dont call EndJob() before spooling job.

		
		XPS_Java_SDK.XpsDriverInteropLib.INSTANCE.EndJob(printerName);
		
		
		// Both conditions matter. GetPrintJobID reads the status parsed from the StartJob2 reply,
		// which exists only when that call returned 0.
		if (pollForCompletion != 0 && printJobStarted) {
			Util.PollForJobCompletion(printerName, ps.GetPrintJobID());
		}
	}


	private static void ValidateHopperID(String hopperID) {
		// The accepted hoppers are an empty string, "1" to "6", "r1" and "exception". The check is
		// case-sensitive, so "R1" is rejected.
		if (hopperID.equals("") || hopperID.equals("1") || hopperID.equals("2")
				|| hopperID.equals("3") || hopperID.equals("4") || hopperID.equals("5")
				|| hopperID.equals("6") || hopperID.equals("r1") || hopperID.equals("exception"))
			;
		else {
			System.out.println("invalid hopperID=" + hopperID + ".");
			System.exit(-1);
		}
	}


	private static void ValidateCardEjectSide(String cardEjectSide) {
		// The value arrives lowercased, so only "front", "back" or an empty string pass. Anything
		// else exits with status -1.
		if (cardEjectSide.equals("") || cardEjectSide.equals("front") || cardEjectSide.equals("back")) ;
		else {
			System.out.println("invalid cardEjectSide=" + cardEjectSide);
			System.exit(-1);
		}
	}


	public static void usage() 
	{
		System.out.println();
		System.out.println("kiosk.jar demonstrates print functionality of the printer and driver.");
		System.out.println();
		System.out.println("Uses hardcoded data for printing");
		System.out.println();
		System.out.println("Overrides the driver printing preference settings.");
		System.out.println();
		System.out.println("java -jar kiosk.jar -n <printername> [-i <input hopper>] [-c] [-e] [-f <Front | Back>] [-k <FrontOutputTray>]");
		System.out.println();
		System.out.println("options: ");
		System.out.println("  -n <printername>. Required. Try -n \"XPS Card Printer\".");
		System.out.println("  -i <input hopper>. Defaults to input hopper #1");
		System.out.println("  -c Poll for job completion.");
		System.out.println("  -e Emboss and Indent.");
		System.out.println("  -f <Front | Back>. Specify the front or back side the card will eject from.");
		System.out.println("  -k Card will be ejected to the front output tray. ");
		System.out.println("      If -k is not specified, the card will be dispensed to the rear of the printer");
		System.out.println();
		System.out.println("  java -jar kiosk.jar -n \"XPS Card Printer\"");
		System.out.println("  Pick card from input hopper 1, print a one-sided landscape card and eject card to rear of the printer");
		System.out.println();
		System.out.println("  java -jar kiosk.jar -n \"XPS Card Printer\" -i r1 -c");
		System.out.println("  Pick card from rear input, print a one-sided landscape card, eject card to rear of the printer and poll for job status.");
		System.out.println();
		System.out.println("  java -jar kiosk.jar -n \"XPS Card Printer\" -i 2 -k -e");
		System.out.println("  Pick card from from input hopper 2, print and emboss a one-sided landscape card , eject to the front output tray.");
		System.out.println();
	}

}
