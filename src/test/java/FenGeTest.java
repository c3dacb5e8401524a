/*
 * Drives the FenGe window through Swing the way a user would and checks the results. Each test
 * starts the program through main, finds the showing frame, then presses menu items and the cut
 * button while the event thread shows modal choosers and message dialogs. A modal dialog would
 * block whoever clicked, so clicks are queued with invokeLater. The test thread then polls the
 * open windows for the dialog, reads its message and closes it. Audio files are random bytes
 * written into the JUnit temp directory, and every frame is disposed after each test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FenGeTest
{
    /**
     * JUnit makes a fresh directory for each test, and the cut output is expected to appear next
     * to its source here.
     */
    @TempDir
    File dir;

    @AfterEach
    void closeWindows() throws Exception
    {
        // Runs on the event thread and waits for it, so old windows are disposed before the next
        // test's start looks for a showing FenGe.
        SwingUtilities.invokeAndWait(() ->
        {
            for (Frame f : Frame.getFrames())
            {
                f.dispose();
            }
        });
    }

    @Test
    void startShowsTheWindow() throws Exception
    {
        FenGe frame = start();
        assertEquals("音频截取", frame.getTitle());
        assertTrue(frame.isVisible());
        item(frame, "打开（O）");
        item(frame, "退出(X)");
        button(frame);
        // Each row shows minutes, seconds, then milliseconds, and an item's index is its value.
        List<JComboBox> boxes = all(frame, JComboBox.class);
        assertEquals(9, boxes.size());
        for (int i = 0; i < 9; i++)
        {
            JComboBox box = boxes.get(i);
            // Only the third box of each row, the milliseconds, has 1000 entries (0 to 999); the
            // other two have 60 (0 to 59).
            assertEquals(i % 3 == 2 ? 1000 : 60, box.getItemCount());
            for (int j = 0; j < box.getItemCount(); j++)
            {
                assertEquals(String.valueOf(j), box.getItemAt(j));
            }
        }
    }

    @Test
    void openReadsTheFileAndResetsTheBar() throws Exception
    {
        FenGe frame = start();
        // Setting the bar to 100 first means a 0 afterwards proves that opening reset it, not that
        // it was never moved.
        SwingUtilities.invokeAndWait(() -> bar(frame).setValue(100));
        File source = source("a.mp3", 1234);
        assertEquals("读取音频成功！！", open(frame, source));
        // fileLong holds the byte length of the chosen file.
        assertEquals(1234, frame.fileLong);
        assertEquals(0, bar(frame).getValue());
    }

    @Test
    void cutWithoutAFileSaysSo() throws Exception
    {
        FenGe frame = start();
        assertEquals("未读取任何文件！！！", click(button(frame)));
        // No file with the cut prefix may appear in the working directory when nothing was opened.
        assertEquals(0, new File(".").list((d, name) -> name.startsWith("截取—")).length);
    }

    @Test
    void cutOfADeletedFileSaysItCannotBeCut() throws Exception
    {
        FenGe frame = start();
        File source = source("gone.mp3", 100);
        open(frame, source);
        // Deleting after opening leaves the frame with a path it can no longer read, which the cut
        // reports as a file in use.
        assertTrue(source.delete());
        assertEquals("该文件正在使用中，不能正常截取！！！\n请重新截取！", click(button(frame)));
    }

    @Test
    void cutCopiesTheBytesInProportionToTheTimes() throws Exception
    {
        FenGe frame = start();
        File source = source("song.mp3", 123457);
        byte[] bytes = Files.readAllBytes(source.toPath());
        open(frame, source);
        // total 1:40.000, start 0:20.250, end 1:05.500, in the order of jc: ms, min, s per row
        times(frame, 0, 1, 40, 250, 0, 20, 500, 1, 5);
        assertEquals("截取成功！！！", click(button(frame)));
        assertEquals(100, bar(frame).getValue());
        File cut = new File(dir, "截取—song.mp3");
        // The start offset is the length scaled by start over total: 123457 × 20250 / 100000 =
        // 25000 after integer division.
        long from = 123457L * 20250 / 100000;
        // The copied span is scaled the same way: 123457 × 45250 / 100000 = 55864, so bytes 25000
        // up to 80864 are expected.
        long to = from + 123457L * (65500 - 20250) / 100000;
        assertArrayEquals(Arrays.copyOfRange(bytes, (int) from, (int) to), Files.readAllBytes(cut.toPath()));

        // With a zero start and the same end, the earlier cut file must be replaced, not appended
        // to, leaving just the first 80864 bytes.
        times(frame, 0, 1, 40, 0, 0, 0, 500, 1, 5);
        assertEquals("截取成功！！！", click(button(frame)));
        assertArrayEquals(Arrays.copyOf(bytes, (int) (123457L * 65500 / 100000)), Files.readAllBytes(cut.toPath()));

        // The window's own thread sees the bar part way while a longer file is copied.
        open(frame, source("long.mp3", 20000000));
        // Total and end both 10 s with start 0 copy the whole 20000000-byte file, long enough to
        // catch the bar between 0 and 100.
        times(frame, 0, 0, 10, 0, 0, 0, 0, 0, 10);
        press(button(frame));
        // An array lets the event-thread lambda hand the bar value back to this thread.
        int[] value = {0};
        // Polls up to 5000 times, about a millisecond apart, until the bar leaves zero.
        for (int tries = 0; tries < 5000 && value[0] == 0; tries++)
        {
            SwingUtilities.invokeAndWait(() -> value[0] = bar(frame).getValue());
            Thread.sleep(1);
        }
        assertTrue(value[0] > 0 && value[0] < 100, "bar at " + value[0]);
        // The success message still appears once the long copy finishes.
        assertEquals("截取成功！！！", message());
    }

    @Test
    void exitEndsWithStatusZero() throws Exception
    {
        FenGe frame = start();
        int[] status = {-1};
        // Records the exit code and throws instead of letting the JVM stop; checkPermission allows
        // everything else, so Swing keeps working.
        System.setSecurityManager(new SecurityManager()
        {
            public void checkPermission(Permission perm)
            {
            }

            public void checkExit(int code)
            {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try
        {
            // The SecurityException thrown inside the event-thread task reaches invokeAndWait
            // wrapped as an InvocationTargetException.
            assertThrows(InvocationTargetException.class, () -> SwingUtilities.invokeAndWait(() -> item(frame, "退出(X)").doClick()));
        }
        finally
        {
            // Removed in finally so that later tests run without the manager even if the assertion
            // fails.
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
    }

    /**
     * Returns the first FenGe that is showing once main returns, or fails; isShowing skips frames
     * already disposed by earlier tests.
     */
    private static FenGe start() throws Exception
    {
        FenGe.main(new String[0]);
        for (Frame f : Frame.getFrames())
        {
            if (f instanceof FenGe && f.isShowing())
            {
                return (FenGe) f;
            }
        }
        return fail("no window");
    }

    /**
     * Sets the nine boxes in jc order on the event thread; values must hold at least nine entries.
     */
    private static void times(FenGe frame, int... values) throws Exception
    {
        SwingUtilities.invokeAndWait(() ->
        {
            for (int i = 0; i < 9; i++)
            {
                frame.jc[i].setSelectedIndex(values[i]);
            }
        });
    }

    private File source(String name, int length) throws Exception
    {
        byte[] bytes = new byte[length];
        // Seeding Random with the length gives the same bytes for the same size on every run.
        new Random(length).nextBytes(bytes);
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** Picks the file in the chooser that 打开 shows and returns the message that follows. */
    static String open(FenGe frame, File file) throws Exception
    {
        // The click is queued rather than run here because the chooser is modal; inDialog then
        // waits for it to show.
        press(item(frame, "打开（O）"));
        JFileChooser chooser = inDialog(JFileChooser.class);
        SwingUtilities.invokeAndWait(() ->
        {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        return message();
    }

    /** Clicks the button and returns the message that it shows. */
    static String click(AbstractButton button) throws Exception
    {
        press(button);
        return message();
    }

    /** Clicks the control once a cut that turned it off has ended. */
    static void press(AbstractButton button) throws Exception
    {
        // Waits with no time limit while a running cut keeps the control disabled.
        while (!button.isEnabled())
        {
            Thread.sleep(10);
        }
        // invokeLater, because doClick opens a modal dialog and would not return until that dialog
        // closed.
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Reads the message dialog that is showing and closes it. */
    static String message() throws Exception
    {
        JOptionPane pane = inDialog(JOptionPane.class);
        String text = String.valueOf(pane.getMessage());
        // Setting the value makes the dialog built around the pane close, which releases the modal
        // call that showed it.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        return text;
    }

    /** Waits for a showing dialog that holds a component of the type and returns that component. */
    static <T extends Component> T inDialog(Class<T> type) throws Exception
    {
        // Tries 600 times at 50 ms each, about 30 seconds, before failing.
        for (int tries = 0; tries < 600; tries++)
        {
            for (Window w : Window.getWindows())
            {
                // Only showing JDialogs are searched, so the main frame and hidden dialogs are
                // ignored.
                List<T> found = w instanceof JDialog && w.isShowing() ? all((JDialog) w, type) : List.of();
                if (!found.isEmpty())
                {
                    return found.get(0);
                }
            }
            Thread.sleep(50);
        }
        return fail("no dialog with " + type.getSimpleName());
    }

    static JMenuItem item(FenGe frame, String text)
    {
        for (JMenu menu : all(frame, JMenu.class))
        {
            // getMenuComponents reaches the items held in the menu's popup, which the menu's own
            // getComponents does not list.
            for (Component c : menu.getMenuComponents())
            {
                if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text))
                {
                    return (JMenuItem) c;
                }
            }
        }
        return fail("no menu item " + text);
    }

    static JButton button(FenGe frame)
    {
        // The cut button is found by its label among all buttons in the frame.
        return all(frame, JButton.class).stream().filter(b -> b.getText().equals("截取")).findFirst().orElseGet(() -> fail("no button 截取"));
    }

    static JProgressBar bar(FenGe frame)
    {
        // Takes the first progress bar in tree order; the frame is expected to hold one.
        return all(frame, JProgressBar.class).get(0);
    }

    /**
     * Searches depth first, adding each component before its children, so results follow tree
     * order; a match that is itself a container is also searched.
     */
    static <T extends Component> List<T> all(Container container, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents())
        {
            if (type.isInstance(c))
            {
                found.add(type.cast(c));
            }
            if (c instanceof Container)
            {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }
}
