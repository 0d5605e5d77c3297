/*
 * Swing table model that keeps its rows as Object[] arrays in an ArrayList, with the column count
 * taken from the titles array. Column classes and editability come either from per-column arrays
 * or from a single default, and a positive editRow narrows editing to one row. setValueAt applies
 * a prefix-stripping rule to repeated edits of the same cell. When a JTable is attached, it also
 * fires a full refresh and restores that table's selection. Adding or removing single rows fires
 * no event, so callers fire one themselves; limpiar and ordenarDatosPorColumna fire their own.
 */
package base;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Clase especial para manejar modeloo de tabla mas comodo, con un arraylist
 * como contenedor y un Object[] por cada fila.
 */
public class ModeloTablaEstandar extends AbstractTableModel {

    /**
     * Each constructor sets either tipoDato or defaultTipoDato; getColumnClass uses the array
     * whenever it is non-empty.
     */
    Class[] tipoDato;
    ArrayList datos;//estructura que dentro contiene un Object[].
    String[] titulos;
    private Boolean[] editable;
    private Boolean defaultEditable = null;
    Class defaultTipoDato;
    SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat formatoTime = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
    /**
     * 1-based number of the one row allowed to be edited; 0, the value every constructor sets,
     * means no single-row restriction.
     */
    private Integer editRow;
    /**
     * Cell of the last edit, set from outside; while these stay at -1, the prefix rule in
     * setValueAt never matches.
     */
    private Integer ultimaFilaEditada = -1;
    private Integer UltimaColumnaEditada = -1;
    private JTable grdDatos = null;

    public ModeloTablaEstandar(String[] titulos, Class[] tipoDato, Boolean[] editable) {
        datos = new ArrayList();
        this.titulos = titulos;
        this.tipoDato = tipoDato;
        this.editable = editable;
        this.editRow = 0;
    }

    public ModeloTablaEstandar(String[] titulos, Class defaultTipoDato, Boolean defaultEditable) {
        datos = new ArrayList();
        this.titulos = titulos;
        this.defaultTipoDato = defaultTipoDato;
        this.defaultEditable = defaultEditable;
        this.editRow = 0;
    }
    public ModeloTablaEstandar(String[] titulos, Class[] tipoDato, Boolean defaultEditable) {
        datos = new ArrayList();
        this.titulos = titulos;
        this.tipoDato = tipoDato;
        this.defaultEditable = defaultEditable;
        this.editRow = 0;
    }
    public ModeloTablaEstandar(String[] titulos, Class defaultTipoDato, Boolean[] editable) {
        datos = new ArrayList();
        this.titulos = titulos;
        this.defaultTipoDato = defaultTipoDato;
        this.editable = editable;
        this.editRow = 0;
    }

    public ArrayList getDatos() {
        return datos;
    }

    public Boolean getDefaultEditable() {
        return defaultEditable;
    }

    public void setDefaultEditable(Boolean defaultEditable) {
        this.defaultEditable = defaultEditable;
    }

    public void setDatos(ArrayList datos) {
        this.datos = datos;
    }

    @Override
    public int getRowCount() {
        return datos.size();
    }

    @Override
    public int getColumnCount() {
        return titulos.length;
    }

    public String getColumnName(int col) {
        return titulos[col];
    }

    public void setEditable(Boolean[] editable) {
        this.editable = editable;
    }

    public Boolean[] getEditable() {
        return editable;
    }

    public void agregarFila(Object[] fila) {
        datos.add(fila);
    }

    public Object[] eliminarFila(int fila) {
        return (Object[]) datos.remove(fila);
    }

    @Override
    public Class getColumnClass(int col) {
        if (tipoDato != null && tipoDato.length > 0) {
            return tipoDato[col];
        }
        return defaultTipoDato;
    }

    public void limpiar() {
        // Rows are removed from the last index down so each remaining index stays valid, and one
        // change event is fired after all removals.
        Integer filas = this.getRowCount() - 1;
        for (int i = filas; i >= 0; i--) {
            this.eliminarFila(i);
        }
        this.fireTableDataChanged();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // A non-null defaultEditable takes precedence over the editable array. With editRow 3,
        // only row index 2 answers true here, in every column; with editRow 0, every cell returns
        // defaultEditable.
        if (getDefaultEditable() != null) {
            if (this.getEditRow() > 0) {
                if ((row + 1) == this.getEditRow()) {
                    return true;
                }else{
                    return false;
                }
            }else{
                System.out.println(getDefaultEditable());
                return getDefaultEditable();
            }
        }else if (editable != null && editable.length > 0) {
            if (this.getEditRow() > 0) {
                if ((row + 1) == this.getEditRow()) {
                    return editable[col];
                }else{
                    return false;
                }
            }else{
                return editable[col];
            }
        } else {
            return false;
        }
    }

    @Override
    public void setValueAt(Object valor, int row, int col) {
        Object valorOld = getValueAt(row, col);
        Object[] fila = (Object[]) datos.get(row);
        if (valor != null) {
            // Precaucion en el caso de que al editar la celda contra un numero,
            // si o si el dato deveria llegar un valor entero.
            if (valorOld != null && valor.toString().trim().length() > valorOld.toString().trim().length()
                && valorOld.toString().trim().equals(valor.toString().trim().substring(0, valorOld.toString().trim().length()))
                && ultimaFilaEditada == row && UltimaColumnaEditada == col) {
                // Reached when the old trimmed text is a strict prefix of the new one in the last
                // edited cell. For example, old 12 and new Integer 125 store Integer 5, and old
                // "a" and new String "ab" store "b"; values of other types are stored unchanged.
                if (valor instanceof Integer) {
                    valor = valor.toString().trim().substring(valorOld.toString().trim().length());
                    valor = Integer.parseInt(valor.toString());
                } else if (valor instanceof String) {
                    valor = valor.toString().trim().substring(valorOld.toString().trim().length());
                }
            }
            fila[col] = valor;
        } else {
            // A null value writes back the old value, so the cell keeps what it had.
            fila[col] = valorOld;
        }
        // fila is the same array held in the list, so the cell is already changed; without an
        // attached JTable, no change event is fired here.
        datos.set(row, fila);
        if(grdDatos!=null){
            // A full data-changed event clears the JTable's selection, so the selected cell is
            // read first and restored afterwards.
            int filaSeleccionada = grdDatos.getSelectedRow();
            int columnaSeleccionada = grdDatos.getSelectedColumn();
            this.fireTableDataChanged();
            grdDatos.changeSelection(filaSeleccionada, columnaSeleccionada, false, false);
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Object[] fila = (Object[]) datos.get(rowIndex);
        return fila[columnIndex];
    }
    // Integer.-------------------------------------------------------------

    public int getValueInteger(int rowIndex, int columnIndex) {
        // The typed getters parse the cell's toString. A null cell throws NullPointerException and
        // unparsable text throws NumberFormatException; getValueBoolean returns false for anything
        // other than "true" in any letter case.
        return Integer.parseInt(getValueAt(rowIndex, columnIndex).toString());
    }

    public long getValueLong(int rowIndex, int columnIndex) {
        return Long.parseLong(getValueAt(rowIndex, columnIndex).toString());
    }

    public String getValueString(int rowIndex, int columnIndex) {
        return getValueAt(rowIndex, columnIndex).toString();
    }

    public double getValueDouble(int rowIndex, int columnIndex) {
        return Double.parseDouble(getValueAt(rowIndex, columnIndex).toString());
    }

    public Boolean getValueBoolean(int rowIndex, int columnIndex) {
        return Boolean.parseBoolean(getValueAt(rowIndex, columnIndex).toString());
    }

    /**
     * Tries the yyyy-MM-dd pattern first, then the English Date.toString layout, so both date
     * strings and stored Date objects convert; returns null when neither parses.
     */
    public Date getValueDate(int rowIndex, int columnIndex) {
        try {
            return formato.parse(getValueString(rowIndex, columnIndex));
        } catch (ParseException ex) {
        }
        try {
            return sdf.parse(getValueString(rowIndex, columnIndex));
        } catch (ParseException ex) {
            System.out.println(ex.toString());
        }
        return null;
    }
    public Integer getEditRow() {
        return editRow;
    }

    public void setEditRow(Integer editRow) {
        this.editRow = editRow;
    }
    public void setUltimaColumnaEditada(Integer UltimaColumnaEditada) {
        this.UltimaColumnaEditada = UltimaColumnaEditada;
    }
    public void setUltimaFilaEditada(Integer ultimaFilaEditada) {
        this.ultimaFilaEditada = ultimaFilaEditada;
    }

    public void setGrdDatos(JTable grdDatos) {
        this.grdDatos = grdDatos;
    }
    /**
     * Sorts the rows in place by one column. Nulls go first when ascending and last when
     * descending, and non-Comparable pairs count as equal. Because Collections.sort is stable,
     * equal rows keep their relative order.
     */
    public void ordenarDatosPorColumna(int columnIndex, boolean ascending) {
        // Definir un comparador para ordenar por la columna especificada
        Comparator<Object[]> comparator = (o1, o2) -> {
            Object value1 = o1[columnIndex];
            Object value2 = o2[columnIndex];
            // Asegurarse de que no sean nulos y comparar los valores
            if (value1 == null && value2 == null) {
                return 0;
            } else if (value1 == null) {
                return ascending ? -1 : 1;
            } else if (value2 == null) {
                return ascending ? 1 : -1;
            } else if (value1 instanceof Comparable && value2 instanceof Comparable) {
                Comparable comp1 = (Comparable) value1;
                Comparable comp2 = (Comparable) value2;
                return ascending ? comp1.compareTo(comp2) : comp2.compareTo(comp1);
            }
            return 0;
        };

        // Ordenar la lista utilizando el comparador definido
        Collections.sort(this.datos, comparator);

        // Notificar a la tabla que los datos han cambiado
        this.fireTableDataChanged();
    }

}
