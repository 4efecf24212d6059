/*
 * Each public method takes the data of one received file as a string and acts on it. It may unzip
 * it, open it in a browser or viewer, send it to the listener's printer in one of several formats,
 * or convert PCL to PDF before printing. The text is turned back into bytes with ISO-8859-1, which
 * maps each char below 256 to one byte, so the original bytes survive the round trip.
 */
package obrito.main;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;

import org.apache.commons.io.FileUtils;

/** What a listener does with each kind of file; the data is text read as ISO-8859-1. */
public class ListenerFunctions
{
    /** Returns the first entry of the zip that data holds. */
    public static String UnzipFile(String data, Listener listener) throws Exception
    {
        try(ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data.getBytes("ISO-8859-1"))))
        {
            // Only the first entry is read; an empty archive throws instead of returning an empty
            // string.
            if(zip.getNextEntry() == null)
                throw new Exception("The zip holds no file");

            // readAllBytes here stops at the end of the current entry, not at the end of the whole
            // zip.
            return new String(zip.readAllBytes(), "ISO-8859-1");
        }
    }

    public static void OpenURL(String data, Listener listener) throws Exception
    {
        Desktop.getDesktop().browse(new URI(data.trim()));
    }

    public static void OpenPDF(String data, Listener listener) throws Exception
    {
        Desktop.getDesktop().open(TempFile(data, ".pdf"));
    }

    public static void RawPrint(String data, Listener listener) throws Exception
    {
        Print(data.getBytes("ISO-8859-1"), DocFlavor.BYTE_ARRAY.AUTOSENSE, listener);
    }

    public static void PCLPrint(String data, Listener listener) throws Exception
    {
        Print(data.getBytes("ISO-8859-1"), DocFlavor.BYTE_ARRAY.PCL, listener);
    }

    public static void PrintPDF(String data, Listener listener) throws Exception
    {
        Print(data.getBytes("ISO-8859-1"), DocFlavor.BYTE_ARRAY.PDF, listener);
    }

    /** Converts the PCL to PDF with GhostPCL's gpcl6 (found on PATH) and prints the PDF. */
    public static void PCLPDF(String data, Listener listener) throws Exception
    {
        File pcl = TempFile(data, ".pcl");
        File pdf = File.createTempFile("obrito", ".pdf");

        try
        {
            Process process = new ProcessBuilder("gpcl6", "-sDEVICE=pdfwrite", "-o", pdf.getPath(), pcl.getPath()).redirectErrorStream(true).start();
            // The output is read to its end before waitFor, so the converter cannot block on a
            // full pipe while this code waits for it to exit.
            String output = new String(process.getInputStream().readAllBytes());

            if(process.waitFor() != 0)
                throw new Exception("gpcl6 could not convert the PCL: " + output);

            Print(Files.readAllBytes(pdf.toPath()), DocFlavor.BYTE_ARRAY.PDF, listener);
        }
        finally
        {
            // Both temp files are deleted whether the conversion and printing succeeded or threw.
            pcl.delete();
            pdf.delete();
        }
    }

    private static File TempFile(String data, String suffix) throws Exception
    {
        File file = File.createTempFile("obrito", suffix);
        FileUtils.writeStringToFile(file, data, "ISO-8859-1");
        return file;
    }

    private static void Print(byte[] bytes, DocFlavor flavor, Listener listener) throws Exception
    {
        PrintService service = listener.GetPrintService();

        // A listener with no printer set gets an exception naming it instead of a print job.
        if(service == null)
            throw new Exception("No printer is set for " + listener.GetProperty("Name") + ", printing is disabled.");

        service.createPrintJob().print(new SimpleDoc(bytes, flavor, null), new HashPrintRequestAttributeSet());
    }
}
