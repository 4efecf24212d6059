/*
 * Keeps one server connection's settings in a Properties map, built either from a copy of a
 * caller's map or from a server XML element. It logs in through HttpClientIO on its own reader
 * thread, then asks for a file list every five seconds. Each listed file is downloaded, handed to
 * a new processing thread and deleted from the host. Processing reads a header placed between two
 * characters of code 128 to choose a note, URL, PDF or print action; data without that header is
 * raw printed. Notes, printer, colour and the resolved PrintService share the one properties map,
 * which GetXML writes back in the form the element constructor reads. StartListener and
 * StopListener drive the thread through the stopServer flag, and GetNextHost switches to fallback
 * hosts after the first attempt of each retry loop.
 */
package obrito.main;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.awt.Color;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Properties;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.event.EventListenerList;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

import shared.comms.SocketDataEvent;
import shared.comms.SocketDataEventListener;
import shared.utils.ConvertUtils;

import obrito.comms.HttpClientIO;

/**
 * Registers itself in listenerList as a SocketDataEventListener, so the comms layer reports
 * progress, connects and disconnects back through the callbacks below.
 */
public class Listener implements Runnable,SocketDataEventListener
{
    /**
     * Thread running run(). StartListener replaces it and may wait on it as a monitor, and run
     * notifies it once stopping is done.
     */
    private Thread                              reader                  = null; 
    private HttpClientIO                        comms;
    private volatile boolean                    connected               = false;
    private volatile boolean                    isConnecting            = false;
    /**
     * Collects every UpdateDisplay line, each preceded by a newline; ClearDisplay empties it.
     */
    private StringBuffer                        statusDisplay           = new StringBuffer();
    /**
     * Set while PrintData dispatches a job; PrintData also synchronizes and notifies on it.
     */
    private Boolean                             printActive             = Boolean.FALSE;
    private EventListenerList			        listenerList		    = new EventListenerList();
    private String                              baseHost;
    /**
     * Reset to zero before each retry loop; GetNextHost treats the count 1 as the first attempt,
     * which keeps the current host.
     */
    private int                                 connectAttempts         = 0;
    /**
     * Records whether the last request succeeded, so the display is cleared only on the first
     * success after a failure.
     */
    private boolean                             connectionMade          = false;
    /**
     * Holds the string settings (Name, Port, Host, Login, Password, printer, noteColor) and two
     * non-string values, the "Notes" list and the "PrintService" object.
     */
    private Properties                          properties              = null;
    /**
     * Checked by every loop in run and ParseReturnData. StopListener sets it, and run sets it back
     * to false when it starts.
     */
    public volatile boolean                     stopServer              = false;

    /**
     * Clone is a shallow copy, so later puts such as printer, Notes or PrintService do not change
     * the caller's map.
     */
    public Listener(Properties props) throws Exception
    {
        properties = (Properties)props.clone();
        Initialize();
    }
    
    /**
     * Reads the name and port attributes, host, user and pass from the first login child, optional
     * printer and noteColor text, and note children under a notes element.
     */
    public Listener(Element element) throws Exception
    {
        properties = new Properties();
        properties.put("Name", element.getAttribute("name").trim());
        properties.put("Port", element.getAttribute("port").trim());

        NodeList nodes = element.getElementsByTagName("login");
        Element childElement = (Element)nodes.item(0);

        properties.put("Host", childElement.getAttribute("host").trim());
        properties.put("Login", childElement.getAttribute("user").trim());
        properties.put("Password", childElement.getAttribute("pass").trim());

        // Only these two optional settings are read as child text; GetXML writes the same two
        // back.
        String[] propArray = {"printer","noteColor"};
        
        for(int i = 0; i < propArray.length;i++)
        {            
            nodes = element.getElementsByTagName(propArray[i]);

            // An absent tag leaves the key unset, so Initialize later supplies the default.
            if(nodes.getLength() > 0)
            {            
                childElement = (Element)nodes.item(0);

                properties.put(propArray[i],(((Text)childElement.getFirstChild()).getData()).trim());
            }
        }

        
        // GetNotes creates the list and stores it in properties on first use, so the notes added
        // below land in that stored entry.
        ArrayList<Note> noteList = GetNotes();
        
        nodes = element.getElementsByTagName("notes");
        
        // Notes are read only when there is exactly one notes element.
        if(nodes.getLength() == 1)
        {
            childElement = (Element)nodes.item(0);
            nodes = childElement.getElementsByTagName("note");
            
            for(int i = 0; i < nodes.getLength();i++)
            {
                Element nodeElement = (Element)nodes.item(i);
                
                noteList.add(new Note(nodeElement));
            }
        }
        
        // Runs last so that printer and noteColor values from the element are already present and
        // are not replaced by defaults.
        Initialize();

    }

    /**
     * Adds a note built from the given values without writing the config, unlike AddNote.
     */
    public void AddOldNote(String[] props,String color,String content) throws Exception
    {
        ArrayList<Note> noteList = GetNotes();

        noteList.add(new Note(props,color,content));
    }

    /**
     * A missing printer is looked up as the system default, with errors shown in a dialog. A
     * missing colour becomes light blue (0x99,0xCC,0xFF). The printer name is then resolved to a
     * PrintService, and failure there goes only to the display. Finally the listener registers
     * itself.
     */
    private void Initialize() throws Exception
    {
        if(!properties.containsKey("printer"))
            try{GetDefaultPrinter();}catch(Exception exc){Workspace.ShowErrorDialog(null,exc.getMessage(),exc);}
        
        if(!properties.containsKey("noteColor"))
            SetNoteColor(new Color(0x99,0xCC,0xFF));

        if(properties.containsKey("printer"))
        {
            try
            {
                SetPrintService((String)properties.get("printer"));
            }
            catch(Exception exc)
            {
                UpdateDisplay(exc.getMessage());
            }
        }

        // This list is what getSocketListeners returns to the comms layer.
        listenerList.add(SocketDataEventListener.class, this);
    }

    @Override
    public void receiveDataOccurred(SocketDataEvent e){}

    @Override
    public void sendDataOccurred(SocketDataEvent e){}

    /**
     * Newlines are replaced so each progress update stays on one display line; "Sending\nfile"
     * with 40 becomes "Sending file40%".
     */
    @Override
    public void progressOccurred(String progDesc,int progValue){UpdateDisplay(progDesc.replaceAll("\n"," ") + progValue+"%");}

    @Override
    public void writeOccured(String data){}

    /**
     * Sets the flag and reports to the workspace with false; disconnectOccured does the reverse
     * and passes true.
     */
    @Override
    public void connectOccured(){connected = true;UpdateDisplay("Connection Established, Listening...");ObriTo.space.UpdateConnectionStatus(false,this);}

    @Override
    public void connectingOccured(){}

    @Override
    public void disconnectOccured(){connected = false;UpdateDisplay("Connection Lost.");ObriTo.space.UpdateConnectionStatus(true,this);}

    @Override
    public void disconnectingOccured(){}

    @Override
    public Object[] getSocketListeners(){return listenerList.getListenerList();}

    /**
     * Polls up to 10 times, sleeping one second after each miss, so a machine with no default
     * printer waits about ten seconds. It then stores "Unknown", which SetPrintService treats as
     * nothing to resolve, and throws the message for the caller to show.
     */
    private void GetDefaultPrinter() throws Exception
    {
        PrintService defaultService = null;
        
        int attempts = 0;
        //try up to 10 times to find a default printer
        while(attempts < 10)
        {
            attempts++;

            defaultService = PrintServiceLookup.lookupDefaultPrintService();
            
            if(defaultService != null)
            {
                properties.put("printer",defaultService.getName());
                break;
            }
            //wait 1 second and try again
            Thread.sleep(1000);
        }
        
        if(defaultService == null)
        {
            properties.put("printer","Unknown");
            throw new Exception("There are no default printers set for your computer\nuntil one is set, printing will be disabled.");
        }
    }

    /**
     * Removes any earlier PrintService first, so the containsKey check below reflects only this
     * lookup. A null flavor with an empty attribute set lists every print service, and names must
     * match exactly, case included. When there is no match, the default printer is stored and
     * resolved, and an exception still reports the revert.
     */
    private void SetPrintService(String name) throws Exception
    {
        //attempt to find the printer, if not found, revert to
    	//the default printer and report it

        if(properties.containsKey("PrintService"))
            properties.remove("PrintService");

        // "Unknown" comes from GetDefaultPrinter; returning here leaves no PrintService, so
        // GetPrintService gives null.
        if(name.equals("Unknown"))
            return;
        
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        
        DocFlavor flavor = null;
        
    	PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);

    	for(int i = 0; i < printService.length;i++)
    	{
    		if(printService[i].getName().equals(name))
    		{
    			properties.put("PrintService",printService[i]);
    			break;
    		}
    	}

        if(!properties.containsKey("PrintService"))
        {
            GetDefaultPrinter();
            SetPrintService((String)properties.get("printer"));
            throw new Exception("Could not find Printer "+ name + " Reverting to Default");
        }
    }

    /**
     * Returns null until a printer has been resolved.
     */
    public PrintService GetPrintService(){if(properties.containsKey("PrintService"))return (PrintService)properties.get("PrintService");else return null;}

    public void SetNoteColor(Color color){properties.put("noteColor",ConvertUtils.GetColorAsStr(color));}

    /**
     * An exception means the named printer was not found and the default was put in its place.
     */
    public void SetPrinter(String name) throws Exception {properties.put("printer",name);SetPrintService((String)properties.get("printer"));}

    /**
     * True while the reader thread is still running, including while it is stopping.
     */
    public boolean IsBusy(){return reader != null && reader.isAlive();}

    /**
     * Requires both the callback flag and the comms object's own connected state.
     */
    public boolean IsConnected(){return connected && comms != null && comms.IsConnected();}

    public boolean IsConnecting(){return comms != null && isConnecting;}

    /**
     * Empties the display, then writes a single line with the current connection state.
     */
    public void ClearDisplay()
    {
        statusDisplay.delete(0,statusDisplay.length());
     	
        if(IsConnected())
        {
            UpdateDisplay("Connection Established, Listening...");
     	} 
        else
        {
            UpdateDisplay("Connection Lost.");
     	}
    }

    /**
     * Sends each line to the named log, to the in-memory display and to standard output.
     */
    public void UpdateDisplay(String dispStr)
    {
        LogData(dispStr);
        statusDisplay.append("\n" + dispStr);
        System.out.println(dispStr);
    }

    public String GetDisplay(){return statusDisplay.toString();}

    /**
     * Creates and stores an empty list on first call, so every caller shares and changes the same
     * list.
     */
    public ArrayList<Note> GetNotes()
    {
    	ArrayList<Note> noteList = null;

    	if(!properties.containsKey("Notes"))
    	{
    		noteList = new ArrayList<Note>();
    		properties.put("Notes", noteList);
    	}
    	else
    		noteList = (ArrayList)properties.get("Notes");

    	return noteList;
    }

    /**
     * Acts only on notes already in the list, matched by equals. It deletes the note, removes it
     * and saves the config.
     */
    public void DeleteNote(Note note)
    {
    	ArrayList<Note> noteList = GetNotes();

    	if(noteList.contains(note))
    	{            
            note.Delete();

            noteList.remove(note);
            
            AppConfig.writeConfig();
    	}
    }

    /**
     * Duplicates by equals are ignored; a new note is added and the config is saved.
     */
    public void AddNote(Note note)
    {
    	ArrayList<Note> noteList = GetNotes();

    	if(!noteList.contains(note))
    	{
    		noteList.add(note);

            AppConfig.writeConfig();
    	}
    }

    /**
     * Shows only notes with the given status. A note that fails to show is logged and the loop
     * continues.
     */
    private void ShowNotes(Note.Status status)
    {
        ArrayList<Note> noteList = GetNotes();
        
        for(int i = 0; i < noteList.size();i++)
        {
            Note note = noteList.get(i);
            if(note.GetStatus() == status)
                try{ObriTo.space.ShowNote(this,note);}catch(Exception exc){ObriTo.LogErrData("Unable to show note",exc);} 
        }
    }

    /**
     * Drops any old connection, logs in with retries, checks the monitor path and then polls for
     * files until stopServer is set.
     */
    @Override
    public void run()
    {
        Disconnect("Initial Connection");

        stopServer = false;

        try
        {
            //set host to use in connecting/disconnecting
            comms = new HttpClientIO(GetProperty("Host"));
            
            // Kept as the host from which fallback rotation starts.
            baseHost = comms.getHost();

            connectAttempts = 0;

            // Retries until a login succeeds or a stop is requested; each attempt after the first
            // waits a second inside GetNextHost.
            while(!stopServer)
            {
                comms.setHost(GetNextHost());
                
                try
                {
                    comms.connect(this,(String)properties.get("Login"),(String)properties.get("Password"));

                    // A file-lock error comes back in monitorPath and is treated as a failed
                    // login, so the loop tries again.
                    if(comms.monitorPath != null && comms.monitorPath.startsWith("ERROR - File Lock"))
                        throw new Exception(comms.monitorPath);

                    if(connectionMade == false)
                    {
                        connectionMade = true;

                        ClearDisplay();
                    }
                    
                    break;
                }
                catch(Exception exc)
                {
                    LogData("Unable to Login\r\n" + exc.getMessage());
                    UpdateDisplay("Unable to Login\r\n" + exc.getMessage());
                    
                    connectionMade = false;
                }
            }

            // Also catches a stop requested before any login, since monitorPath may then still be
            // null. An empty path, or one starting with "Invalid" or "ERROR", ends the thread.
            if(comms.monitorPath == null || comms.monitorPath.equals(""))
                throw new Exception("Unable to Get Monitor Path");

            if(comms.monitorPath.startsWith("Invalid"))
                throw new Exception(comms.monitorPath);

            if(comms.monitorPath.startsWith("ERROR"))
                throw new Exception(comms.monitorPath);

            System.out.println(comms.monitorPath);
        }
        catch(Exception exc)
        {
            // Any failure here ends the thread, and StartListener has to be called again to retry.
            connected = false;
            comms.monitorPath = null;
            LogData("Unable to establish connection\r\n" + exc.getMessage());
            UpdateDisplay("Unable to establish connection\r\n" + exc.getMessage());

            return;
        }

        //Update Monitored Directory
        UpdateDisplay("Monitoring Directory " + comms.monitorPath);

        String processString = null;

        // Each pass asks for the file list with retries, processes any reply and then pauses.
        while(!stopServer) //Main Loop to Check for Connection and/or File
        {
            connectAttempts = 0;

            while(!stopServer)
            {
                comms.setHost(GetNextHost());

                try
                {
                    // A reply is taken as success and ends the retry loop; only an exception
                    // causes another attempt.
                    processString = comms.writeString("type=GetFiles&path="+comms.monitorPath,this);

                    if(connectionMade == false)
                    {
                        ClearDisplay();

                        connectionMade = true;
                    }
                    
                    break;
                }
                catch(Exception exc)
                {
                    LogData("Unable to Check for Files\r\n" + exc.getMessage());
                    UpdateDisplay("Unable to Check for Files\r\n" + exc.getMessage());
                    connectionMade = false;
                }
            }
            
            // A null or empty reply means there is nothing to do this pass.
            if(processString != null && !processString.equals(""))
                ParseReturnData(processString);

            //pause between file checks
            Sleep(5000);
        }

        // After a stop, anyone waiting in StartListener is woken, then comms is disconnected again
        // and any error is ignored.
        Disconnect("Stop Server");

        // notifyAll requires holding the reader's monitor.
        synchronized(reader)
        {
            reader.notifyAll();
        }

        //disconnect while not in stopServer loop
        try
        {
            comms.disconnect(this);
        }
        catch(Exception exc){}
    }

    /**
     * Errors, including an interrupt, are swallowed, so an interrupt only cuts the pause short.
     */
    private void Sleep(int milliseconds)
    {
        try
        {
            LogCommsData("sleeping"); 
            Thread.sleep(milliseconds);
        }
        catch(Exception exc){}
    }

    /**
     * Prefixes the listener's Name. Name must be present, since toString on a missing entry throws
     * NullPointerException.
     */
    private void LogData(String logData)
    {
        String name = properties.get("Name").toString();
        ObriTo.LogData(name + " - " + logData);
    }

    private void LogCommsData(String logData)
    {
        String name = properties.get("Name").toString();
        ObriTo.LogCommsData(name + " - " + logData);
    }

    /**
     * Calls comms.disconnect only when comms reports a connection, but always clears the connected
     * flag.
     */
    public void Disconnect(String value)
    {
        LogData("disconnecting - " + value);
        UpdateDisplay("Disconnecting -" + value);
        
        if(comms != null && comms.IsConnected())
        {
            try
            {
                comms.disconnect(this);
            }
            catch(Exception exc)
            {
                UpdateDisplay("Unable to disconnect " + exc.getMessage());
            }
        }
        
        connected = false;
    }

    /**
     * With wait false it returns if a reader is already alive. With wait true it waits up to 10
     * seconds for run to notify, then starts a new thread either way. Unread notes are shown
     * before the thread starts.
     */
    public void StartListener(boolean wait)
    {
        try
        {
            if(wait == false && reader != null && reader.isAlive())
                return;
            
            //try to wait for previous reader thread to die
            if(reader != null && reader.isAlive())
            {
                synchronized(reader)
                {
                    reader.wait(10000);
                }
            }
        }
        catch(Exception exc){}

        ShowNotes(Note.Status.UnRead);

        reader = new Thread(this);
        reader.start();
    }

    /**
     * Only sets the flag. Loops check it between requests and after each sleep, so the thread
     * finishes its current step before it stops.
     */
    public void StopListener()
    {
        if(stopServer == true && reader == null)
            return;
        
        UpdateDisplay("Sending a Stop Request...");

        LogData("Stop Request");
        
        stopServer = true;
    }

    /**
     * Builds the same server element that the element constructor reads. Values are escaped for
     * XML. Missing properties come out as empty strings through GetProperty.
     */
    public String GetXML()
    {        
        String returnString = "\r\n<server name=\""+ConvertUtils.EscapeXML(GetProperty("Name"));
        
        returnString += "\" port=\""+ConvertUtils.EscapeXML(GetProperty("Port"))+"\">";
        returnString += "\r\n<login host=\""+ConvertUtils.EscapeXML(GetProperty("Host"))+"\" user=\""+ConvertUtils.EscapeXML(GetProperty("Login")) +"\" pass=\""+ConvertUtils.EscapeXML(GetProperty("Password"))+"\"/>";

        String[] propArray = {"printer","noteColor"};
        
        // Both settings are always written, as empty elements when unset.
        for(int i = 0; i < propArray.length;i++)
            returnString += "\r\n<"+ propArray[i] + ">"+ConvertUtils.EscapeXML(GetProperty(propArray[i]))+"</"+propArray[i]+">";

        ArrayList<Note> noteList = GetNotes();
        
        // The notes element is written only when at least one note exists.
        if(noteList.size() > 0)
        {
            returnString += "\r\n<notes>";
            
            for(int i = 0; i < noteList.size();i++)
            {
                Note note = noteList.get(i);

                returnString += "\r\n" + note.GetXML();
            }
            
            returnString += "\r\n</notes>";
        }
        
        returnString += "\r\n</server>";
        
        return returnString;
    }

    /**
     * Returns "" for a missing key, and also for the non-string PrintService and Notes values,
     * because getProperty ignores values that are not strings.
     */
    public String GetProperty(String propertyName)
    {
        return properties.getProperty(propertyName,"");
    }

    public void SetProperty(String propertyName,String value)
    {
        properties.put(propertyName,value);
    }
    
    /**
     * Expects an XML reply whose file elements hold file names. For each name, the file is
     * downloaded with retries, read as text, processed on its own thread and then deleted from the
     * host with retries.
     */
    private void ParseReturnData(String data)
    {
        //strip a trailing "û" from the retrieved string
        if(data.endsWith("û"))
            data = data.substring(0,data.length()-1);

        if(data.equals(""))
        {
            LogCommsData("Empty String");
            return;
        }

        // "NoFiles" is the reply when nothing is waiting.
        if(data.equals("NoFiles"))
        {
            LogCommsData("No Files");
            return;
        }
        try
        {
            LogData("Data Received, Processing");
        
            DOMParser    parser        = new DOMParser();

            int          i;
            File f;
            String fileData;
            // Any document that declares a DOCTYPE is rejected, and parse throws.
            parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            parser.parse(new InputSource(new StringReader(data)));

            Document configDoc = parser.getDocument();

            NodeList list = configDoc.getElementsByTagName("file");

            int count = list.getLength();

            // Each file has its own try, so one bad entry is logged and the next is still handled.
            for(i = 0;i < count;i++)
            {
                try
                {
                    Element childElement = (Element)list.item(i);
                    String fileName = ((Text)childElement.getFirstChild()).getData().trim();

                    //Download file from host
                    connectAttempts = 0;
                    // connectAttempts was reset just above so that the first download attempt uses
                    // the current host.
                    f = null;

                    while(!stopServer)
                    {
                        comms.setHost(GetNextHost());

                        try
                        {
                            f = comms.GetFile(this,fileName);
                            break;
                        }
                        catch(Exception exc)
                        {
                            UpdateDisplay("Error Receiving File - " + exc.getMessage());
                        }
                    }

                    //Process File
                    fileData = FileUtils.readFileToString(f,"ISO-8859-1");

                    // Processing runs apart from this loop, so deleting the file and fetching the
                    // next one do not wait for printing.
                    StartProcessThread(fileData);

                    //Delete file from Host
                    while(!stopServer)
                    {
                        comms.setHost(GetNextHost());

                        try
                        {
                            comms.writeString("type=Delete&path="+comms.monitorPath+"&file="+fileName,this);
                            break;
                        }
                        catch(Exception exc)
                        {
                            UpdateDisplay("Error Deleting File - " + exc.getMessage());
                        }
                    }
                }
                catch(Exception exc)
                {
                    ObriTo.LogErrData("Unable to Get Servers",exc);exc.printStackTrace();
                }
            }
        }
        catch(Exception exc)
        {
            ObriTo.LogErrData("Unable to parse XML Document\r\n" + data,exc);
        }
    }

    /**
     * The first call after a reset returns the current host. Later calls sleep one second and ask
     * AppConfig for the next fallback from baseHost and the current host, so attempt 1 reuses the
     * host and attempt 2 switches one second later.
     */
    public String GetNextHost()
    {
        //first attempt uses the current host, later attempts
        //wait a second and move on to the next fallback host
        connectAttempts++;

        if(connectAttempts == 1)
            return comms.getHost();
        else
        {
            try{Thread.sleep(1000);}catch(Exception exc){}

            return AppConfig.GetNextFallback(baseHost,comms.getHost());
        }
    }

    /**
     * Errors from processing reach only the display. Each file gets its own thread, and the
     * synchronized PrintData lets one print run at a time.
     */
    private void StartProcessThread(String data)
    {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ProcessData(data);
                }
                catch(Exception exc)
                {
                    UpdateDisplay("Error Processing - " + exc.getMessage());
                }
            }
        });

        LogData("Starting Thread");

        t.start();
    }

    /**
     * The expected form is code 128, a message name, code 128, then the payload. If the second
     * marker is missing, nothing is done. Empty data makes charAt throw, and the processing thread
     * shows that error.
     */
    private void ProcessData(String data) throws Exception
    {
        if(data.charAt(0) == (char)128)
        {
            int nextpos = data.indexOf(String.valueOf((char)128),1);

            if(nextpos > -1)
            {
                //get the file type
                String messageStr = data.substring(1,nextpos);

                //delete message bytes, and next 128 character from string
                data = data.substring(nextpos + 1);

                if(messageStr.contains("UNZIP"))
                {
                    // Everything up to and including "UNZIP" is dropped and the payload is
                    // unzipped, so "UNZIPPRINTPDF" is handled as "PRINTPDF" with the unzipped
                    // data.
                    messageStr = messageStr.substring(messageStr.indexOf("UNZIP")+5);
                    data = ListenerFunctions.UnzipFile(data,this);
                }
                
                if(messageStr.startsWith("ScreenMessage"))
                {
                    LogData("Screen Message Received");

                    UpdateDisplay("Note Received from Server, Processing...");

                    String color = null;
                    
                    // Longer names carry the colour as their last character;
                    // "ScreenMessageNoCloseX" gives colour "X" and a note without close.
                    if(!messageStr.equals("ScreenMessage") && !messageStr.equals("ScreenMessageNoClose"))
                        color = messageStr.substring(messageStr.length()-1);
                    
                    Note note = new Note(this,data,(messageStr.contains("NoClose")),color);

                    // The workspace is refreshed before the new note is shown.
                    ObriTo.space.PerformServerOperation("NoteRefresh");

                    ObriTo.space.ShowNote(this,note);

                    return;
                }

                // The remaining names are matched without regard to case, and a name that matches
                // none of them is dropped without any action.
                if(messageStr.equalsIgnoreCase("URL"))
                {
                    LogData("URL Receieved");
                    ListenerFunctions.OpenURL(data,this);
                    return;
                }

                if(messageStr.equalsIgnoreCase("PCLPRINT"))
                {
                    LogData("PCL Print Receieved");
                    PrintData(messageStr,data);
                    return;
                }

                if(messageStr.equalsIgnoreCase("PCLPDF"))
                {
                    LogData("PCL2PDF Receieved");
                    PrintData(messageStr,data);
                    return;
                }

                if(messageStr.equalsIgnoreCase("OPENPDF"))
                {
                    LogData("Open PDF Received");
                    ListenerFunctions.OpenPDF(data,this);
                    return;
                }

                if(messageStr.equalsIgnoreCase("PRINTPDF"))
                {
                    LogData("Print PDF Received");
                    PrintData(messageStr,data);
                    return;
                }

                if(messageStr.equalsIgnoreCase("PRINT"))
                {
                    LogData("Print Received");
                    PrintData(messageStr,data);
                    return;
                }
            }
        }
        else
        {
            // Data without the leading marker is sent straight to the printer as raw data.
            LogData("Raw Print Received");
            PrintData("PRINT",data);
        }
    }

    /**
     * Being synchronized, one Listener runs one print job at a time. A message name with no branch
     * does nothing, and in every case the finally block clears the flag and notifies waiters.
     */
    private synchronized void PrintData(String messageStr,String data) throws Exception
    {
        synchronized(printActive)
        {
            try
            {
                printActive = Boolean.TRUE;

                if(messageStr.equalsIgnoreCase("PCLPRINT"))
                {
                    ListenerFunctions.PCLPrint(data,this);
                    return;
                }

                if(messageStr.equalsIgnoreCase("PCLPDF"))
                {
                    ListenerFunctions.PCLPDF(data,this);
                    return;
                }

                if(messageStr.equalsIgnoreCase("PRINTPDF"))
                {
                    ListenerFunctions.PrintPDF(data,this);
                    return;
                }

                if(messageStr.equalsIgnoreCase("PRINT"))
                {
                    ListenerFunctions.RawPrint(data,this);
                    return;
                }
            }
            finally
            {
                //need to notify regardless of thread status
                //stopped or done running
                printActive = Boolean.FALSE;
                printActive.notifyAll();
            }
        }
    }
}
