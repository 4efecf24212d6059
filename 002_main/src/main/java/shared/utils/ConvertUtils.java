package shared.utils;

import java.awt.Color;

public class ConvertUtils
{
    /** The colour as six hex digits, such as 99CCFF. */
    public static String GetColorAsStr(Color color)
    {
        // The mask drops the alpha byte, so 0xFF99CCFF gives 99CCFF.
        return String.format("%06X", color.getRGB() & 0xFFFFFF);
    }

    public static Color GetStrAsColor(String color)
    {
        return new Color(Integer.parseInt(color, 16));
    }

    /** The text with the characters that XML markup uses written as entities. */
    public static String EscapeXML(String text)
    {
        // The & is replaced first, so the entities added after it are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
