/*
 * Displays a NetBeans window that signs in to Twitter with HTTP Basic authentication, polls the
 * home timeline once a minute on a single scheduler thread and merges the statuses it gets into
 * one list kept in ascending id order. Statuses come from the XML timeline, from status ids
 * scraped out of the HTML friends page on every fifth poll, and from the server's reply to the
 * user's own posts; addStatus is the single entry point that rejects duplicates through the shared
 * id set. The list is shown newest-first in a table and mirrored as nodes under an explorer root
 * so a selected status is published through the lookup. Profile icons are cached by URL in a
 * shared map, which holds a placeholder until the download finishes. State moves between the
 * scheduler thread, posting threads and the event thread, so table refreshes are queued with
 * invokeLater, and the user name, password-or-keyring marker and column visibility are persisted
 * through writeExternal and readExternal in a fixed order.
 */
package ralnolor;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.codec.binary.Base64;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.AlternateRowHighlighter;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterPipeline;
import org.jdesktop.swingx.table.TableColumnExt;
import org.netbeans.api.keyring.Keyring;
import org.openide.ErrorManager;
import org.openide.awt.HtmlBrowser;
import org.openide.awt.Mnemonics;
import org.openide.awt.StatusDisplayer;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Top component which displays the Twitter timeline.
 */
final class TwitterTopComponent extends TopComponent implements ExplorerManager.Provider {

    /**
     * Lazily created singleton; getDefault builds it and ResolvableHelper.readResolve returns it,
     * so window-system deserialization and code lookups end up with the same object.
     */
    private static TwitterTopComponent instance;
    /** path to the icon used by the component and its open action */
    static final String ICON_PATH = "ralnolor/twitterw.png";
    /**
     * Window-system ID returned by preferredID and used by findInstance to locate the opened
     * component.
     */
    private static final String PREFERRED_ID = "TwitterTopComponent";
    /**
     * Parent of one StatusNode per status, appended to by addStatus; it is the explorer's root
     * context, so selecting a child through the explorer updates the lookup created below.
     */
    Node root;

    private TwitterTopComponent() {
        initComponents();
        setName(NbBundle.getMessage(TwitterTopComponent.class, "CTL_TwitterTopComponent"));
        setToolTipText(NbBundle.getMessage(TwitterTopComponent.class, "HINT_TwitterTopComponent"));
        setIcon(Utilities.loadImage(ICON_PATH, true));

        // The lookup built from the explorer and this action map becomes the component's lookup,
        // which publishes the nodes selected by statusSelected.
        ActionMap m = new ActionMap();
        associateLookup(ExplorerUtils.createLookup(explorer, m));
        root = new AbstractNode(new Children.Array());
        explorer.setRootContext(root);

        tableModel = new TwitterTableModel();
        tableStatuses = new JXTable(tableModel);
        // Rows are 32 pixels tall to fit the 32x32 icons produced by loadImage and the loading
        // placeholder.
        tableStatuses.setRowHeight(32);
        tableStatuses.setShowHorizontalLines(false);
        tableStatuses.setShowVerticalLines(false);
        tableStatuses.setColumnControlVisible(true);
        // View row numbers are used directly as list positions through statuses.size() - 1 - row
        // throughout the class, so the table must stay unsorted for that mapping to pick the right
        // status.
        tableStatuses.setSortable(false);
        tableStatuses.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableStatuses.setHighlighters(new HighlighterPipeline(new Highlighter[]{
                    new AlternateRowHighlighter(new Color(224, 255, 255), Color.WHITE, Color.BLACK)}));
        spStatuses.setViewportView(tableStatuses);
        // Every column starts visible; readExternal may overwrite these flags, and
        // formComponentShown applies them on the first show.
        for (int i = 0; i < columnVisibles.length; i++) {
            columnVisibles[i] = true;
        }
        tableStatuses.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events fired while a selection is still changing are skipped, so
                // statusSelected runs once per settled selection.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                int selected = tableStatuses.getSelectedRow();
                if (selected < 0) {
                    return;
                }
                // Table rows are newest first while the list is ascending by id: with three
                // statuses, row 0 reads index 2 and row 2 reads index 0.
                Status s = statuses.get(statuses.size() - 1 - selected);
                statusSelected(s);
            }
        });
        tableStatuses.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                // Only the right mouse button opens the per-status menu.
                if (e.getButton() == java.awt.event.MouseEvent.BUTTON3) {
                    showContextMenu(e);
                }
            }
        });


        // 読み込み中を示すアイコンを作成。
        BufferedImage bi = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics g = bi.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 32, 32);
        g.setColor(Color.BLACK);
        // The placeholder is white with black diagonals every 5 pixels, i = 0, 5, ..., 30, which
        // gives seven pairs of lines; it is stored in images under a URL until loadImage replaces
        // it.
        for (int i = 0; i < 32; i += 5) {
            g.drawLine(i, 0, 32, 32 - i);
            g.drawLine(0, i, 32 - i, 32);
        }
        g.dispose();
        loadingImage = new ImageIcon(bi);

    }

    /**
     * コンテキストメニューを表示。
     * @param e
     */
    void showContextMenu(java.awt.event.MouseEvent e) {
        // テーブルの選択状態を設定。
        int row = tableStatuses.rowAtPoint(e.getPoint());
        // A right click does not select the row in a plain JTable, so the row under the pointer is
        // selected here; the reply and direct-message items read getSelectedRow and therefore act
        // on the clicked status.
        tableStatuses.getSelectionModel().setSelectionInterval(row, row);
        // ポップアップメニューを作成。
        javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
        // The reply and direct-message items are the same instances built in initComponents, so
        // they use the selection set just above.
        menu.add(miReply);
        menu.add(miDirectMessage);
        // 選択されたステータスの文字列を解析。
        Status status = statuses.get(statuses.size() - row - 1);
        String text = status.getText();
        // ユーザプロフィールへのリンク。
        menu.add(new JSeparator());
        // The author is added first, then each @mention in order, and the LinkedHashSet drops
        // repeats: author baz writing "@foo hi @bar @foo" yields baz, foo, bar.
        Pattern p = Pattern.compile("@([-_a-zA-Z0-9]+)");
        Matcher m = p.matcher(text);
        Set<String> screenNames = new LinkedHashSet<String>();
        screenNames.add(status.user.screenName);
        while (m.find()) {
            screenNames.add(m.group(1));
        }
        for (final String screenName : screenNames) {
            // The item's text is the profile URL; the listener reads it back through
            // getActionCommand, which for a menu item defaults to the item's text.
            JMenuItem mi = new JMenuItem("http://twitter.com/" + screenName);
            mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    String url = ae.getActionCommand();
                    try {
                        HtmlBrowser.URLDisplayer.getDefault().showURL(new URL(url));
                    } catch (MalformedURLException ex) {
                        printStatus("Wrong URL " + url);
                    }
                }
            });
            // キャッシュ済みであればアイコンを取り出して設定。
            if (imageUrl.containsKey(screenName)) {
                // まずRGBイメージを作る。
                BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
                // 描き込む。
                Graphics2D g = (Graphics2D) bi.getGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The cached 32x32 icon, or the placeholder if its download has not finished, is
                // scaled to 16x16 for the menu.
                g.drawImage(images.get(imageUrl.get(screenName)).getImage(), 0, 0, 16, 16, this);
                g.dispose();
                mi.setIcon(new ImageIcon(bi));
            }
            menu.add(mi);
        }
        // URLへのリンク。
        p = Pattern.compile("https?:\\/\\/[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+");
        m = p.matcher(text);
        // The separator is added only before the first link, so a status without links ends the
        // menu after the profile items.
        boolean first = true;
        while (m.find()) {
            if (first) {
                menu.add(new JSeparator());
                first = false;
            }
            JMenuItem mi = new JMenuItem(m.group(0));
            mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    String url = ae.getActionCommand();
                    try {
                        HtmlBrowser.URLDisplayer.getDefault().showURL(new URL(url));
                    } catch (MalformedURLException ex) {
                        printStatus("Wrong URL");
                    }
                }
            });
            menu.add(mi);
        }
        // ポップアップ表示。
        menu.show(tableStatuses, e.getX(), e.getY());
    }

    /**
     * Read-only view over the shared statuses list with columns icon, screen name, text and time,
     * each row reversed into list order.
     */
    private class TwitterTableModel extends AbstractTableModel {

        public Class<?> getColumnClass(int columnIndex) {
            // Declaring column 0 as ImageIcon makes the table draw it as an icon instead of its
            // string form; the array length must match columnNames.
            return (new Class[]{ImageIcon.class, String.class, String.class, String.class})[columnIndex];
        }

        public int getColumnCount() {
            return columnNames.length;
        }
        /**
         * Four headers taken from the resource bundle; this count also fixes getColumnCount and
         * matches the four entries of columnVisibles.
         */
        String[] columnNames = new String[]{
            NbBundle.getMessage(TwitterTopComponent.class, "TABLE_COLUMN_ICON"),
            NbBundle.getMessage(TwitterTopComponent.class, "TABLE_COLUMN_NAME"),
            NbBundle.getMessage(TwitterTopComponent.class, "TABLE_COLUMN_MESSAGE"),
            NbBundle.getMessage(TwitterTopComponent.class, "TABLE_COLUMN_TIME")
        };

        @Override
        public String getColumnName(int columnIndex) {
            return columnNames[columnIndex];
        }

        public int getRowCount() {
            return statuses.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            // Same reversal as the selection listener: row 0 is the last, highest-id element.
            Status s = statuses.get(statuses.size() - rowIndex - 1);
            switch (columnIndex) {
                case 0:
                    // Returns the placeholder while the icon is loading and the finished icon
                    // afterwards; a URL with no entry gives null.
                    return images.get(s.user.profileImageUrl);
                case 1:
                    return s.user.screenName;
                case 2:
                    return s.getText();
                case 3:
                    // Only hours and minutes are shown, in the JVM's default time zone;
                    // statusSelected formats the full text on selection.
                    return new SimpleDateFormat("HH:mm").format(s.getCreateDate());
            }
            return null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }
    ExplorerManager explorer = new ExplorerManager();

    public ExplorerManager getExplorerManager() {
        return explorer;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Two cards are built: the login form added as card2 and the timeline added as card3;
        // CardLayout shows the first added card, so the login form appears until login calls
        // last() and logout calls first().
        pmUser = new javax.swing.JPopupMenu();
        miReply = new javax.swing.JMenuItem();
        miDirectMessage = new javax.swing.JMenuItem();
        separator = new javax.swing.JSeparator();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        pfPass = new javax.swing.JPasswordField();
        txtUser = new javax.swing.JTextField();
        btnLogin = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        taMessage = new javax.swing.JTextArea();
        btnPost = new javax.swing.JButton();
        spStatuses = new javax.swing.JScrollPane();
        btnLogout = new javax.swing.JButton();

        miReply.setMnemonic('r');
        // setLocalizedText takes the character after the ampersand as the mnemonic and strips the
        // marker from the label.
        org.openide.awt.Mnemonics.setLocalizedText(miReply, "返信(&R)");
        miReply.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                miReplyActionPerformed(evt);
            }
        });
        pmUser.add(miReply);

        miDirectMessage.setMnemonic('m');
        org.openide.awt.Mnemonics.setLocalizedText(miDirectMessage, "ダイレクトメッセージ(&M)");
        miDirectMessage.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                miDirectMessageActionPerformed(evt);
            }
        });
        pmUser.add(miDirectMessage);
        pmUser.add(separator);

        setLayout(new java.awt.CardLayout());

        // Column widths depend on the table's real width, which is known only once the component
        // is shown, so sizing runs from this listener.
        addComponentListener(new java.awt.event.ComponentAdapter() {

            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, "ユーザー名");

        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, "パスワード");

        // Pressing Enter in the password or user field triggers the same path as the login button.
        pfPass.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pfPassActionPerformed(evt);
            }
        });

        txtUser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtUserActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(btnLogin, "ログイン");
        btnLogin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLoginActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, "Ralnolor b06");

        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jPanel1Layout.createSequentialGroup().addContainerGap().add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jPanel1Layout.createSequentialGroup().add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jLabel1).add(jLabel2)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(pfPass, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 319, Short.MAX_VALUE).add(txtUser, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 319, Short.MAX_VALUE))).add(org.jdesktop.layout.GroupLayout.TRAILING, btnLogin).add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel3)).addContainerGap()));
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jPanel1Layout.createSequentialGroup().addContainerGap().add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(jLabel1).add(txtUser, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(jLabel2).add(pfPass, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(btnLogin).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 196, Short.MAX_VALUE).add(jLabel3).addContainerGap()));

        // Added first, so this login panel is the card that CardLayout.first shows.
        add(jPanel1, "card2");

        taMessage.setColumns(20);
        taMessage.setLineWrap(true);
        taMessage.setRows(5);
        jScrollPane2.setViewportView(taMessage);

        btnPost.setMnemonic('p');
        org.openide.awt.Mnemonics.setLocalizedText(btnPost, "投稿(&P)");
        btnPost.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPostActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(btnLogout, "ログアウト");
        btnLogout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLogoutActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup().addContainerGap().add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING).add(org.jdesktop.layout.GroupLayout.LEADING, spStatuses, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE).add(jPanel2Layout.createSequentialGroup().add(jScrollPane2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 298, Short.MAX_VALUE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(btnPost)).add(btnLogout)).addContainerGap()));
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup().addContainerGap().add(btnLogout).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(spStatuses, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 208, Short.MAX_VALUE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING).add(btnPost).add(jScrollPane2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 39, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addContainerGap()));

        // Added last, so this timeline panel is the card that CardLayout.last shows after a
        // successful login.
        add(jPanel2, "card3");
    }

    /**
     * Does nothing without a selected row; otherwise the prefix goes at position 0 whatever the
     * caret, so typing "hello" and then choosing the item for foo gives "d foo hello".
     */
    private void miDirectMessageActionPerformed(java.awt.event.ActionEvent evt) {
        int sel = tableStatuses.getSelectedRow();
        if (sel < 0) {
            return;
        }
        Status s = statuses.get(statuses.size() - sel - 1);
        taMessage.insert("d " + s.user.screenName + " ", 0);
        taMessage.requestFocus();
    }

    private void miReplyActionPerformed(java.awt.event.ActionEvent evt) {
        int sel = tableStatuses.getSelectedRow();
        if (sel < 0) {
            return;
        }
        Status s = statuses.get(statuses.size() - sel - 1);
        // The mention goes in at the caret, so with the caret after "hi " the text becomes "hi
        // @foo ".
        taMessage.insert("@" + s.user.screenName + " ", taMessage.getCaretPosition());
        taMessage.requestFocus();
    }

    private void btnLogoutActionPerformed(java.awt.event.ActionEvent evt) {
        // Logging out stops polling, blanks the in-memory password and removes its keyring entry;
        // writeExternal then stores an empty password, so the next start neither reads the keyring
        // nor logs in.
        sf.cancel(false);
        sf = null;
        pass = "";
        Keyring.delete(KEYRING_KEY + user);
        CardLayout card = (CardLayout) getLayout();
        // Returning to the login card puts the user field in focus for a new sign-in.
        card.first(this);
        txtUser.requestFocus();
        return;
    }

    private void pfPassActionPerformed(java.awt.event.ActionEvent evt) {
        btnLoginActionPerformed(evt);
    }

    private void txtUserActionPerformed(java.awt.event.ActionEvent evt) {
        btnLoginActionPerformed(evt);
    }

    private void btnPostActionPerformed(java.awt.event.ActionEvent evt) {
        // The area is cleared even when the text is empty, and whitespace-only input returns
        // before anything is posted.
        String txt = taMessage.getText().trim();
        taMessage.setText("");
        if (txt.length() == 0) {
            return;
        }
        post(txt);
    }

    private void btnLoginActionPerformed(java.awt.event.ActionEvent evt) {
        // The password is copied out of the field and the field is cleared before login checks the
        // credentials over the network on this calling thread.
        user = txtUser.getText();
        pass = new String(pfPass.getPassword());
        pfPass.setText("");
        login();
    }
    /**
     * Cleared by formComponentShown so the column layout is applied only on the first show.
     */
    boolean firstShow = true;
    private javax.swing.JButton btnLogin;
    private javax.swing.JButton btnLogout;
    JButton btnPost;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JMenuItem miDirectMessage;
    private javax.swing.JMenuItem miReply;
    private javax.swing.JPasswordField pfPass;
    private javax.swing.JPopupMenu pmUser;
    private javax.swing.JSeparator separator;
    private javax.swing.JScrollPane spStatuses;
    private javax.swing.JTextArea taMessage;
    private javax.swing.JTextField txtUser;
    AbstractTableModel tableModel;
    /**
     * Newest creation time seen by showStatuses; getStatus derives its since parameter from it.
     */
    Date lastUpdate;

    private void formComponentShown(java.awt.event.ComponentEvent evt) {
        if (!firstShow) {
            return;
        }
        firstShow = false;
        // カラムのサイズを設定。
        TableColumnModel col = tableStatuses.getColumnModel();
        // Automatic resizing is off while the fixed widths are set, so the sizes are not
        // redistributed between settings; it is turned back on afterwards.
        tableStatuses.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
        col.getColumn(0).setPreferredWidth(32);
        col.getColumn(0).setResizable(false);
        col.getColumn(0).setMaxWidth(32);
        col.getColumn(0).setMinWidth(32);
        col.getColumn(1).setPreferredWidth(64);
        col.getColumn(1).setMaxWidth(64);
        col.getColumn(1).setMinWidth(64);
        col.getColumn(1).setResizable(false);
        // The message column takes what is left after the icon, name and time columns: a table 400
        // pixels wide gives 400 - 32 - 64 - 48 = 256.
        col.getColumn(2).setPreferredWidth(tableStatuses.getWidth() - 32 - 64 - 48);
        col.getColumn(3).setPreferredWidth(48);
        col.getColumn(3).setMaxWidth(48);
        col.getColumn(3).setMinWidth(48);
        col.getColumn(3).setResizable(false);
        tableStatuses.setAutoResizeMode(JXTable.AUTO_RESIZE_LAST_COLUMN);
        // getColumns(true) also lists hidden columns, so index i lines up with the flag for the
        // same column that readExternal restored.
        List l = tableStatuses.getColumns(true);
        for (int i = 0; i < l.size(); i++) {
            Object o = l.get(i);
            if (!(o instanceof TableColumnExt)) {
                continue;
            }
            TableColumnExt column = (TableColumnExt) o;
            column.setVisible(columnVisibles[i]);
        }
    }

    /**
     * Gets default instance. Do not use directly: reserved for *.settings files only,
     * i.e. deserialization routines; otherwise you could get a non-deserialized instance.
     * To obtain the singleton instance, use {@link #findInstance}.
     */
    public static synchronized TwitterTopComponent getDefault() {
        // Synchronized with findInstance, so concurrent first calls build only one instance.
        if (instance == null) {
            instance = new TwitterTopComponent();
        }
        return instance;
    }

    /**
     * Obtain the TwitterTopComponent instance. Never call {@link #getDefault} directly!
     */
    public static synchronized TwitterTopComponent findInstance() {
        // A component registered under the preferred ID is preferred, since the window system may
        // have created and restored it; the fallbacks log a warning and return the singleton.
        TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
        if (win == null) {
            ErrorManager.getDefault().log(ErrorManager.WARNING, "Cannot find Twitter component. It will not be located properly in the window system.");
            return getDefault();
        }
        if (win instanceof TwitterTopComponent) {
            return (TwitterTopComponent) win;
        }
        ErrorManager.getDefault().log(ErrorManager.WARNING, "There seem to be multiple components with the '" + PREFERRED_ID + "' ID. That is a potential source of errors and unexpected behavior.");
        return getDefault();
    }
    /**
     * Ids of every status in the list; addStatus uses it to reject duplicates and the fetchers use
     * it to skip statuses they already have.
     */
    Set<Long> ids = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Kept in ascending id order by addStatus and read in reverse by the table, the context menu
     * and the selection handlers.
     */
    List<Status> statuses = Collections.synchronizedList(new ArrayList<Status>());
    /**
     * Maps a profile image URL to its icon; a key is present once a load has started, holding the
     * placeholder until loadImage replaces it, so each URL is fetched only when no key exists yet.
     */
    Map<String, ImageIcon> images = Collections.synchronizedMap(new HashMap<String, ImageIcon>());
    /**
     * Maps a screen name to the profile image URL from that user's most recently added status; the
     * context menu uses it to find icons.
     */
    Map<String, String> imageUrl = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Credentials sent by getConn on every request; an empty password means logged out.
     */
    String user = "";
    String pass = "";
    ImageIcon loadingImage = null;
    JXTable tableStatuses;
    /**
     * Handle of the repeating poll task, or null when no poll is scheduled; start, logout and
     * componentClosed replace or cancel it.
     */
    ScheduledFuture sf;
    /**
     * A single thread runs the polls, so getStatus and getStatusFromHtml never overlap each other;
     * posting uses its own threads.
     */
    ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();

    @Override
    public int getPersistenceType() {
        // PERSISTENCE_ALWAYS makes the window system save the component through writeExternal and
        // restore it through readExternal.
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    /**
     * 画面表示時の処理。
     */
    public void componentOpened() {
        txtUser.requestFocus();
        // Automatic login happens only when both a user name and a password were restored, the
        // latter from the settings or the keyring.
        if (user == null || user.length() == 0 || pass == null || pass.length() == 0) {
            return;
        }
        login();
    }

    /**
     * 画面非表示時には同期を中止。
     */
    public void componentClosed() {
        // cancel(false) lets a poll that is already running finish while keeping it from running
        // again.
        if (sf != null) {
            sf.cancel(false);
            sf = null;
        }
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }

    final static class ResolvableHelper implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The serialized form of the component resolves to the singleton instead of a new
         * instance.
         */
        public Object readResolve() {
            return TwitterTopComponent.getDefault();
        }
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        super.writeExternal(oo);
        // The writes must stay in the order readExternal reads them: user, password slot, then one
        // visibility flag per column.
        oo.writeObject(user);
        // パスワードは設定ファイルに書かず、ログイン時にキーリングに保存。(ログアウト中は空文字列)
        oo.writeObject(pass.length() == 0 ? pass : null);
        // One flag is written per column, hidden ones included; a column that is not a
        // TableColumnExt is recorded as visible.
        for (Object o : tableStatuses.getColumns(true)) {
            if (!(o instanceof TableColumnExt)) {
                oo.writeObject(true);
                continue;
            }
            TableColumnExt column = (TableColumnExt) o;
            oo.writeObject(column.isVisible());
        }
    }
    boolean[] columnVisibles = new boolean[4];
    static final String KEYRING_KEY = "ralnolor.TwitterTopComponent.pass.";

    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        super.readExternal(oi);
        user = (String) oi.readObject();
        // When the slot is null, the password is read from the keyring under KEYRING_KEY plus the
        // user name; a missing entry gives an empty string, which leaves the component logged out.
        pass = (String) oi.readObject();
        if (pass == null) {
            char[] saved = Keyring.read(KEYRING_KEY + user);
            pass = saved != null ? new String(saved) : "";
        }
        // Exactly four flags are read to fill columnVisibles; a null flag leaves its column
        // visible.
        for (int i = 0; i < columnVisibles.length; i++) {
            columnVisibles[i] = true;
            Boolean b = (Boolean) oi.readObject();
            if (b == null) {
                continue;
            }
            columnVisibles[i] = b;
        }
    }

    /**
     * ステータス行に表示。
     * @param text
     */
    void printStatus(String text) {
        // Every message is prefixed "Twitter:" in the IDE status line.
        StatusDisplayer.getDefault().setStatusText("Twitter:" + text);
    }

    /**
     * Checks the credentials first; only on success does it store the password, switch to the
     * timeline card and start polling, so any failure leaves the login form showing.
     */
    void login() {
        // パスワードの間違いを確認。
        try {
            HttpURLConnection con = getConn("http://twitter.com/account/verify_credentials");
            InputStream is = con.getInputStream();
            BufferedReader bur = new BufferedReader(new InputStreamReader(is));
            // Only the first line of the body is read; it must be exactly "Authorized".
            String ret = bur.readLine();
            // getInputStream above throws an IOException for error statuses, so those end in the
            // login-failed branch, while this check rejects other non-200 replies.
            int code = con.getResponseCode();
            con.disconnect();
            if (code != 200 || !"Authorized".equals(ret)) {
                printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_WRONG_PASS"));
                // Clearing the wrong password keeps componentOpened from trying it again.
                pass = "";
                return;
            }
        } catch (MalformedURLException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_LOGIN_FAILED"));
            return;
        } catch (IOException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_LOGIN_FAILED"));
            return;
        }
        // 次回起動時のログインのため、パスワードをキーリングに保存。
        Keyring.save(KEYRING_KEY + user, pass.toCharArray(), "Twitter");
        // 1分ごとにステータスを読み込む。
        CardLayout lay = (CardLayout) getLayout();
        lay.last(this);
        taMessage.requestFocus();
        start();
    }

    void start() {
        // Any earlier task is cancelled so that logging in again does not leave two polls running.
        if (sf != null) {
            sf.cancel(false);
        }
        sf = ses.scheduleWithFixedDelay(new Runnable() {

            // Starting the counter at 5 makes the first run also scrape: run 1 raises it to 6 and
            // resets it to 0, runs 2 to 5 reach 1 to 4, and run 6 reaches 5 and scrapes again, so
            // every fifth run scrapes.
            int count = 5;

            public void run() {
                getStatus();
                ++count;
                if (count >= 5) {
                    getStatusFromHtml();
                    count = 0;
                }
            }
        }, 0, 1, TimeUnit.MINUTES);
    }

    void getStatus() {
        try {
            // The context is built from the package name, which JAXB resolves through an
            // ObjectFactory or jaxb.index in that package.
            JAXBContext jaxb = JAXBContext.newInstance("ralnolor", this.getClass().getClassLoader());
            //ステータスの読み込み。
            Date d;
            // When statuses exist, the window starts 60000 ms (one minute) before the newest
            // creation time seen, and the overlap is filtered out by the id set; otherwise it
            // reaches back 86400000 ms (one day).
            if (statuses.size() > 0 && lastUpdate != null) {
                d = new Date(lastUpdate.getTime() - 60000);
            } else {
                d = new Date(System.currentTimeMillis() - 86400000);
            }
            // English day and month names are forced through Locale.US and the time is given in
            // GMT; the formatted text is URL-encoded for the query string.
            DateFormat daf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
            daf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dt = URLEncoder.encode(daf.format(d), "utf-8");
            // ステータスを取得しアンマーシャリング。
            HttpURLConnection conn = getConn("http://twitter.com/statuses/friends_timeline.xml?since=" + dt);
            InputStream is = conn.getInputStream();
            // The body's root element is statuses, bound to Statuses with one Status per child
            // element.
            Statuses sts = (Statuses) jaxb.createUnmarshaller().unmarshal(is);
            conn.disconnect();
            showStatuses(sts.statusList);
        } catch (FileNotFoundException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_GET_LOG"));
            ex.printStackTrace();
        } catch (MalformedURLException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_WRONG_URL"));
        } catch (IOException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_NETWORK_ERROR"));
            ex.printStackTrace();
        } catch (JAXBException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_XML"));
            ex.printStackTrace();
        }
    }

    /**
     * Collects status ids from the user's HTML friends page, fetches each unknown one as XML and
     * then loads any new profile icons.
     */
    void getStatusFromHtml() {
        // まず読み込むステータスの数字を取得。
        List<Long> loadingIds = new ArrayList<Long>();
        try {
            HttpURLConnection con = getConn("http://twitter.com/" + user + "/with_friends");
            InputStream is = con.getInputStream();
            BufferedReader bur = new BufferedReader(new InputStreamReader(is));
            String str;
            // <li id="status_なんとかかんとか" ... という部分を探す。
            Pattern p = Pattern.compile("status_([0-9]+)");
            while ((str = bur.readLine()) != null) {
                Matcher m = p.matcher(str);
                if (!m.find()) {
                    continue;
                }
                String idstr = m.group(1);
                try {
                    long id = Long.parseLong(idstr);
                    loadingIds.add(id);
                } catch (NumberFormatException ex) {
                }
            }
            is.close();
            con.disconnect();
        } catch (MalformedURLException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_WRONG_URL"));
            return;
        } catch (IOException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_NETWORK_ERROR"));
            ex.printStackTrace();
            return;
        }
        // 各ステータスを読み込み。
        Set<String> loading = new HashSet<String>();
        JAXBContext jaxb;
        try {
            jaxb = JAXBContext.newInstance("ralnolor", this.getClass().getClassLoader());
        } catch (JAXBException ex) {
            printStatus("JAXB Error.");
            return;
        }
        // Ids are visited from the last one found on the page back to the first.
        for (int i = 0; i < loadingIds.size(); i++) {
            long id = loadingIds.get(loadingIds.size() - i - 1);
            // Known ids are skipped before any network request.
            if (ids.contains(id)) {
                continue;
            }
            // 読み込んだIDがステータスにまだない場合。
            Status s = null;
            try {
                try {
                    // The first try reads the status without credentials, straight from the URL.
                    URL u = new URL("http://twitter.com/statuses/show/" + id + ".xml");
                    s = (Status) jaxb.createUnmarshaller().unmarshal(u);
                } catch (MalformedURLException ex) {
                    printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_WRONG_URL"));
                } catch (IOException ex) {
                    printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_NETWORK_ERROR"));
                } catch (JAXBException ex) {
                    // URLから直接読めなかった場合は認証付きの接続で再取得。
                    try {
                        HttpURLConnection con = getConn("http://twitter.com/statuses/show/" + id + ".xml");
                        InputStream is = con.getInputStream();
                        s = (Status) jaxb.createUnmarshaller().unmarshal(is);
                        is.close();
                        con.disconnect();
                    } catch (IOException e) {
                        printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_NETWORK_ERROR"));
                        e.printStackTrace();
                    }
                }
            } catch (JAXBException ex) {
                printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_XML") + ex.getMessage());
                ex.printStackTrace();
            }
            // s stays null when every attempt failed; the id set is checked again using the id
            // inside the response, since a posting thread may have added the same status in the
            // meantime.
            if (s == null || ids.contains(s.id)) {
                continue;
            }
            addStatus(s);
            // The placeholder is stored at once so the table can show a row for the status before
            // its icon is fetched.
            if (!images.containsKey(s.user.profileImageUrl)) {
                images.put(s.user.profileImageUrl, loadingImage);
                loading.add(s.user.profileImageUrl);
            }
            // The refresh is queued on the event thread once per added status.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    tableModel.fireTableDataChanged();
                }
            });
        }
        // イメージを読み込み。
        for (String url : loading) {
            loadImage(url);
        }
    }

    /**
     * Downloads the image, scales it to 32x32 and stores it under its URL, then refreshes the
     * table; on failure the placeholder stays, and because the key exists the URL is not fetched
     * again.
     */
    void loadImage(String url) {
        try {
            Image img = ImageIO.read(new URL(url));
            // TYPE_INT_RGB has no alpha, so the area is first filled white and transparent parts
            // of the source end up white.
            Image bi = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = (Graphics2D) bi.getGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 32, 32);
            g.drawImage(img, 0, 0, 32, 32, null);
            g.dispose();
            synchronized (images) {
                images.put(url, new ImageIcon(bi));
            }
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    tableModel.fireTableDataChanged();
                }
            });
        } catch (MalformedURLException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_WRONG_IMAGE_URL") + url);
        } catch (IOException ex) {
            printStatus(url + NbBundle.getMessage(TwitterTopComponent.class, "ERROR_IMAGE_FAILED"));
        }
    }

    /**
     * ステータスリストを表示。
     * @param sts
     */
    void showStatuses(List<Status> sts) {
        // Adds the statuses from one timeline reply, records the newest creation time, then
        // refreshes the table and fetches icons only when something new was added.
        int i;
        int count = 0;
        if (sts == null || sts.size() == 0) {
            return;
        }
        Set<String> loading = new HashSet<String>();
        // Runs from the last element to the first, and lastUpdate is advanced even by statuses
        // that turn out to be duplicates.
        for (i = sts.size() - 1; i >= 0; i--) {
            Status s = sts.get(i);
            if (lastUpdate == null || lastUpdate.before(s.getCreateDate())) {
                lastUpdate = s.getCreateDate();
            }
            if (ids.contains(s.id)) {
                continue;
            }
            addStatus(s);
            ++count;
            if (!images.containsKey(s.user.profileImageUrl)) {
                images.put(s.user.profileImageUrl, loadingImage);
                loading.add(s.user.profileImageUrl);
            }
        }
        // A reply with only known statuses causes no refresh and no image loading.
        if (count == 0) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                tableModel.fireTableDataChanged();
            }
        });
        for (String url : loading) {
            loadImage(url);
        }
    }

    /**
     * twitterにPostする。
     * @param message
     */
    void post(final String message) {
        // The request runs on its own thread; the button is disabled before start and re-enabled
        // on the event thread in the finally block, whatever the outcome.
        Thread th = new Thread() {

            @Override
            public void run() {
                try {
                    // HTTPコネクションを取得。
                    HttpURLConnection con = getConn("http://twitter.com/statuses/update.xml");
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    OutputStream o = con.getOutputStream();
                    // The body is form-encoded: "a b&c" becomes "status=a+b%26c&source=Ralnolor".
                    String data = "status=" + URLEncoder.encode(message, "UTF-8");
                    data += "&source=Ralnolor";
                    o.write(data.getBytes());
                    o.close();
                    InputStream is = con.getInputStream();
                    //unmarshal.
                    JAXBContext jaxb = JAXBContext.newInstance("ralnolor", this.getClass().getClassLoader());
                    // The server answers with the created status, which is added like any polled
                    // one.
                    Status s = (Status) jaxb.createUnmarshaller().unmarshal(is);
                    con.disconnect();
                    // A poll may already have added this status, in which case nothing more is
                    // done.
                    if (ids.contains(s.id)) {
                        return;
                    }
                    addStatus(s);
                    tableModel.fireTableDataChanged();
                    // Whether the icon was known is recorded before the placeholder goes in, so
                    // the image is fetched only when no entry existed.
                    boolean loaded = images.containsKey(s.user.profileImageUrl);
                    if (!loaded) {
                        images.put(s.user.profileImageUrl, loadingImage);
                    }
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            tableModel.fireTableDataChanged();
                        }
                    });
                    if (!loaded) {
                        loadImage(s.user.profileImageUrl);
                    }
                } catch (MalformedURLException ex) {
                    printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_WRONG_URL_FOR_POST"));
                } catch (JAXBException ex) {
                    printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_RESPONSE_XML"));
                } catch (IOException ex) {
                    printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_POST_FAILED"));
                } finally {
                    SwingUtilities.invokeLater(new Runnable() {


                        public void run() {
                            btnPost.setEnabled(true);
                        }
                    });
                }
            }
        };
        btnPost.setEnabled(false);
        th.start();


    }

    /**
     * ステータスを追加。
     * @param s
     */
    synchronized void addStatus(Status s) {
        // ids.add returns false for an id already present, so a duplicate changes neither the list
        // nor the nodes.
        if (!ids.add(s.id)) {
            return;
        }
        imageUrl.put(s.user.screenName, s.user.profileImageUrl);
        // 常に一番上に表示する。つまり数字が並んでいる順にaddする。
        int i;
        // Scans from the end for the last element with a smaller id and inserts after it: [10, 20,
        // 30] plus 25 gives [10, 20, 25, 30].
        for (i = statuses.size(); i > 0; i--) {
            if (statuses.get(i - 1).id < s.id) {
                statuses.add(i, s);
                break;
            }
        }
        // i reaches 0 only when no element has a smaller id, for example adding 5 to [10, 20], so
        // the status goes to the front.
        if (i == 0) {
            statuses.add(0, s);
        }
        // ノードを追加。
        s.node = new StatusNode(s);
        root.getChildren().add(new Node[]{s.node});
    }

    /**
     * 接続を行う。
     * @param url
     * @return
     * @throws java.net.MalformedURLException
     * @throws java.io.IOException
     */
    HttpURLConnection getConn(String url) throws MalformedURLException, IOException {
        // Returns the connection unopened, so callers can still set the method and output before
        // any I/O.
        URL u = new URL(url);
        HttpURLConnection con = (HttpURLConnection) u.openConnection();
        // Basic credentials are the base64 of "user:pass" in the platform's default charset: user
        // a and password b give "YTpi".
        String s = user + ":" + pass;
        String b64 = new String(Base64.encodeBase64(s.getBytes()));
        con.setRequestProperty("Authorization", "Basic " + b64);
        // クライアント情報を設定
        con.setRequestProperty("User-Agent", "Ralnolor");
        con.setRequestProperty("X-Twitter-Client", "Ralnolor");
        con.setRequestProperty("X-Twitter-Client-Version", "0.1");
        return con;
    }

    /**
     * 選択されたステータスのノードを選択し、ステータス行に表示。
     * @param s
     */
    private void statusSelected(Status s) {
        try {
            // If the selection change is vetoed, the status-line text is skipped as well, since
            // both calls share the try.
            explorer.setSelectedNodes(new Node[]{s.node});
            // %<tM reuses the date argument of %tH, giving text such as "[foo] hello (09:05)".
            printStatus(String.format("[%s] %s (%tH:%<tM)", s.user.screenName, s.getText(), s.getCreateDate()));
        } catch (PropertyVetoException ex) {
        }
    }

    /**
     * ステータスを表すノード。
     */
    public class StatusNode extends AbstractNode {

        Status status;

        StatusNode(Status s) {
            // Status nodes are leaves with no children.
            super(Children.LEAF);
            status = s;
            setDisplayName(String.format(NbBundle.getMessage(
                    TwitterTopComponent.class, "PROP_TITLE_STATUS"), status.user.screenName));
        }

        @Override
        protected Sheet createSheet() {
            // The default properties set is created only if the inherited sheet lacks one; the
            // status fields go there and the user fields into a second set named "user".
            Sheet s = super.createSheet();
            Sheet.Set ps = s.get(Sheet.PROPERTIES);
            if (ps == null) {
                ps = Sheet.createPropertiesSet();
                ps.setDisplayName(NbBundle.getMessage(TwitterTopComponent.class, "PROP_SEG_STATUS"));
                ps.setName(Sheet.PROPERTIES);
                ps.setShortDescription(NbBundle.getMessage(TwitterTopComponent.class, "PROP_STATUS"));
                s.put(ps);
            }
            addProperty(ps, long.class, "id", status.id, NbBundle.getMessage(TwitterTopComponent.class, "PROP_STATUS_ID"));
            addProperty(ps, String.class, "text", status.getText(), NbBundle.getMessage(TwitterTopComponent.class, "PROP_TEXT"));
            addProperty(ps, Date.class, "createDate", status.getCreateDate(), NbBundle.getMessage(TwitterTopComponent.class, "PROP_TIME"));
            addProperty(ps, String.class, "source", status.source, NbBundle.getMessage(TwitterTopComponent.class, "PROP_SOURCE"));
            // ユーザプロパティ。
            ps = Sheet.createPropertiesSet();
            ps.setDisplayName(NbBundle.getMessage(TwitterTopComponent.class, "PROP_SEG_USER"));
            ps.setName("user");
            ps.setShortDescription(NbBundle.getMessage(TwitterTopComponent.class, "PROP_USER"));
            addProperty(ps, long.class, "userId", status.user.id, NbBundle.getMessage(TwitterTopComponent.class, "PROP_USER_ID"));
            addProperty(ps, String.class, "screenName", status.user.screenName, NbBundle.getMessage(TwitterTopComponent.class, "PROP_SCREEN_NAME"));
            addProperty(ps, String.class, "userName", status.user.name, NbBundle.getMessage(TwitterTopComponent.class, "PROP_USER_NAME"));
            ImageIcon ii = images.get(status.user.profileImageUrl);
            // The cached icon's image is shown when an entry exists; otherwise the placeholder is
            // used.
            addProperty(ps, Image.class, "profileImage",
                    ii != null ? ii.getImage() : loadingImage, NbBundle.getMessage(TwitterTopComponent.class, "PROP_ICON"));
            addProperty(ps, String.class, "description", status.user.description, NbBundle.getMessage(TwitterTopComponent.class, "PROP_DESCRIPTION"));
            addProperty(ps, String.class, "location", status.user.location, NbBundle.getMessage(TwitterTopComponent.class, "PROP_LOCATION"));
            // Anything other than the exact string "false", null included, is shown as protected.
            addProperty(ps, boolean.class, "protect", !"false".equals(status.user.protect), "protect");
            addProperty(ps, String.class, "uri", status.user.uri, NbBundle.getMessage(TwitterTopComponent.class, "PROP_URI"));
            s.put(ps);
            return s;
        }

        /**
         * Wraps a fixed value in a read-only property that reports the given type and uses the
         * display name as its short description too.
         */
        public void addProperty(final Sheet.Set ps, final Class type, final String prop, Object value, String displayName) {
            // A null String becomes an empty string, while null values of other types are passed
            // through unchanged.
            final Object v = type.equals(String.class) && value == null ? "" : value; // nullはダメ
            Node.Property p = new PropertySupport.ReadOnly(prop,
                    type, displayName, displayName) {

                public Object getValue() {
                    return v;
                }
            };
            ps.put(p);
        }
    }

    /**
     * JAXB root for the timeline reply; with access type NONE only the annotated field is bound.
     */
    @XmlRootElement(name = "statuses")
    @XmlAccessorType(XmlAccessType.NONE)
    public static class Statuses {

        /**
         * Each status child element becomes one Status in document order.
         */
        @XmlElement(name = "status")
        ArrayList<Status> statusList = new ArrayList<Status>();
    }

    @XmlAccessorType(XmlAccessType.NONE)
    @XmlRootElement(name = "status")
    public static class Status {

        /**
         * Kept as raw text and parsed on demand by getCreateDate.
         */
        @XmlElement(name = "created_at")
        String created;
        @XmlElement
        long id;
        @XmlElement
        String text;
        @XmlElement
        String source;
        @XmlElement
        User user;
        /**
         * Not annotated, so JAXB leaves it alone; addStatus sets it.
         */
        Node node;

        Date getCreateDate() {
            // The pattern expects day name, month name, day, time, numeric zone offset and year in
            // English; text that does not parse gives null.
            DateFormat daf = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.US);
            try {
                return daf.parse(created);
            } catch (ParseException ex) {
                return null;
            }
        }

        /**
         * &amp; is replaced last, so "&amp;lt;" becomes the literal "&lt;" instead of "<".
         */
        public String getText() {
            return text.
                    replaceAll("&lt;", "<").
                    replaceAll("&gt;", ">").
                    replaceAll("&quot;", "\"").
                    replaceAll("&amp;", "&");
        }
    }

    /**
     * Bound as the user element nested in each status; being NONE-access, only annotated fields
     * are filled.
     */
    @XmlAccessorType(XmlAccessType.NONE)
    public static class User {

        @XmlElement
        long id;
        @XmlElement
        String name;
        @XmlElement(name = "screen_name")
        String screenName;
        @XmlElement
        String location;
        @XmlElement
        String description;
        @XmlElement(name = "profile_image_url")
        String profileImageUrl;
        @XmlElement
        String uri;
        /**
         * Kept as text; the node's sheet turns it into a boolean.
         */
        @XmlElement(name = "protected")
        String protect;
    }
}
