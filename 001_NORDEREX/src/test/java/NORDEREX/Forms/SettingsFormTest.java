/*
 * Drives SettingsForm without showing it. The test builds the dialog over two arrays, edits its
 * fields through the component tree and clicks a button by its label. It then checks that Cancel
 * left both arrays unchanged and that OK wrote the edits back.
 */
package NORDEREX.Forms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class SettingsFormTest
{
	/**
	 * Walks the tree depth first, so the text fields come out in the order they were added: host,
	 * port, user, password, then the two URLs.
	 */
	private static List<Component> parts(Container container)
	{
		List<Component> parts = new ArrayList<Component>();
		for(Component part : container.getComponents())
		{
			parts.add(part);
			parts.addAll(parts((Container)part));
		}
		return parts;
	}
	
	/** Edits the proxy host, the password, the first URL and the check box, then presses the button. */
	private static void edit(String[] proxy, String[] update, String button)
	{
		List<JTextField> fields = new ArrayList<JTextField>();
		for(Component part : parts(new SettingsForm(null, proxy, update).getContentPane()))
		{
			if(part instanceof JTextField)
			{
				fields.add((JTextField)part);
			}
			if(part instanceof JCheckBox)
			{
				((JCheckBox)part).setSelected(false);
			}
		}
		fields.get(0).setText("proxy.test");
		fields.get(3).setText("secret");
		fields.get(4).setText("http://c/");
		for(Component part : parts(fields.get(0).getParent()))
		{
			if(part instanceof AbstractButton && ((AbstractButton)part).getText().equals(button))
			{
				((AbstractButton)part).doClick();
			}
		}
	}
	
	@Test
	void okWritesTheValuesBackAndCancelLeavesThem()
	{
		// The same arrays go through Cancel and then OK, so the second check shows that only OK
		// changed them.
		String[] proxy = {"", "8080", "user", "pw"}, update = {"http://a/", "http://b/", "true"};
		edit(proxy, update, "Cancel");
		assertArrayEquals(new String[] {"", "8080", "user", "pw"}, proxy);
		assertArrayEquals(new String[] {"http://a/", "http://b/", "true"}, update);
		
		edit(proxy, update, "OK");
		assertArrayEquals(new String[] {"proxy.test", "8080", "user", "secret"}, proxy);
		assertArrayEquals(new String[] {"http://c/", "http://b/", "false"}, update);
	}
}
