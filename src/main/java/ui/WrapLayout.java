package ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * FlowLayout que calcula el tamano preferido para el ancho real del
 * contenedor: las fichas pasan a la fila siguiente al angostar la ventana y
 * el JScrollPane desplaza hacia abajo en vez de mostrar una sola fila.
 */
public class WrapLayout extends FlowLayout {

    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return tamanoEnFilas(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return tamanoEnFilas(target, false);
    }

    private Dimension tamanoEnFilas(Container target, boolean preferido) {
        synchronized (target.getTreeLock()) {
            // Ancho disponible: el del contenedor, o el del viewport que lo muestra.
            Container padre = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
            int ancho = padre != null ? ((JScrollPane) padre).getViewport().getWidth() : target.getWidth();
            if (ancho <= 0) {
                ancho = Integer.MAX_VALUE;
            }
            Insets in = target.getInsets();
            int maxFila = ancho - in.left - in.right - getHgap() * 2;

            int anchoTotal = 0;
            int altoTotal = 0;
            int anchoFila = 0;
            int altoFila = 0;
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = preferido ? c.getPreferredSize() : c.getMinimumSize();
                if (anchoFila > 0 && anchoFila + getHgap() + d.width > maxFila) {
                    anchoTotal = Math.max(anchoTotal, anchoFila);
                    altoTotal += altoFila + getVgap();
                    anchoFila = 0;
                    altoFila = 0;
                }
                anchoFila += (anchoFila > 0 ? getHgap() : 0) + d.width;
                altoFila = Math.max(altoFila, d.height);
            }
            anchoTotal = Math.max(anchoTotal, anchoFila);
            altoTotal += altoFila;
            return new Dimension(anchoTotal + in.left + in.right + getHgap() * 2,
                    altoTotal + in.top + in.bottom + getVgap() * 2);
        }
    }
}
