// Stand-in for droidText's harmony.java.awt.Color (iText 2.1.7 for Android); stock com.lowagie:itext:2.1.7 takes java.awt.Color.
package harmony.java.awt;

public class Color extends java.awt.Color {
    public static final Color RED = new Color(255, 0, 0);

    public Color(int r, int g, int b) {
        super(r, g, b);
    }
}
