// Stand-in for a printer (a device): a print service lookup, registered in META-INF/services, whose
// one print service (also the default) takes every flavour and writes each job's bytes to a new
// file in the folder that the system property stub.printer.dir names (default "printed").
import java.io.File;
import java.nio.file.Files;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public class StubPrinter extends PrintServiceLookup implements PrintService
{
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes){return new PrintService[]{this};}

    public PrintService[] getPrintServices(){return new PrintService[]{this};}

    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes){return new MultiDocPrintService[0];}

    public PrintService getDefaultPrintService(){return this;}

    public String getName(){return "Stub Printer";}

    public DocPrintJob createPrintJob()
    {
        return new DocPrintJob()
        {
            public PrintService getPrintService(){return StubPrinter.this;}

            public PrintJobAttributeSet getAttributes(){return new HashPrintJobAttributeSet();}

            // This stub drops listeners, so no PrintJobEvent ever arrives, unlike a real job,
            // which reports its progress to them.
            public void addPrintJobListener(PrintJobListener listener){}

            public void removePrintJobListener(PrintJobListener listener){}

            public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes){}

            public void removePrintJobAttributeListener(PrintJobAttributeListener listener){}

            // The stub writes the bytes whatever the doc's flavour and ignores the request
            // attributes; a real job rejects an unsupported flavour with a PrintException.
            public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException
            {
                try
                {
                    File folder = new File(System.getProperty("stub.printer.dir", "printed"));
                    folder.mkdirs();
                    Files.write(File.createTempFile("job", ".prn", folder).toPath(), doc.getStreamForBytes().readAllBytes());
                }
                catch(Exception exc)
                {
                    throw new PrintException(exc);
                }
            }
        };
    }

    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener){}

    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener){}

    public PrintServiceAttributeSet getAttributes(){return new HashPrintServiceAttributeSet();}

    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category){return null;}

    public DocFlavor[] getSupportedDocFlavors(){return new DocFlavor[]{DocFlavor.BYTE_ARRAY.AUTOSENSE, DocFlavor.BYTE_ARRAY.PCL, DocFlavor.BYTE_ARRAY.PDF};}

    /**
     * Every flavour is accepted here, even ones missing from getSupportedDocFlavors, whereas a
     * real service answers true only for flavours it supports.
     */
    public boolean isDocFlavorSupported(DocFlavor flavor){return true;}

    public Class<?>[] getSupportedAttributeCategories(){return new Class<?>[0];}

    public boolean isAttributeCategorySupported(Class<? extends Attribute> category){return false;}

    public Object getDefaultAttributeValue(Class<? extends Attribute> category){return null;}

    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes){return null;}

    public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes){return false;}

    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes){return null;}

    public ServiceUIFactory getServiceUIFactory(){return null;}
}
