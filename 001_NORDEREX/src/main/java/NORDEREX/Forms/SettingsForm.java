/*
 * Shows a modal dialog over two caller-owned arrays. proxySettings[0..3] fill the first four
 * fields, updateSettings[0..1] fill the last two, and updateSettings[2] is parsed into the check
 * box. OK writes every value back into the same arrays; Cancel leaves them as they were.
 */
package NORDEREX.Forms;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** The proxy and update settings dialog. OK writes the edited values back into the arrays handed in. */
public class SettingsForm extends JDialog
{
	public SettingsForm(Frame parent, final String[] proxySettings, final String[] updateSettings)
	{
		super(parent, "Settings", true);
		String[] labels = {"Proxy Host", "Proxy Port", "Proxy User", "Proxy Password", "Update URL", "Second Update URL"};
		final JTextField[] fields = new JTextField[labels.length];
		JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
		for(int i = 0; i < labels.length; i++)
		{
			// Indices 0 to 3 read proxySettings and indices 4 and 5 read updateSettings at i - 4,
			// so proxySettings needs four entries and updateSettings needs three.
			String value = i < 4 ? proxySettings[i] : updateSettings[i - 4];
			fields[i] = i == 3 ? new JPasswordField(value, 25) : new JTextField(value, 25);
			panel.add(new JLabel(labels[i]));
			panel.add(fields[i]);
		}
		final JCheckBox checkUpdates = new JCheckBox("Check for Updates", Boolean.parseBoolean(updateSettings[2]));
		panel.add(checkUpdates);
		panel.add(new JLabel());
		
		JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
		ok.addActionListener(e ->
		{
			for(int i = 0; i < 4; i++)
			{
				// Index 3 is the JPasswordField, whose text comes from getPassword as a char
				// array.
				proxySettings[i] = i == 3 ? new String(((JPasswordField)fields[i]).getPassword()) : fields[i].getText();
			}
			updateSettings[0] = fields[4].getText();
			updateSettings[1] = fields[5].getText();
			updateSettings[2] = String.valueOf(checkUpdates.isSelected());
			dispose();
		});
		cancel.addActionListener(e -> dispose());
		panel.add(ok);
		panel.add(cancel);
		
		add(panel);
		pack();
		setLocationRelativeTo(parent);
	}
}
