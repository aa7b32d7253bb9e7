/*
 * Tests the JetTable Swing window by driving its visible components the way a user would. Each
 * test clicks buttons by their label, picks files in the shown JFileChooser, types into the filter
 * field and reads the resulting JTable. Fixture CSV and zip files are written into a
 * TemporaryFolder, and java.io.tmpdir points at a subfolder of it during each test. Lookups poll
 * every showing window because windows and dialogs appear asynchronously. Every test ends by
 * restoring tmpdir and disposing all windows.
 */
package jet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JetTableTest {
    /**
     * Six columns whose dashes, dots, "€" and "=>" sequences let the tests see which characters
     * the table rewrites and which it keeps.
     */
    private static final String CSV = "Date,Type,Code,Libellé,Montant,Detail\n"
            + "2026-01-02,Ouverture,a.b,Caisse €,10-5,x=>y\n"
            + "2026-01-03,Vente,axb,Ticket 1-2,3-4,p=>q=>r\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String tmpdir;
    /**
     * Created lazily by open and then reused, so a second open in the same test loads into the
     * same window and table.
     */
    private JetTable jetTable;

    @Before
    public void pointTempFolderAtTest() throws Exception {
        tmpdir = System.getProperty("java.io.tmpdir");
        // The redirect puts the temp folder at tmp/tmp, so a "../" escape from it would land in
        // tmp's root, where the zip test looks for it.
        System.setProperty("java.io.tmpdir", tmp.newFolder("tmp").getPath());
    }

    @After
    public void closeWindows() throws Exception {
        System.setProperty("java.io.tmpdir", tmpdir);
        // Disposing on the event thread keeps windows from one test out of the next test's find
        // calls.
        for (Window w : Window.getWindows()) {
            SwingUtilities.invokeAndWait(w::dispose);
        }
    }

    @Test
    public void loginOpensMainWindowOnlyWithTheRightCode() throws Exception {
        // main runs on its own thread so the test thread stays free to poll for the windows it
        // shows.
        new Thread(() -> JetTable.main(new String[0])).start();
        press("1", "2", "9", "c", "Valider");
        // Waits for the error pane, which is disposed below before the second attempt.
        JOptionPane error = find(JOptionPane.class, p -> true);
        assertTrue(find(JLabel.class, l -> "Mot de passe incorrect ".equals(l.getText())).isShowing());
        assertFalse(showing(JetTable.class));
        SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(error)::dispose);

        // This sequence is the one the test expects to open the main window.
        press("c", "c", "1", "2", "3", "6", "6", "6", "Valider");
        assertEquals("Journal d'Évènements Techniques", find(JetTable.class, w -> true).getTitle());
    }

    @Test
    public void csvFillsTableWithDashesTurnedToCommasButInColumn4() throws Exception {
        // Expected, for example: "2026-01-02" becomes "2026,01,02", "Ticket 1-2" becomes "Ticket
        // 1,2", but column 4's "10-5" stays as is.
        JTable table = open(csv("JET.csv", CSV));
        assertEquals(6, table.getColumnCount());
        assertEquals("Libellé", table.getColumnName(3));
        assertEquals(2, table.getRowCount());
        assertEquals("2026,01,02", table.getValueAt(0, 0));
        assertEquals("Caisse €", table.getValueAt(0, 3));
        assertEquals("10-5", table.getValueAt(0, 4));
        assertEquals("Ticket 1,2", table.getValueAt(1, 3));
    }

    @Test
    public void zipArchiveShowsItsJournal() throws Exception {
        JTable table = open(zip("periode.zip", "archive/JET_periode.csv", "Date,Evenement\n2026-02-01,Z\n"));
        assertEquals("Evenement", table.getColumnName(1));
        assertEquals(1, table.getRowCount());
        assertEquals("2026,02,01", table.getValueAt(0, 0));
    }

    @Test
    public void zipWithEntryOutsideTempFolderIsRefused() throws Exception {
        JTable table = open(csv("JET.csv", CSV));
        // The second archive holds a valid journal plus "../tmp-x.csv". The file must not be
        // created, and the table must keep the first CSV's 6 columns and 2 rows, so the whole
        // archive is refused.
        open(zip("evil.zip", "archive/JET_periode.csv", "A,B\n1,2\n", "../tmp-x.csv", "pwned"));
        assertFalse(new File(tmp.getRoot(), "tmp-x.csv").exists());
        assertEquals(6, table.getColumnCount());
        assertEquals(2, table.getRowCount());
    }

    @Test
    public void filterKeepsRowsHoldingTheLiteralText() throws Exception {
        JTable table = open(csv("JET.csv", CSV));
        // "a.b" leaving one row shows literal matching, since a regex dot would also match row 2's
        // "axb".
        filter("a.b");
        assertEquals(1, table.getRowCount());
        assertEquals("a.b", table.getValueAt(0, 2));
        filter("");
        assertEquals(2, table.getRowCount());
    }

    @Test
    public void clickOnFilteredCellShowsItsTextWithLineBreaks() throws Exception {
        JTable table = open(csv("JET.csv", CSV));
        filter("Vente");
        // After filtering, view row 0 is the "Vente" row, whose column 5 holds "p=>q=>r". The
        // click lands 2 pixels inside that cell.
        Rectangle cell = table.getCellRect(0, 5, true);
        // invokeLater rather than invokeAndWait, because the click may open a modal dialog that
        // would keep the call from returning.
        SwingUtilities.invokeLater(() -> {
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                        cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
            }
        });
        // Each "=>" is expected to become a line break.
        assertEquals("p\nq\nr", find(ViewDataDialogue.class, d -> true).getjEditorPane1().getText());
    }

    private JTable open(File file) throws Exception {
        if (jetTable == null) {
            SwingUtilities.invokeAndWait(() -> {
                jetTable = new JetTable();
                jetTable.setVisible(true);
            });
        }
        press("Sélectionner l'archive de periode");
        JFileChooser chooser = find(JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        // Returns only after events already queued on the event thread, including those from the
        // approval, have run.
        SwingUtilities.invokeAndWait(() -> { });
        return search(jetTable, JTable.class, t -> true);
    }

    private void filter(String text) throws Exception {
        // The first text field found depth-first is taken to be the filter field.
        JTextField field = search(jetTable, JTextField.class, f -> true);
        SwingUtilities.invokeAndWait(() -> field.setText(text));
    }

    private File csv(String name, String content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // ISO-8859-15 writes "é" and "€" as single bytes that the application must decode.
        FileUtils.writeStringToFile(file, content, "ISO-8859-15");
        return file;
    }

    /**
     * Arguments alternate entry name and content, and an odd count throws at i + 1.
     */
    private File zip(String name, String... entriesAndContents) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entriesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(entriesAndContents[i]));
                out.write(entriesAndContents[i + 1].getBytes("ISO-8859-15"));
            }
        }
        return file;
    }

    /**
     * Each button is found, waiting up to 10 seconds, and its click is queued on the event thread.
     * The next lookup does not wait for the previous click to run.
     */
    private static void press(String... texts) throws Exception {
        for (String text : texts) {
            JButton button = find(JButton.class, b -> text.equals(b.getText()));
            SwingUtilities.invokeLater(button::doClick);
        }
    }

    /**
     * Unlike find, checks once without waiting.
     */
    private static boolean showing(Class<? extends Component> type) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && search(w, type, c -> true) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls every showing window each 50 ms for up to 10 seconds and returns the first depth-first
     * match. On timeout it throws AssertionError, failing the test.
     */
    private static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() ? search(w, type, test) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        throw new AssertionError("not shown: " + type.getSimpleName());
    }

    /**
     * Depth-first search that tests a component before its children and returns null when nothing
     * matches.
     */
    private static <T extends Component> T search(Component c, Class<T> type, Predicate<T> test) {
        if (type.isInstance(c) && test.test(type.cast(c))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = search(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
