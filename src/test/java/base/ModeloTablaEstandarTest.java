/*
 * Tests the generic table model. It checks which cells are editable under per-column rules, a
 * default rule and a single edit row. It also checks the typed getters that convert stored values,
 * and sorting, editing and clearing rows.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class ModeloTablaEstandarTest {

    private static final String[] TITULOS = { "Id", "Nombre" };

    /**
     * Rows are added out of order, with a null id in the middle, so sorting has something to do.
     */
    private static ModeloTablaEstandar conFilas(ModeloTablaEstandar m) {
        m.agregarFila(new Object[] { 2, "b" });
        m.agregarFila(new Object[] { null, "c" });
        m.agregarFila(new Object[] { 1, "a" });
        return m;
    }

    @Test
    void reglasDeEdicionPorColumnaPorDefectoYFilaDeEdicion() {
        // One Boolean per column: the id column is locked and the name column is editable.
        ModeloTablaEstandar porColumna = conFilas(new ModeloTablaEstandar(TITULOS, Object.class, new Boolean[] { false, true }));
        assertFalse(porColumna.isCellEditable(0, 0));
        assertTrue(porColumna.isCellEditable(0, 1));
        // With an edit row set, only that row follows the column rules; the other rows become
        // read-only.
        porColumna.setEditRow(2); // solo la segunda fila (base 1)
        assertTrue(porColumna.isCellEditable(1, 1));
        assertFalse(porColumna.isCellEditable(0, 1));
        assertFalse(porColumna.isCellEditable(1, 0));

        // A single true makes every column editable by default; the column classes come from the
        // array.
        ModeloTablaEstandar porDefecto = conFilas(new ModeloTablaEstandar(TITULOS, new Class[] { Integer.class, String.class }, true));
        assertTrue(porDefecto.isCellEditable(2, 0));
        porDefecto.setEditRow(1);
        // setEditRow(1) means row index 0, so row 2 is no longer editable.
        assertTrue(porDefecto.isCellEditable(0, 0));
        assertFalse(porDefecto.isCellEditable(2, 1));
        assertEquals(Integer.class, porDefecto.getColumnClass(0));

        // A null array of rules leaves every cell read-only.
        assertFalse(new ModeloTablaEstandar(TITULOS, Object.class, (Boolean[]) null).isCellEditable(0, 0));
    }

    @Test
    void gettersTipadosValorNuloYOrdenPorColumna() throws Exception {
        ModeloTablaEstandar m = conFilas(new ModeloTablaEstandar(TITULOS, Object.class, true));
        // Stored as strings; the getters convert "7" to int, long and double, and the text to a
        // Date.
        m.agregarFila(new Object[] { "7", "2024-05-01" });
        assertEquals(7, m.getValueInteger(3, 0));
        assertEquals(7L, m.getValueLong(3, 0));
        assertEquals(7.0, m.getValueDouble(3, 0));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01"), m.getValueDate(3, 1));
        // Writing null does not clear the cell; the old value stays.
        m.setValueAt(null, 0, 1);
        assertEquals("b", m.getValueString(0, 1));
        // Removes the extra row, so the sort checks see the three original rows.
        m.eliminarFila(3);

        // Ascending order puts the null id first.
        m.ordenarDatosPorColumna(0, true);
        assertArrayEquals(new Object[] { null, 1, 2 }, new Object[] { m.getValueAt(0, 0), m.getValueAt(1, 0), m.getValueAt(2, 0) });
        // Descending by name gives c, b, a.
        m.ordenarDatosPorColumna(1, false);
        assertEquals("c", m.getValueAt(0, 1));
        m.setValueAt(3, 0, 0); // una celda vacia se llena al editarla
        assertEquals(3, m.getValueAt(0, 0));
        m.limpiar();
        assertEquals(0, m.getRowCount());
    }
}
