import NORDEREX.Forms.SettingsForm;

public class Tester {
    
    public static void main(String[] args) {
        try {
           String webPath, prodName, localPath;
           webPath = "http://172.24.16.5/ubterm/Software/UVTerm/update/";
           prodName = "UVTerm";
           localPath = "C:\\program files\\Sample Vendor\\UVTerm\\";
           String[] proxyParms = {"", "", "PROXY_USER", "PROXY_PASSWORD"};
           // Only the 3-element URL array and the 4-element proxy array go to the form here;
           // webPath, prodName and localPath are set but never passed.
           NORDEREX.Forms.SettingsForm settings = new NORDEREX.Forms.SettingsForm(null,proxyParms, new String[] {"http://172.24.16.5/update/uvterm/", "http://172.24.16.5/update/uvterm/", "true"});
           settings.setVisible(true);

        }
        catch(Exception ee) {
            ee.printStackTrace();
            return ;
        }
    }
}
