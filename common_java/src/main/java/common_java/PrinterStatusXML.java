/*
 * Turns the status XML in a driver buffer into a job ID, error code, error message and job state,
 * each with a getter. ParseXml, which PrinterOptions also uses, cuts the buffer at its first NUL
 * byte, parses what is left as XML and maps each direct child of the root to its text.
 */
package common_java;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The status XML that the driver hands back for a job: its print job ID, error code, error
 * message and state.
 */
public class PrinterStatusXML
{
    private int _printJobID = 0;
    private int _errorCode = 0;
    private String _errorMessage = "";
    private String _jobState = "";

    public void Parse(byte[] statusXml, int[] size)
    {
        // This form prints the parsed values; Util.PollForJobCompletion passes false to keep its
        // loop quiet.
        Parse(statusXml, size, true);
    }

    public void Parse(byte[] statusXml, int[] size, boolean verbose)
    {
        try {
            Map<String, String> status = ParseXml(statusXml, size[0]);
            // Absent elements give 0 or "". A non-numeric ID or code throws and is caught below;
            // fields assigned before the failing one keep their new values, and the rest keep
            // their old ones.
            _printJobID = Integer.parseInt(status.getOrDefault("PrintJobID", "0"));
            _errorCode = Integer.parseInt(status.getOrDefault("ErrorCode", "0"));
            _errorMessage = status.getOrDefault("ErrorMessage", "");
            _jobState = status.getOrDefault("JobState", "");
        } catch (Exception e) {
            System.out.format("PrinterStatusXML.Parse() failed: %s\n", e.getMessage());
            // On failure only the error is printed, even when verbose is set.
            return;
        }
        if (verbose) {
            System.out.format("PrintJobID: %d, ErrorCode: %d, ErrorMessage: %s, JobState: %s\n", _printJobID, _errorCode, _errorMessage, _jobState);
        }
    }

    public int GetPrintJobID()
    {
        return _printJobID;
    }

    public int GetErrorCode()
    {
        return _errorCode;
    }

    public String GetErrorMessage()
    {
        return _errorMessage;
    }

    public String GetJobState()
    {
        return _jobState;
    }

    // the text up to the first NUL byte, or all size bytes if there is none
    public static String cStringToJavaString(byte[] bytes, int size)
    {
        int length = 0;
        // With size 10 and a NUL at index 6, the first 6 bytes are decoded; bytes from size on are
        // never read.
        while (length < size && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }

    // the text of each element under the root, by its tag
    static Map<String, String> ParseXml(byte[] xml, int size) throws Exception
    {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(cStringToJavaString(xml, size))))
                .getDocumentElement().getChildNodes();
        Map<String, String> values = new HashMap<String, String>();
        // Only direct children are mapped: text between elements is stored under the key "#text",
        // a repeated tag keeps its last text, and a nested element's value is all of its
        // descendants' text joined.
        for (int i = 0; i < nodes.getLength(); i++) {
            values.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
        }
        return values;
    }
}
