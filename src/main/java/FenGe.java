/*
 * Cuts a stretch out of an audio file by treating byte position as proportional to time. The user
 * opens a file through the 打开 menu item, gives the total length, start and end as minutes, seconds
 * and milliseconds in nine combo boxes, and presses 截取. The button handler turns each triple into
 * milliseconds and starts a thread that skips the bytes before the start and copies the bytes up
 * to the end into a new file beside the source, moving the progress bar as it goes. The menu
 * handler and the copy thread share the file, fileLong and stream fields, so a file must be opened
 * before 截取 does any work.
 */
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FenGe extends JFrame
{
    /**
     * Set by 打开 when the chosen file can be read and cleared when it cannot; while null, 截取 only
     * shows a message.
     */
    File file = null;
    BufferedInputStream in;
    BufferedOutputStream out;
    InputStream is;  
    /**
     * Three groups of three: indices 0–2 hold the total length, 3–5 the start and 6–8 the end,
     * each as milliseconds, minutes, seconds in that order.
     */
    JComboBox[] jc;
    /**
     * Size in bytes taken when the file is opened; the copy uses this value rather than reading
     * the length again.
     */
    long fileLong;

    public FenGe()
    {
        super("音频截取");
        
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); //使用系统的外观
            SwingUtilities.updateComponentTreeUI(getContentPane());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        JMenuBar mb = new JMenuBar();
        final JFileChooser fc = new JFileChooser();
        // The filter matches these extensions without regard to case, and it is added next to the
        // chooser's all-files filter, so other files can still be picked.
        String[] FTypes = {"MP3", "MP4", "AAC", "AC3", "CD", "AIFF", "CUE", "MOD", "Real", "TTA", "WMA"};
        FileNameExtensionFilter filter = new FileNameExtensionFilter("音频文件(MP3,MP4,AAC,AC3,CD,AIFF,CUE,MOD,Real,TTA,WMA)", FTypes);
        fc.addChoosableFileFilter(filter);
        JMenu m1 = new JMenu("文件（F)");
        m1.setMnemonic('F');
        JMenuItem mi1 = new JMenuItem("打开（O）", KeyEvent.VK_O);
        JMenuItem mi2 = new JMenuItem("退出(X)", KeyEvent.VK_X);
        // A range of 0 to 100 lets the copy loop pass its percentage straight to setValue.
        final JProgressBar progressBar = new JProgressBar(0, 100);   //进度条
        progressBar.setStringPainted(true);  //设置显示百分比
        mi2.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                System.exit(0);
            }
        });

        mi1.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int returnVal = fc.showOpenDialog(null);
                // On cancel the previous file and fileLong stay as they were.
                if (returnVal != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null)
                {
                    return;
                }

                file = fc.getSelectedFile();               
                fileLong = file.length();  //获得原文件大小
                try
                {
                    is = new FileInputStream(file.getAbsoluteFile());
                    in = new BufferedInputStream(is);
                    // The stream only shows that the file can be read; 截取 opens its own.
                    in.close();
                    progressBar.setValue(0);
                    JOptionPane.showMessageDialog(null, "读取音频成功！！");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // A file that cannot be read is not taken, so 截取 says that none was read.
                    file = null;
                }
            }
        });
        
        m1.add(mi1);
        m1.add(mi2);
        mb.add(m1);

        jc = new JComboBox[9];
        JButton b = new JButton("截取");
        b.setBounds(220, 180, 58, 25);
        for (int i = 0; i < 9; i++)
        {
            jc[i] = new JComboBox();
            // Indices 0, 3 and 6 are the millisecond boxes with 1000 choices; the others are
            // minutes or seconds with 60.
            if (i == 0 || i == 3 || i == 6)
            {
                // Each item's text equals its index, which lets the 截取 handler read values with
                // getSelectedIndex.
                for (int j = 0; j < 1000; j++)
                {
                    jc[i].addItem(String.valueOf(j));
                }
            }
            else
            {
                for (int j = 0; j < 60; j++)
                {
                    jc[i].addItem(String.valueOf(j));
                }
            }
        }

        JLabel[] l = new JLabel[12];

        Container c = this.getContentPane();
        JPanel p1 = new JPanel();
        l[0] = new JLabel("原音频总时间：");
        l[1] = new JLabel("毫秒");
        l[2] = new JLabel("分");
        l[3] = new JLabel("秒");
        l[4] = new JLabel("   起始时间：");
        l[5] = new JLabel("毫秒");
        l[6] = new JLabel("分");
        l[7] = new JLabel("秒");
        l[8] = new JLabel("   结束时间：");
        l[9] = new JLabel("毫秒");
        l[10] = new JLabel("分");
        l[11] = new JLabel("秒");
        // With no layout manager, every panel, the menu bar and the button need explicit bounds
        // inside the 310-pixel-wide frame.
        c.setLayout(null);

        // Boxes are shown as minutes, seconds, milliseconds, while the array keeps milliseconds
        // first in each group.
        p1.add(l[0]);
        p1.add(jc[1]);
        p1.add(l[2]);
        p1.add(jc[2]);
        p1.add(l[3]);
        p1.add(jc[0]);
        p1.add(l[1]);
        JPanel p2 = new JPanel();
        p2.add(l[4]);
        p2.add(jc[4]);
        p2.add(l[6]);
        p2.add(jc[5]);
        p2.add(l[7]);
        p2.add(jc[3]);
        p2.add(l[5]);

        JPanel p3 = new JPanel();
        p3.add(l[8]);
        p3.add(jc[7]);
        p3.add(l[10]);
        p3.add(jc[8]);
        p3.add(l[11]);
        p3.add(jc[6]);
        p3.add(l[9]);
        p1.setBounds(0, 30, 310, 50);
        p2.setBounds(0, 80, 310, 50);
        p3.setBounds(0, 130, 310, 50);
        mb.setBounds(0, 0, 310, 20);

        JLabel l2 = new JLabel("截取进度：");

        JPanel p4 = new JPanel();
        p4.add(l2);
        p4.add(progressBar);
        p4.setBounds(0, 180, 220, 50);
        c.add(mb);
        c.add(p1);
        c.add(p2);
        c.add(p3);
        c.add(b);
        c.add(p4);
        b.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                if (file == null)
                {
                    JOptionPane.showMessageDialog(null, "未读取任何文件！！！");
                }
                else
                {
                    progressBar.setValue(0);
                    // Each total is ms + minutes * 60000 + seconds * 1000; for example 3 minutes,
                    // 20 seconds and 0 ms gives 200000. The largest choice, 999 minutes 59 seconds
                    // 999 ms, is 59999999, which fits in an int.
                    int s1 = jc[0].getSelectedIndex() + jc[1].getSelectedIndex() * 60 * 1000 + jc[2].getSelectedIndex() * 1000;
                    int s2 = jc[3].getSelectedIndex() + jc[4].getSelectedIndex() * 60 * 1000 + jc[5].getSelectedIndex() * 1000;
                    int s3 = jc[6].getSelectedIndex() + jc[7].getSelectedIndex() * 60 * 1000 + jc[8].getSelectedIndex() * 1000;


                    // The output goes next to the source file with a prefix on the name, and an
                    // existing file of that name is overwritten.
                    File jiequ = new File(file.getParentFile().getAbsoluteFile() + File.separator + "截取—" + file.getName());

                    // The copy runs on its own thread, so the window keeps repainting and the bar
                    // shows the progress. 截取 and 打开 are off until it ends, as both would change
                    // the file and the streams that it uses.
                    b.setEnabled(false);
                    mi1.setEnabled(false);
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                is = new FileInputStream(file.getAbsoluteFile());
                                in = new BufferedInputStream(is);
                                int mm;

                                // 按时间比例跳过起始位置之前的字节
                                for (long i = 0; i < fileLong * s2 / s1; i++)
                                {
                                    // Each read consumes one byte, and the loop runs fileLong * s2
                                    // / s1 times; with the numbers below, 4000000 * 10000 / 200000
                                    // = 200000 bytes are passed over. A start past the data keeps
                                    // reading -1 without stopping.
                                    in.read();
                                }
                                // The output is opened only after the skip, so an error while
                                // skipping creates no new file.
                                OutputStream os = new FileOutputStream(jiequ);
                                out = new BufferedOutputStream(os);

                                // The bytes are the same share of fileLong as (s3 - s2) is of s1,
                                // multiplied before dividing so that nothing is lost to integer
                                // division. For example, 4000000 bytes over 200000 ms with an end of
                                // 30000 ms and a start of 10000 ms copy 4000000 * 20000 / 200000 =
                                // 400000 bytes.
                                long count = fileLong * (s3 - s2) / s1;
                                // When the end is not after the start, count is zero or negative,
                                // the loop does not run and an empty file is written.
                                for (long i = 0; i < count; i++)
                                {
                                    // An end past the data stops at the end of the file, where read
                                    // gives -1.
                                    mm = in.read();
                                    if (mm == -1)
                                    {
                                        break;
                                    }
                                    out.write(mm);
                                    // i stops at count - 1, so (count - 1) * 100 / count + 1 never goes
                                    // past 100, and the last byte shows 100 once count is at least 100.
                                    progressBar.setValue((int) (i * 100 / count) + 1);
                                }

                                // The output is flushed before the input is closed, so every
                                // copied byte reaches the file before the success message.
                                out.flush();
                                in.close();
                                out.close();
                                JOptionPane.showMessageDialog(null, "截取成功！！！");
                            }
                            catch (IOException ex)
                            {
                                // Any IOException from opening, skipping, reading or writing ends
                                // here with this one message.
                                JOptionPane.showMessageDialog(null, "该文件正在使用中，不能正常截取！！！\n请重新截取！");
                            }
                            finally
                            {
                                // After an error the streams are still open; closing a closed one
                                // does nothing.
                                try
                                {
                                    in.close();
                                    if (out != null)
                                    {
                                        out.close();
                                    }
                                }
                                catch (IOException ex)
                                {
                                }
                                // Re-enabling in finally brings 截取 and 打开 back after both success
                                // and error.
                                b.setEnabled(true);
                                mi1.setEnabled(true);
                            }
                        }
                    }).start();

                }
            }
        });

        // The frame is shown first and then sized to 310 by 250, which matches the bounds given to
        // the panels above.
        setVisible(true);
        setResizable(false);
        setBounds(400, 300, 310, 250);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    }

    public static void main(String[] args)
    {
        // The constructor builds the window, wires all three handlers and shows it; nothing else
        // runs here.
        new FenGe();
    }
}
