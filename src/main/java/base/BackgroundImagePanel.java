/*
 * Paints an Icon as the background of a Swing panel, either once at the top-left inside the border
 * insets or tiled horizontally, vertically or both. The mode is an int compared against the four
 * class constants. paintComponent reads the icon and the mode on every repaint, so the setters
 * take effect at the next repaint.
 */
package base;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JPanel;

public class BackgroundImagePanel extends JPanel {

    /**
     * Mode values compared in paintComponent; any other int behaves like NO_REPEAT, because
     * neither repeat count is raised.
     */
    public static int NO_REPEAT = 0;
    public static int REPEAT_BOTH = 1;
    public static int REPEAT_X = 2;
    public static int REPEAT_Y = 3;
    private Icon imgFondo;
    private int repeat;

    public BackgroundImagePanel(Icon img) {
        this.imgFondo = img;
        this.repeat = NO_REPEAT;
    }
    public BackgroundImagePanel(Icon img,int repeticion) {
        this.imgFondo = img;
        this.repeat = repeticion;
    }

    public Icon getImgFondo() {
        return imgFondo;
    }

    public void setImgFondo(Icon imgFondo) {
        this.imgFondo = imgFondo;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }
    
    
    
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (imgFondo != null) {
            // Works on a copy of the Graphics so the clip set below does not carry over to the
            // caller's context; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            Insets inset = getInsets();
            Rectangle clippingRegion = new Rectangle(getWidth() - (inset.left + inset.right), getHeight() - (inset.top + inset.bottom));
            Rectangle clip = g.getClipBounds();
            int height = getSize().height - inset.bottom;
            int width = getSize().width - inset.right;
            // Trims the dirty region so its bottom and right edges stop at the inner edge of the
            // border insets, which keeps tiles off the border area.
            if ((clip.y + clip.height) > height) {
                clip.height = height - clip.y;
            }
            if ((clip.x + clip.width) > width) {
                clip.width = width - clip.x;
            }
            g2.setClip(clip);
            int xRepeat = 0;
            int yRepeat = 0;
            if (repeat == REPEAT_BOTH || repeat == REPEAT_Y) {
                // The tile count is the inner size divided by the icon size, rounded up. For
                // example, 200 px wide with a 64 px icon gives ceil(3.125) = 4, and the loop's <=
                // then draws columns 0 to 4, with the clip cutting off the overhang.
                yRepeat = (int) Math.ceil(clippingRegion.getHeight() / imgFondo.getIconHeight());
            }
            if (repeat == REPEAT_BOTH || repeat == REPEAT_X) {
                xRepeat = (int) Math.ceil(clippingRegion.getWidth() / imgFondo.getIconWidth());
            }
            for (int i = 0; i <= yRepeat; i++) {
                for (int j = 0; j <= xRepeat; j++) {
                    imgFondo.paintIcon(this, g2,
                            (j * imgFondo.getIconWidth()) + inset.left,
                            (i * imgFondo.getIconHeight()) + inset.top);
                }
            }
            g2.dispose();
        }
    }
}
