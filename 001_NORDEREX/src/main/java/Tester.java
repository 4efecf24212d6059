/*
 * Builds a settings form with no parent, four proxy parameters and a three-string array of two web
 * addresses and a flag, shows it, and prints any exception.
 */
import NORDEREX.Forms.SettingsForm;

public class Tester {
    
    public static void main(String[] args) {
        try {
           String[] proxyParms = {"", "", "PROXY_USER", "PROXY_PASSWORD"};
           SettingsForm settings = new SettingsForm(null,proxyParms, new String[] {"http://172.24.16.5/update/uvterm/", "http://172.24.16.5/update/uvterm/", "true"});
           settings.setVisible(true);

        }
        catch(Exception ee) {
            ee.printStackTrace();
        }
    }
}
