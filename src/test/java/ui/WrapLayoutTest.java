/*
 * Tests that the wrap layout sizes its panel to the rows the cards need at the viewport's current
 * width, so a scroll pane can show them in rows.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

class WrapLayoutTest {

    @Test
    void lasFichasPasanAOtraFilaSegunElAnchoDelViewport() {
        JPanel grid = new JPanel(new WrapLayout(FlowLayout.LEFT, 12, 12));
        for (int i = 0; i < 5; i++) {
            JPanel ficha = new JPanel();
            ficha.setPreferredSize(new Dimension(310, 210));
            grid.add(ficha);
        }
        JScrollPane sp = new JScrollPane(grid);
        // Two cards need 12 + 310 + 12 + 310 + 12 = 656 px and three need 978, so 700 px fits two
        // per row and five cards make three rows.
        sp.getViewport().setSize(700, 400); // caben 2 por fila: 3 filas
        assertEquals(new Dimension(12 + 310 + 12 + 310 + 12, 12 + 3 * 210 + 2 * 12 + 12), grid.getPreferredSize());
        // At 1100 px three fit and four would need 1300, so there are two rows: 2 x 210 plus three
        // gaps, 456.
        sp.getViewport().setSize(1100, 400); // caben 3 por fila: 2 filas
        assertEquals(2 * 210 + 3 * 12, grid.getPreferredSize().height);
        // Hidden cards take no space: the three visible cards fit one row, 210 + 24 = 234.
        grid.getComponent(4).setVisible(false);
        grid.getComponent(3).setVisible(false);
        assertEquals(210 + 2 * 12, grid.getPreferredSize().height);
    }
}
