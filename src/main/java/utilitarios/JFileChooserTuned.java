/*
 * Shows a modal file or folder picker built around a standard JFileChooser and returns the chosen
 * File or null. It adds an editable address bar, a sidebar of common locations and an image
 * preview. Every public entry point funnels into showDialog, which tries to switch to the FlatLaf
 * light look and feel by reflection, delegates to buildAndShowDialog and restores the previous
 * look and feel in a finally block. buildAndShowDialog keeps the address bar, sidebar and preview
 * in step with the chooser's current directory and selected file through property-change and
 * selection listeners. The chooser's action listener hands the result out through a one-element
 * array, which is read once the modal dialog has been disposed.
 */
package utilitarios;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * JFileChooser moderno con:
 * - Estilo moderno (colores de acento)
 * - Panel de Favoritos (Escritorio, Documentos, Descargas, Unidades)
 * - Campo de ruta visible y editable
 * - Vista previa de imágenes
 * - Barra de navegación con ruta actual
 */
public class JFileChooserTuned {

    /**
     * Extensions that get a preview, matched against the lower-cased text after the last dot. This
     * set is broader than IMAGE_FILTER, so a gif or bmp selected in a dialog with no filter is
     * still previewed.
     */
    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<String>(
            Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "webp"));
    /**
     * Passed only by seleccionarImagen, which is an open dialog, so these extensions restrict the
     * listing but are never appended to the result.
     */
    private static final FileNameExtensionFilter IMAGE_FILTER =
            new FileNameExtensionFilter("Imagenes (*.png, *.jpg, *.jpeg)", "png", "jpg", "jpeg");

    // Paleta de colores
    private static final Color BG_SIDEBAR = new Color(245, 247, 250);
    private static final Color BG_HEADER = new Color(255, 255, 255);
    /**
     * Accent colour shared by the Ir button background and the text of the selected sidebar entry.
     */
    private static final Color ACCENT = new Color(0, 120, 212);
    private static final Color BORDER_COLOR = new Color(218, 220, 224);
    private static final Color TEXT_PRIMARY = new Color(32, 33, 36);
    /**
     * PlacesRenderer applies this as the background of the selected sidebar row; it is set on
     * selection, not on mouse hover.
     */
    private static final Color HOVER_BG = new Color(232, 240, 254);

    /**
     * Open overloads select files only, and on approval a missing file is rejected with a warning;
     * the default title is Abrir archivo.
     */
    public static File showOpenDialog(Component parent, FileNameExtensionFilter filter, File lastDir) {
        return showOpenDialog(parent, filter, lastDir, "Abrir archivo");
    }

    public static File showOpenDialog(Component parent, FileNameExtensionFilter filter, File lastDir, String title) {
        return showDialog(parent, title, filter, lastDir, JFileChooser.FILES_ONLY, false);
    }

    /**
     * Save overloads select files only and skip the existence check. When a filter is given, its
     * first extension is appended to any name lacking all of its extensions; the filterless
     * overloads leave the name untouched.
     */
    public static File showSaveDialog(Component parent, FileNameExtensionFilter filter, File lastDir) {
        return showSaveDialog(parent, filter, lastDir, "Guardar archivo");
    }

    public static File showSaveDialog(Component parent, FileNameExtensionFilter filter, File lastDir, String title) {
        return showDialog(parent, title, filter, lastDir, JFileChooser.FILES_ONLY, true);
    }

    public static File showSaveDialog(Component parent, File lastDir) {
        return showSaveDialog(parent, null, lastDir, "Guardar archivo");
    }

    public static File showSaveDialog(Component parent, File lastDir, String title) {
        return showSaveDialog(parent, null, lastDir, title);
    }

    /**
     * In folder mode, approving with no entry selected returns the folder currently being viewed.
     */
    public static File showDirectoryDialog(Component parent, File lastDir) {
        return showDirectoryDialog(parent, lastDir, "Seleccionar carpeta");
    }

    public static File showDirectoryDialog(Component parent, File lastDir, String title) {
        return showDialog(parent, title, null, lastDir, JFileChooser.DIRECTORIES_ONLY, false);
    }

    /**
     * Restricted to png, jpg and jpeg; because a filter is supplied, the all-files option is
     * removed.
     */
    public static File seleccionarImagen(Component parent, File lastDir) {
        return showOpenDialog(parent, IMAGE_FILTER, lastDir, "Seleccionar imagen");
    }

    // ====================== CORE ======================

    private static File showDialog(Component parent, String title,
            FileNameExtensionFilter filter, File lastDir, int selectionMode, final boolean isSaveDialog) {

        // Intentar usar FlatLaf si está disponible
        javax.swing.LookAndFeel previousLaf = javax.swing.UIManager.getLookAndFeel();
        // Reflection keeps FlatLaf an optional runtime dependency: if the class is absent or
        // cannot be instantiated, the exception is swallowed and the current look and feel stays
        // in use.
        try {
            Class<?> flatLafClass = Class.forName("com.formdev.flatlaf.FlatLightLaf");
            javax.swing.LookAndFeel flatLaf =
                    (javax.swing.LookAndFeel) flatLafClass.getDeclaredConstructor().newInstance();
            // The global look and feel is switched before any component is built, so every
            // component created in buildAndShowDialog picks up FlatLaf's UI delegates.
            javax.swing.UIManager.setLookAndFeel(flatLaf);
        } catch (Exception ignored) {
            // FlatLaf no disponible — continuar con L&F actual
        }

        // The modal dialog blocks inside this call, so the finally block runs only after the
        // dialog closes. It restores the previous look and feel for components created afterwards,
        // and failures while restoring are ignored.
        try {
            return buildAndShowDialog(parent, title, filter, lastDir, selectionMode, isSaveDialog);
        } finally {
            try {
                javax.swing.UIManager.setLookAndFeel(previousLaf);
            } catch (Exception ignored) {
            }
        }
    }

    private static File buildAndShowDialog(Component parent, String title,
            FileNameExtensionFilter filter, File lastDir, int selectionMode, final boolean isSaveDialog) {

        // The owner is the parent's window, or null for an ownerless dialog when no parent is
        // given. APPLICATION_MODAL makes setVisible block until dispose is called.
        Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
        final JDialog dlg = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setLayout(new BorderLayout(0, 0));

        // --- JFileChooser ---
        final JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(selectionMode);
        chooser.setMultiSelectionEnabled(false);
        // The dialog type gives the chooser's built-in approve button its open or save wording.
        // The extension and existence checks further down test isSaveDialog directly.
        chooser.setDialogType(isSaveDialog ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG);

        if (selectionMode == JFileChooser.DIRECTORIES_ONLY) {
            chooser.setApproveButtonText("Seleccionar");
        }

        // Supplying a filter removes the all-files choice, so the user cannot switch the listing
        // away from it.
        if (filter != null) {
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileFilter(filter);
        }

        // resolveStartDir falls back to the user's home folder when lastDir gives no usable
        // directory.
        File startDir = resolveStartDir(lastDir);
        if (startDir != null) {
            chooser.setCurrentDirectory(startDir);
        }

        // --- Barra de navegación con ruta actual ---
        JPanel topBar = new JPanel(new BorderLayout(8, 0));
        topBar.setBackground(BG_HEADER);
        topBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
                new EmptyBorder(8, 12, 8, 12)));

        // The text Ubicacion: shows only until a system icon for the current folder is found; the
        // icon then replaces the text. A failed lookup leaves the text in place.
        JLabel lblIcon = new JLabel("Ubicacion:");
        try {
            Icon folderIcon = FileSystemView.getFileSystemView().getSystemIcon(chooser.getCurrentDirectory());
            if (folderIcon != null) {
                lblIcon.setIcon(folderIcon);
                lblIcon.setText(null);
            }
        } catch (Exception ignored) {
        }

        // This is read after setCurrentDirectory, so the field starts with the resolved start
        // folder.
        final JTextField txtPath = new JTextField(chooser.getCurrentDirectory().getAbsolutePath());
        txtPath.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        txtPath.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_COLOR, 1, true),
                new EmptyBorder(6, 10, 6, 10)));
        txtPath.setBackground(Color.WHITE);

        JButton btnIr = new JButton("Ir");
        btnIr.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        btnIr.setBackground(ACCENT);
        btnIr.setForeground(Color.WHITE);
        btnIr.setFocusPainted(false);
        btnIr.setBorder(new EmptyBorder(6, 16, 6, 16));
        btnIr.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Acción de navegar por ruta escrita
        final Runnable goToPath = () -> {
            // Shared by pressing Enter in the field and by the Ir button; an empty field does
            // nothing.
            String text = txtPath.getText().trim();
            if (text.isEmpty()) {
                return;
            }
            File dir = new File(text);
            // A path that is not an existing directory does not navigate. Instead it beeps and
            // selects the whole text so the user can retype it.
            if (dir.exists() && dir.isDirectory()) {
                // When the folder changes, the chooser fires DIRECTORY_CHANGED_PROPERTY and its
                // listener rewrites txtPath with the absolute path, so a relative entry is
                // replaced by its absolute form.
                chooser.setCurrentDirectory(dir);
            } else {
                Toolkit.getDefaultToolkit().beep();
                txtPath.selectAll();
            }
        };
        txtPath.addActionListener(ev -> goToPath.run());
        btnIr.addActionListener(ev -> goToPath.run());

        // Sincronizar txtPath cuando cambie la carpeta en el chooser
        chooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, evt -> {
            // Runs for every directory change, whether it comes from the chooser's own navigation,
            // the sidebar or goToPath, so the address bar and icon never lag behind.
            File dir = chooser.getCurrentDirectory();
            if (dir != null) {
                txtPath.setText(dir.getAbsolutePath());
                // Actualizar ícono
                try {
                    Icon ic = FileSystemView.getFileSystemView().getSystemIcon(dir);
                    if (ic != null) {
                        lblIcon.setIcon(ic);
                        lblIcon.setText(null);
                    }
                } catch (Exception ignored) {
                }
            }
        });

        JPanel addrPanel = new JPanel(new BorderLayout(6, 0));
        addrPanel.setOpaque(false);
        addrPanel.add(txtPath, BorderLayout.CENTER);
        addrPanel.add(btnIr, BorderLayout.EAST);

        topBar.add(lblIcon, BorderLayout.WEST);
        topBar.add(addrPanel, BorderLayout.CENTER);

        // --- Vista previa (accessory) ---
        final JLabel previewImg = new JLabel(" ", SwingConstants.CENTER);
        // Sized to hold the 200 by 150 scaled preview plus the titled border and padding.
        previewImg.setPreferredSize(new Dimension(220, 170));
        previewImg.setBackground(new Color(250, 250, 252));
        previewImg.setOpaque(true);
        previewImg.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createLineBorder(BORDER_COLOR, 1, true),
                        "Vista previa",
                        TitledBorder.LEFT, TitledBorder.TOP,
                        new Font("Segoe UI", Font.PLAIN, 11), new Color(100, 100, 100)),
                new EmptyBorder(4, 4, 4, 4)));

        chooser.setAccessory(previewImg);
        // Rebuilds the preview on each selection change. A readable image is scaled to exactly 200
        // by 150 pixels and an unreadable one shows Sin vista previa. Any other file shows its
        // name, while no selection or a directory blanks the label.
        chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, evt -> {
            File f = (File) evt.getNewValue();
            if (f != null && f.isFile() && isImageFile(f)) {
                try {
                    // ImageIO devuelve null si no sabe leer el formato (p. ej. WebP): "Sin vista previa".
                    ImageIcon icon = new ImageIcon(javax.imageio.ImageIO.read(f));
                    Image scaled = icon.getImage().getScaledInstance(200, 150, Image.SCALE_SMOOTH);
                    previewImg.setIcon(new ImageIcon(scaled));
                    previewImg.setText(null);
                } catch (Exception ignored) {
                    previewImg.setIcon(null);
                    previewImg.setText("Sin vista previa");
                }
            } else {
                previewImg.setIcon(null);
                previewImg.setText(f != null && f.isFile() ? f.getName() : " ");
            }
        });

        // --- Panel izquierdo: Favoritos ---
        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.setBackground(BG_SIDEBAR);
        leftPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, BORDER_COLOR));

        // Título sección
        JLabel lblPlaces = new JLabel("  Ubicaciones");
        lblPlaces.setFont(new Font("Segoe UI Semibold", Font.PLAIN, 13));
        lblPlaces.setForeground(TEXT_PRIMARY);
        lblPlaces.setBorder(new EmptyBorder(12, 12, 8, 12));
        lblPlaces.setOpaque(true);
        lblPlaces.setBackground(BG_SIDEBAR);
        leftPanel.add(lblPlaces, BorderLayout.NORTH);

        // Lista de lugares comunes
        List<File> places = buildCommonPlaces();
        DefaultListModel<File> placesModel = new DefaultListModel<File>();
        // Only candidates that exist as directories are kept, so a missing Escritorio or Downloads
        // folder simply does not appear.
        for (File f : places) {
            if (f != null && f.exists() && f.isDirectory()) {
                placesModel.addElement(f);
            }
        }

        final JList<File> placesList = new JList<File>(placesModel);
        placesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        placesList.setBackground(BG_SIDEBAR);
        placesList.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        placesList.setCellRenderer(new PlacesRenderer());
        placesList.setFixedCellHeight(32);
        // Navigates once the selection settles. Clicking the entry that is already selected does
        // not change the selection, so it does not navigate again.
        placesList.addListSelectionListener(ev -> {
            if (!ev.getValueIsAdjusting()) {
                File place = placesList.getSelectedValue();
                if (place != null && place.exists() && place.isDirectory()) {
                    chooser.setCurrentDirectory(place);
                }
            }
        });

        JScrollPane spLeft = new JScrollPane(placesList);
        spLeft.setBorder(BorderFactory.createEmptyBorder());
        spLeft.setPreferredSize(new Dimension(190, 400));
        spLeft.getViewport().setBackground(BG_SIDEBAR);
        leftPanel.add(spLeft, BorderLayout.CENTER);

        // --- Split: izquierda + chooser ---
        final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, chooser);
        // A resize weight of 0 gives all extra width to the chooser when the dialog grows, keeping
        // the sidebar at its divider position.
        split.setResizeWeight(0.0);
        split.setDividerLocation(200);
        split.setDividerSize(1);
        split.setBorder(null);

        // --- Resultado mediante referencia mutable ---
        final File[] result = {null};

        // --- Botones: Seleccionar / Cancelar ---
        chooser.addActionListener(evt -> {
            // The chooser's own approve and cancel buttons fire these commands. Only approval can
            // set a result, and both paths dispose the dialog, except when an open dialog rejects
            // a missing file.
            String cmd = evt.getActionCommand();
            if (JFileChooser.APPROVE_SELECTION.equals(cmd)) {
                File f = chooser.getSelectedFile();
                if (f == null && selectionMode == JFileChooser.DIRECTORIES_ONLY) {
                    f = chooser.getCurrentDirectory();
                }
                if (f != null) {
                    // Validar existencia para abrir
                    if (!isSaveDialog && selectionMode == JFileChooser.FILES_ONLY) {
                        if (!f.exists()) {
                            JOptionPane.showMessageDialog(dlg, "El archivo seleccionado no existe.",
                                    "Archivo no encontrado", JOptionPane.WARNING_MESSAGE);
                            return;
                        }
                    }
                    // Guardar: asegurar extensión correcta
                    if (isSaveDialog && filter != null) {
                        // For example, with the extensions png, jpg and jpeg, typing informe
                        // yields informe.png, while foto.JPG is kept as it is.
                        f = ensureExtension(f, filter);
                    }
                    // result is a one-element array because a lambda can only capture effectively
                    // final locals; writing its slot is how this listener hands the file back to
                    // the caller.
                    result[0] = f;
                }
                dlg.dispose();
            } else if (JFileChooser.CANCEL_SELECTION.equals(cmd)) {
                dlg.dispose();
            }
        });

        // ESC para cerrar
        dlg.getRootPane().registerKeyboardAction(
                ev -> dlg.dispose(),
                KeyStroke.getKeyStroke("ESCAPE"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // --- Ensamblar diálogo ---
        dlg.add(topBar, BorderLayout.NORTH);
        dlg.add(split, BorderLayout.CENTER);

        // Opens at 1050 by 650, and the user cannot shrink the dialog below 700 by 450.
        dlg.setSize(1050, 650);
        dlg.setMinimumSize(new Dimension(700, 450));
        // Centred over parent, or on the screen when parent is null.
        dlg.setLocationRelativeTo(parent);

        // Blocks here until a listener or the Escape key disposes the dialog. Cancel and Escape
        // leave result[0] null, so a null return means nothing was chosen.
        dlg.setVisible(true);
        return result[0];
    }

    // ====================== HELPERS ======================
    private static File resolveStartDir(File lastDir) {
        // A null lastDir starts in the user's home. A directory is used as it is; otherwise its
        // parent is used if that exists, so /data/reports/q1.csv opens /data/reports, and anything
        // else falls back to home.
        if (lastDir == null) {
            return new File(System.getProperty("user.home"));
        }
        if (lastDir.isDirectory()) {
            return lastDir;
        }
        File parent = lastDir.getParentFile();
        return (parent != null && parent.exists()) ? parent : new File(System.getProperty("user.home"));
    }

    private static boolean isImageFile(File f) {
        // Lower-casing first makes the match case-insensitive, so Foto.JPG yields jpg and counts
        // as an image. A name with no dot is rejected, while a name such as .png yields png.
        String name = f.getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        return IMAGE_EXTENSIONS.contains(name.substring(dot + 1));
    }

    private static File ensureExtension(File file, FileNameExtensionFilter filter) {
        // Extensions are compared case-insensitively against the file name; the one appended is
        // the filter's first, exactly as the filter spells it.
        String[] exts = filter.getExtensions();
        if (exts == null || exts.length == 0) {
            return file;
        }
        String name = file.getName().toLowerCase();
        for (String ext : exts) {
            if (name.endsWith("." + ext.toLowerCase())) {
                return file;
            }
        }
        // The extension is appended rather than replacing one, so notes.txt under a png filter
        // becomes notes.txt.png.
        return new File(file.getAbsolutePath() + "." + exts[0]);
    }

    /**
     * All candidates are built unconditionally, with English and Spanish folder names side by
     * side, followed by every filesystem root. buildAndShowDialog then drops the ones that are not
     * existing directories.
     */
    private static List<File> buildCommonPlaces() {
        List<File> places = new ArrayList<File>();
        File home = new File(System.getProperty("user.home"));

        // Casa del usuario
        places.add(home);
        places.add(new File(home, "Desktop"));
        places.add(new File(home, "Escritorio"));
        places.add(new File(home, "Documents"));
        places.add(new File(home, "Documentos"));
        places.add(new File(home, "Downloads"));
        places.add(new File(home, "Descargas"));
        places.add(new File(home, "Pictures"));
        places.add(new File(home, "Imagenes"));

        // Unidades del sistema
        for (File root : File.listRoots()) {
            places.add(root);
        }

        return places;
    }

    // ====================== RENDERER ======================
    private static class PlacesRenderer extends DefaultListCellRenderer {

        /**
         * A single FileSystemView per renderer serves the display name and icon of every cell.
         */
        private final FileSystemView fsv = FileSystemView.getFileSystemView();

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass call sets up the default label state; text, icon, font, border and
            // colours are then overridden below.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value instanceof File) {
                File f = (File) value;
                String displayName = fsv.getSystemDisplayName(f);
                // When the system display name is empty, as can happen for a filesystem root, the
                // absolute path is shown instead.
                setText(displayName.isEmpty() ? f.getAbsolutePath() : displayName);

                try {
                    Icon ic = fsv.getSystemIcon(f);
                    setIcon(ic);
                } catch (Exception ignored) {
                }
            }

            // Font and border are reset on every call because the same label instance paints every
            // row.
            setFont(new Font("Segoe UI", Font.PLAIN, 12));
            setBorder(new EmptyBorder(4, 12, 4, 12));

            // Colours are set explicitly for both states, so this palette replaces the look and
            // feel's default selection colours.
            if (isSelected) {
                setBackground(HOVER_BG);
                setForeground(ACCENT);
            } else {
                setBackground(BG_SIDEBAR);
                setForeground(TEXT_PRIMARY);
            }

            return this;
        }
    }

}
