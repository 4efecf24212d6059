package obrito.main;

import java.util.Date;

import javax.swing.JFrame;

import org.w3c.dom.Element;

/** A note on the screen, kept in the config as <note date=".." status=".." noClose=".." color="..">TEXT</note>. */
public class Note
{
    /**
     * The enum names are written to the config; the constructor's valueOf throws on any other
     * text.
     */
    public enum Status { UnRead, Read }

    String              date;
    String              color;
    String              content;
    boolean             noClose;
    /**
     * volatile: the note window's close handler sets it on the event thread while other threads
     * read it.
     */
    volatile Status     status;
    JFrame              window;

    public Note(Element element)
    {
        this(new String[]{element.getAttribute("date"), element.getAttribute("status"), element.getAttribute("noClose")}, element.getAttribute("color"), element.getTextContent());
    }

    /** props: date, status, noClose. */
    public Note(String[] props, String color, String content)
    {
        date = props[0];
        // The status must be exactly "UnRead" or "Read"; anything else throws
        // IllegalArgumentException.
        status = Status.valueOf(props[1]);
        noClose = Boolean.parseBoolean(props[2]);
        this.color = color;
        this.content = content;
    }

    /** A note from a ScreenMessage. R, G, B and Y name colours; anything else takes the listener's noteColor. */
    public Note(Listener listener, String data, boolean noClose, String color)
    {
        // A colour letter indexes the palette: "B" is index 2, which gives "99CCFF".
        this(new String[]{new Date().toString(), Status.UnRead.name(), String.valueOf(noClose)},
             color == null || "RGBY".indexOf(color) < 0 ? listener.GetProperty("noteColor") : new String[]{"FF9999", "99FF99", "99CCFF", "FFFF99"}["RGBY".indexOf(color)],
             data);

        // The note registers itself with the listener as its last step.
        listener.AddNote(this);
    }

    public Status GetStatus(){return status;}

    public String GetXML()
    {
        return "<note date=\"" + date + "\" status=\"" + status + "\" noClose=\"" + noClose + "\" color=\"" + color + "\"><![CDATA[" + content + "]]></note>";
    }

    public void Delete()
    {
        if(window != null)
            window.dispose();
    }

    @Override
    public String toString(){return date + " - " + status + " - " + content;}
}
