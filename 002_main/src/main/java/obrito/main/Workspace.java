/*
 * Builds one tab per listener and keeps displays and noteLists in the same order as listeners, so
 * a tab index picks the matching entry in all three lists. A one-second Swing timer copies each
 * listener's display text into its tab. Button clicks reach PerformServerOperation for the
 * selected tab. Note changes are saved through AppConfig.writeConfig and then shown through a
 * NoteRefresh.
 */
package obrito.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import shared.utils.ConvertUtils;

/** The main window: a tab for each listener with its display, its notes and the server operations. */
public class Workspace extends JFrame
{
    private ArrayList<Listener>     listeners;
    private JTabbedPane             tabs        = new JTabbedPane();
    private ArrayList<JTextArea>    displays    = new ArrayList<JTextArea>();
    private ArrayList<JList<Note>>  noteLists   = new ArrayList<JList<Note>>();

    public Workspace(ArrayList<Listener> listeners)
    {
        super("ObriTo");
        this.listeners = listeners;

        for(Listener listener : listeners)
        {
            JTextArea display = new JTextArea(20, 60);
            display.setEditable(false);
            JList<Note> noteList = new JList<Note>();
            JPanel buttons = new JPanel();

            for(String command : new String[]{"Start", "Stop", "Clear", "Printer", "Note Colour", "Delete Note"})
            {
                JButton button = new JButton(command);
                // Every button sends its label as the command, so the switch cases must match
                // these labels exactly.
                button.addActionListener(e -> PerformServerOperation(e.getActionCommand()));
                buttons.add(button);
            }

            JPanel panel = new JPanel(new BorderLayout());
            panel.add(new JScrollPane(display), BorderLayout.CENTER);
            panel.add(new JScrollPane(noteList), BorderLayout.SOUTH);
            panel.add(buttons, BorderLayout.NORTH);

            tabs.addTab(listener.GetProperty("Name"), panel);
            displays.add(display);
            noteLists.add(noteList);
        }

        add(tabs);
        // Fills the notes lists once at start; the work is queued on the event thread.
        PerformServerOperation("NoteRefresh");

        // javax.swing.Timer fires on the event thread. The text is replaced only when it differs,
        // so an unchanged display is not reset every second.
        new Timer(1000, e ->
        {
            for(int i = 0; i < displays.size(); i++)
                if(!displays.get(i).getText().equals(listeners.get(i).GetDisplay()))
                    displays.get(i).setText(listeners.get(i).GetDisplay());
        }).start();

        setDefaultCloseOperation(EXIT_ON_CLOSE);
        pack();
    }

    /** Runs a button's command for the selected listener; "NoteRefresh" reloads every notes list. */
    public void PerformServerOperation(String operation)
    {
        if(operation.equals("NoteRefresh"))
        {
            // The reload is queued on the event thread, so a NoteRefresh may come from any thread.
            // It returns before the tab check, so it works even with no tab selected.
            SwingUtilities.invokeLater(() ->
            {
                for(int i = 0; i < noteLists.size(); i++)
                    noteLists.get(i).setListData(new Vector<Note>(listeners.get(i).GetNotes()));
            });

            return;
        }

        int index = tabs.getSelectedIndex();

        // getSelectedIndex is -1 when there are no tabs, and the command is then ignored.
        if(index < 0)
            return;

        Listener listener = listeners.get(index);

        try
        {
            switch(operation)
            {
                case "Start":
                    // StartListener runs on a new thread, so this handler returns at once.
                    new Thread(() -> listener.StartListener(true)).start();
                    break;
                case "Stop":
                    listener.StopListener();
                    break;
                case "Clear":
                    listener.ClearDisplay();
                    break;
                case "Printer":
                    ArrayList<String> names = new ArrayList<String>();

                    for(PrintService service : PrintServiceLookup.lookupPrintServices(null, null))
                        names.add(service.getName());

                    // The current printer property is the preselected choice. A null result means
                    // the dialog was cancelled, and nothing is saved.
                    Object name = JOptionPane.showInputDialog(this, "Printer", "Printer", JOptionPane.QUESTION_MESSAGE, null, names.toArray(), listener.GetProperty("printer"));

                    if(name != null)
                    {
                        listener.SetPrinter((String)name);
                        AppConfig.writeConfig();
                    }
                    break;
                case "Note Colour":
                    // The saved colour string is converted to a Color for the chooser's start
                    // value; a null result means cancel.
                    Color color = JColorChooser.showDialog(this, "Note Colour", ConvertUtils.GetStrAsColor(listener.GetProperty("noteColor")));

                    if(color != null)
                    {
                        listener.SetNoteColor(color);
                        AppConfig.writeConfig();
                    }
                    break;
                case "Delete Note":
                    Note note = noteLists.get(index).getSelectedValue();

                    if(note != null)
                        listener.DeleteNote(note);

                    // The list is refreshed even when no note was selected.
                    PerformServerOperation("NoteRefresh");
                    break;
            }
        }
        catch(Exception exc)
        {
            // Any exception from a command is logged and shown in a dialog instead of propagating
            // out of the handler.
            ShowErrorDialog(this, exc.getMessage(), exc);
        }
    }

    public void UpdateConnectionStatus(boolean disconnected, Listener listener)
    {
        int index = listeners.indexOf(listener);

        // indexOf finds the tab for this listener, and the title change is queued on the event
        // thread.
        SwingUtilities.invokeLater(() -> tabs.setTitleAt(index, listener.GetProperty("Name") + (disconnected ? " - Disconnected" : " - Connected")));
    }

    /** Closing the window marks the note Read and saves the config; a NoClose note stays until it is deleted. */
    public void ShowNote(Listener listener, Note note)
    {
        SwingUtilities.invokeLater(() ->
        {
            JFrame window = new JFrame(listener.GetProperty("Name") + " - " + note.date);
            JTextArea text = new JTextArea(note.content, 10, 40);
            text.setEditable(false);
            text.setLineWrap(true);
            text.setBackground(ConvertUtils.GetStrAsColor(note.color));

            JButton delete = new JButton("Delete");
            delete.addActionListener(e ->
            {
                listener.DeleteNote(note);
                PerformServerOperation("NoteRefresh");
            });

            window.add(new JScrollPane(text), BorderLayout.CENTER);
            window.add(delete, BorderLayout.SOUTH);
            // For a noClose note the close button does nothing, and windowClosing below returns
            // early, leaving the note unread.
            window.setDefaultCloseOperation(note.noClose ? DO_NOTHING_ON_CLOSE : DISPOSE_ON_CLOSE);
            window.addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosing(WindowEvent e)
                {
                    if(note.noClose)
                        return;

                    // Closing counts as reading: the status becomes Read and the config is
                    // rewritten to hold that.
                    note.status = Note.Status.Read;
                    AppConfig.writeConfig();
                    PerformServerOperation("NoteRefresh");
                }
            });

            // The window is stored on the note so that Note.Delete can dispose it.
            note.window = window;
            window.pack();
            window.setLocationRelativeTo(this);
            window.setVisible(true);
        });
    }

    public static void ShowErrorDialog(Component parent, String message, Exception exc)
    {
        // The message and stack trace go to the log before the modal dialog blocks.
        ObriTo.LogErrData(message, exc);
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
