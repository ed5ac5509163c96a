/*
 * Splits a firmware revision at its dots and keeps the first part: "R4.1.0" gives "R4", and text
 * with no dot is kept whole.
 */
package common_java;

/**
 * The printer's firmware revision, as the driver reports it: "<base>.<major>.<minor>", for
 * example "D4.2.5".
 */
public class FirmwareVersion
{
    public String _printerBase = "";

    public void ParseFirmwareRev(String firmwareRev)
    {
        // the base names the printer family: "R4" or "D4"
        _printerBase = firmwareRev.split("\\.")[0];
    }
}
