/*
 * Shows an undecorated splash window that downloads the newest release of a named program, copies
 * it over the install folder and then restarts that program. The constructor reads the remote
 * version data through Main, builds the window and prepares a fresh dated download folder. It then
 * hands off to performUpdate, whose worker thread fetches the files while a listener registered
 * with Main drives the progress bar. After the attempt, whether it succeeded or failed, the worker
 * relaunches the program and ends the JVM.
 */
package NORDEREX.Forms;

import NORDEREX.Main;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import utils.DownloadEvent;
import utils.IDownloadListener;

public class UniUpdater extends javax.swing.JFrame 
{
	private JLabel picBackground;
	private JLabel programIcon;
	private JLabel programText;
	private JLabel picUnibase;
	private JProgressBar progressBar;
	private JLabel progressLabel;
	private JPanel mainPanel;
	/**
	 * Static so that the worker thread's relaunch step reads the values the constructor stored;
	 * programName is lower-cased because it also forms the icon resource name and the jar or
	 * script name.
	 */
	private static String programName = null, settingsFile = "";
	
	public UniUpdater(Frame parent, String progName, String remotePath, String localPath, String [] proxySettings, String settingsxml) throws Exception
	{
		setTitle(progName);
		programName = progName.toLowerCase();
		settingsFile = settingsxml;
		// Must run after programName is set, because initComponents loads the icon named after it.
		initComponents();
		
		Main.readXML(remotePath, proxySettings);
		
		programText.setText("<html>Updating To...<br></br>" + progName + " " + Main.getLatestVersion() + "</html>");
		pack();
		// Centering relies on the frame size, so it has to follow pack.
		center();
		
		// The folder is named only by day, so two runs on one day share it; files left directly
		// inside from an earlier run are deleted before it is made afresh.
		File updatePath = new File(localPath + System.getProperty("file.separator") + "update_" + getDateTime() + System.getProperty("file.separator"));
		if(updatePath.exists())
		{
			for(File file : updatePath.listFiles())
			{
				file.delete();
			}
			updatePath.delete();
		}
		updatePath.mkdirs();
		
		// The path handed on ends with a separator so that downloaded file names can be appended
		// to it directly.
		performUpdate(localPath, remotePath, proxySettings, updatePath.getPath() + System.getProperty("file.separator"));
	}
	
	private void updateProgress(int prog, String progString)
	{
		progressBar.setValue(prog);
		progressLabel.setText(progString);
	}
	
	private void center()
	{
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Point center=ge.getCenterPoint();
		
		// For example, a screen centre at x 960 and a width of 383 gives 960 - 191 = 769.
		int x = center.x - this.getWidth()/2;
		int y = center.y - this.getHeight()/2;
		this.setLocation(x, y);
		this.validate();
	}
	
	private String getDateTime()
	{
		//Function to get the current date
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		return dateFormat.format(date);	
	}
	
	private void initComponents() 
	{
		mainPanel = new javax.swing.JPanel();
		progressBar = new javax.swing.JProgressBar();
		programIcon = new javax.swing.JLabel();
		programText = new javax.swing.JLabel();
		progressLabel = new javax.swing.JLabel();
		picUnibase = new javax.swing.JLabel();
		picBackground = new javax.swing.JLabel();
		
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setUndecorated(true);
		
		mainPanel.setBackground(new java.awt.Color(255, 255, 255));
		// With no layout manager, each child is placed only by its setBounds pixel rectangle.
		mainPanel.setLayout(null);
		
		progressBar.setOpaque(true);
		progressBar.setStringPainted(true);
		mainPanel.add(progressBar);
		progressBar.setBounds(10, 230, 360, 19);
		
		mainPanel.add(programIcon);
		programIcon.setBounds(10, 10, 150, 140);		
		// The icon is looked up by the lower-cased program name, so a PNG with that name must be
		// packaged under the Images folder.
		programIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/NORDEREX/Images/"+programName+".png")));
		
		// Style 3 is bold plus italic.
		programText.setFont(new java.awt.Font("Arial", 3, 18));
		programText.setForeground(new java.awt.Color(255, 255, 255));
		programText.setText("<html>Updating to...<br>Obrito v1.2</html>");
		mainPanel.add(programText);
		programText.setBounds(190, 20, 160, 140);
		
		progressLabel.setForeground(new java.awt.Color(255, 255, 255));
		progressLabel.setText("Starting update...");
		mainPanel.add(progressLabel);
		progressLabel.setBounds(10, 250, 360, 14);
		
		picUnibase.setBackground(new java.awt.Color(255, 255, 255));
		picUnibase.setIcon(new javax.swing.ImageIcon(getClass().getResource("/NORDEREX/Images/UNIBASE logo-transparent-310x155.png")));
		mainPanel.add(picUnibase);
		picUnibase.setBounds(90, 50, 340, 250);
		
		picBackground.setIcon(new javax.swing.ImageIcon(getClass().getResource("/NORDEREX/Images/blueBackround.jpg")));
		// Added last, the background sits lowest in the z-order, so the labels added before it
		// paint over it.
		mainPanel.add(picBackground);
		picBackground.setBounds(-3, 0, 390, 290);
		
		// GroupLayout stretches mainPanel to fill the content pane, with a preferred size of 383
		// by 285.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 383, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE)
		);
		
		pack();
	}
	
	/**
	 * Expects five arguments: program name, remote path, local path, proxy string and settings
	 * file; an empty proxy string leaves proxySettings null, otherwise it is split on "~".
	 */
	public static void main(String [] arg) throws Exception
	{
		String[] proxySettings = null;
		if(!arg[3].isEmpty())
		{
			proxySettings = arg[3].split("~");
		}
		new UniUpdater(null, arg[0], arg[1], arg[2], proxySettings, arg[4]).setVisible(true);
	}
	
	private void performUpdate(final String localPath, final String remotePath, final String [] proxySettings, final String updatePath)
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Main.addDownloadEventListener(new IDownloadListener()
					{
						public void downloadEventOccured(DownloadEvent e)
						{
							// Type 0 announces a file name, type 1 reports the bytes received so
							// far and type 2 marks the file finished.
							Object type = e.getType();
							if(type.equals(0))
							{
								progressLabel.setText("Downloading - " + e.getFileName());
							}
							else if(type.equals(1))
							{
								double dprogress = e.getAlreadyDownloaded(), newprogress;
								// For example, 512 of 2048 bytes gives 0.25 * 100 = 25, cast to 25
								// percent.
								newprogress = (dprogress/e.getTotalSize())*100;
								progressBar.setValue((int)newprogress);
								progressBar.invalidate();
							}
							else if(type.equals(2))
							{
								progressBar.setValue(100);
								progressLabel.setText(progressLabel.getText() + " Complete");
							}
						}
					}
									   );
					Main.getFiles(remotePath, updatePath, proxySettings);
					updateProgress(0, "Installing Updates...");
					updateProgress(0, "Creating Directory...");

					//Make the backup directory
					String backupPath = localPath + "Backup" + System.getProperty("file.separator");
					File backupDir = new File(backupPath);
					if(!backupDir.exists())
					{
						backupDir.mkdirs();
					}
					
					//Copy in the updated files
					Main.copyFiles(updatePath, localPath);
					updateProgress(100, "Update Complete.");
				}
				catch(Exception e)
				{
					// The error is only shown; the finally block still relaunches the program
					// afterwards.
					JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
				finally
				{
					try
					{
						// Outside Linux the jar is started from the working directory; on Linux a
						// start script is run from a base directory taken from a system property,
						// with a fixed default.
						if(!System.getProperty("os.name").equalsIgnoreCase("Linux"))
						{
							Runtime.getRuntime().exec(new String[] {"java", "-jar", programName + ".jar", settingsFile});
						}
						else
						{
							String[] cmd = {System.getProperty("unibase.dir", "/usr/local/UnibaseSolutions/")+programName+"/start", settingsFile};
							Runtime.getRuntime().exec(cmd);
						}
					}
					catch(Exception e)
					{
						JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
					// Exits even if the relaunch failed; the started program runs as a separate
					// process.
					System.exit(0);
				}
			}
		});
		
		thread.start();
	}
}
