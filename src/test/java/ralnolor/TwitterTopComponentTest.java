/*
 * Tests the Twitter window against the TwitterStub server, which runs as a separate process and is
 * reached as the JVM's HTTP proxy. The server is started once for the whole class, so statuses
 * posted by one test stay there for later tests. That is why tests find rows by their text and not
 * by fixed positions. Each test builds windows through the private constructor, fills and reads
 * private fields by reflection, and clicks buttons on the event thread. Background work is awaited
 * with waitFor, and every window made is closed after its test. ShownUrls keeps the URLs the
 * window hands to the platform browser in the static shown list.
 */
package ralnolor;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.jdesktop.swingx.table.TableColumnExt;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openide.awt.HtmlBrowser;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.XMLFileSystem;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import static org.junit.Assert.*;

/**
 * What the Twitter window does, run against the stand-in for twitter.com (stubs/TwitterStub.java),
 * which the test starts on a free port and reaches as an HTTP proxy, as the program does.
 */
public class TwitterTopComponentTest {

    /**
     * Shared by all tests and only stopped in stopStub, so its stored statuses build up over the
     * whole class.
     */
    static Process stub;
    /**
     * Static because ShownUrls holds no reference to a test instance. It is never cleared, so
     * tests read only its last entry.
     */
    static final List<URL> shown = new ArrayList<URL>();
    /**
     * Filled by window() and restart(), then emptied of running pollers by closeWindows after each
     * test.
     */
    final List<TwitterTopComponent> windows = new ArrayList<TwitterTopComponent>();

    /** Records the URLs that the window shows, in place of the platform's browser. */
    public static class ShownUrls extends HtmlBrowser.URLDisplayer {

        public void showURL(URL u) {
            shown.add(u);
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed at once so the stub
        // process can bind that port itself.
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        // Runs the stub's source file directly with the same Java installation, from a path
        // relative to the working directory. It creates user alice with password secret, and user
        // bob with password pw, whose statuses are protected.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TwitterStub.java",
                "" + port, "alice:secret", "bob:pw:protected").redirectErrorStream(true).start();
        // Blocks until the stub prints its first line, which it does after its server has started.
        // Because stderr is merged into this stream, a startup error line also ends the wait.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @After
    public void closeWindows() {
        for (TwitterTopComponent tc : windows) {
            // componentClosed is called directly, not close(), so polling stops without needing
            // the window system. closingTheWindowStopsPolling shows it cancels sf.
            tc.componentClosed();
        }
    }

    /**
     * Posts a status straight to the server as the given user, bypassing the window.
     */
    static void post(String user, String pass, String text) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://twitter.com/statuses/update.xml").openConnection();
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes()));
        con.setDoOutput(true);
        // The text is form-encoded so its own characters cannot split the form. For example, "1 <
        // 2 & 3 > 2" is sent as "1+%3C+2+%26+3+%3E+2".
        con.getOutputStream().write(("status=" + URLEncoder.encode(text, "UTF-8") + "&source=curl").getBytes());
        // Any refusal, such as a wrong password giving 401, fails the calling test here.
        assertEquals(200, con.getResponseCode());
        con.disconnect();
    }

    /**
     * getDeclaredField finds only fields declared in TwitterTopComponent itself, not inherited
     * ones.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = TwitterTopComponent.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void waitFor(Callable<Boolean> c) throws Exception {
        // Polls up to 100 times with 100 ms pauses, which gives about ten seconds in all.
        for (int i = 0; i < 100 && !c.call(); i++) {
            Thread.sleep(100);
        }
        // The empty task returns only after every event queued before it has run, so any table
        // changes already posted to the event thread are visible to the final check.
        SwingUtilities.invokeAndWait(() -> {
        });
        assertTrue(c.call());
    }

    /**
     * The status bar text the tests expect for a bundle key: the message with "Twitter:" in front.
     */
    static String message(String key) {
        return "Twitter:" + NbBundle.getMessage(TwitterTopComponent.class, key);
    }

    /** A new window, made as the window system restores one. */
    TwitterTopComponent window() throws Exception {
        Constructor<TwitterTopComponent> c = TwitterTopComponent.class.getDeclaredConstructor();
        c.setAccessible(true);
        TwitterTopComponent tc = c.newInstance();
        windows.add(tc);
        return tc;
    }

    TwitterTopComponent login(String user, String pass) throws Exception {
        final TwitterTopComponent tc = window();
        ((JTextField) field(tc, "txtUser")).setText(user);
        ((JPasswordField) field(tc, "pfPass")).setText(pass);
        final JButton login = (JButton) field(tc, "btnLogin");
        // The click runs on the event thread, and this call returns when its handler has. Callers
        // assert right afterwards, so they expect the login check to finish within the click.
        SwingUtilities.invokeAndWait(() -> login.doClick());
        return tc;
    }

    /** Logs in as alice and waits until the timeline shows the newest status, with the given text. */
    TwitterTopComponent timeline(String newest) throws Exception {
        final TwitterTopComponent tc = login("alice", "secret");
        waitFor(() -> row(tc, newest) >= 0);
        return tc;
    }

    /**
     * Scans column 2, the status text, of the model rather than the view. It returns the first
     * matching row, or -1 if none matches.
     */
    static int row(TwitterTopComponent tc, String text) {
        for (int i = 0; i < tc.tableModel.getRowCount(); i++) {
            if (text.equals(tc.tableModel.getValueAt(i, 2))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * getCellRect and mouse dispatch need a displayed table. The wait accepts either the timeline
     * table or the login panel, whichever the window currently shows.
     */
    static JFrame show(TwitterTopComponent tc) throws Exception {
        JFrame f = new JFrame();
        f.add(tc);
        f.setSize(500, 600);
        f.setVisible(true);
        waitFor(() -> tc.tableStatuses.isShowing() || ((JPanel) field(tc, "jPanel1")).isShowing());
        return f;
    }

    /**
     * Builds the event 5 pixels inside the cell of column 2. Only button 1 gets the button-down
     * modifier. dispatchEvent delivers synchronously on the calling thread, so callers run this on
     * the event thread.
     */
    static void mouse(TwitterTopComponent tc, int row, int id, int button) {
        Rectangle r = tc.tableStatuses.getCellRect(row, 2, true);
        tc.tableStatuses.dispatchEvent(new MouseEvent(tc.tableStatuses, id, System.currentTimeMillis(),
                button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : 0, r.x + 5, r.y + 5, 1, false, button));
    }

    @Test
    public void windowOpensFromTheWindowMenu() throws Exception {
        XMLFileSystem layer = new XMLFileSystem(getClass().getResource("/ralnolor/layer.xml"));
        assertNotNull(layer.findResource("Windows2/Components/TwitterTopComponent.settings"));
        FileObject menu = layer.findResource("Menu/Window/TwitterAction.shadow");
        // The menu shadow's originalFile attribute leads to the instance file. Its name, with
        // dashes turned into dots, is the action's class name.
        FileObject action = layer.findResource((String) menu.getAttribute("originalFile"));
        ((javax.swing.Action) Class.forName(action.getName().replace('-', '.')).getConstructor().newInstance()).actionPerformed(null);
        TwitterTopComponent tc = TwitterTopComponent.findInstance();
        assertTrue(tc.isOpened());
        assertEquals("Twitter", tc.getName());
        assertEquals(NbBundle.getMessage(TwitterTopComponent.class, "HINT_TwitterTopComponent"), tc.getToolTipText());
        assertNotNull(tc.getIcon());
        assertTrue(((JPanel) field(tc, "jPanel1")).isVisible());
        tc.close();
    }

    @Test
    public void loginShowsTheTimelineAndPolls() throws Exception {
        TwitterTopComponent tc = login("alice", "secret");
        assertTrue(((JPanel) field(tc, "jPanel2")).isVisible());
        assertNotNull(tc.sf);
        // The password field is expected to be emptied once the login succeeds.
        assertEquals("", new String(((JPasswordField) field(tc, "pfPass")).getPassword()));
    }

    @Test
    public void refusedLoginStaysOnTheLoginForm() throws Exception {
        TwitterTopComponent tc = login("alice", "wrong");
        assertTrue(((JPanel) field(tc, "jPanel1")).isVisible());
        assertNull(tc.sf);
        assertEquals(message("ERROR_LOGIN_FAILED"), StatusDisplayer.getDefault().getStatusText());
    }

    @Test
    public void timelineShowsStatusesNewestFirstWithTheirIcons() throws Exception {
        // Characters special in XML and HTML check that the window undoes both layers of escaping
        // the server applies to status text.
        post("bob", "pw", "1 < 2 & 3 > 2");
        post("alice", "secret", "newest");
        final TwitterTopComponent tc = timeline("newest");
        assertEquals("newest", tc.tableModel.getValueAt(0, 2));
        assertEquals("alice", tc.tableModel.getValueAt(0, 1));
        int bob = row(tc, "1 < 2 & 3 > 2");
        assertTrue(bob > 0);
        // statuses is kept oldest first while the table shows newest first. So model row r maps to
        // index size - 1 - r; with 5 statuses, row 1 is index 3.
        assertEquals(new SimpleDateFormat("HH:mm").format(tc.statuses.get(tc.statuses.size() - 1 - bob).getCreateDate()),
                tc.tableModel.getValueAt(bob, 3));
        // The icon cell starts as loadingImage and is replaced in the background. The server draws
        // 48-pixel images, and the test expects them shown 32 pixels wide.
        waitFor(() -> tc.tableModel.getValueAt(0, 0) != tc.loadingImage);
        assertEquals(32, ((ImageIcon) tc.tableModel.getValueAt(0, 0)).getIconWidth());
    }

    @Test
    public void statusesFromThePageAreReadOneByOne() throws Exception {
        post("alice", "secret", "public one");
        post("bob", "pw", "protected one");
        TwitterTopComponent tc = window();
        tc.user = "alice";
        tc.pass = "secret";
        // Called synchronously on this thread. bob is protected, and the server returns his
        // statuses only with valid credentials, so user and pass are set first.
        tc.getStatusFromHtml();
        assertTrue(row(tc, "public one") >= 0);
        assertTrue(row(tc, "protected one") >= 0);
        // Each read status is expected to get exactly one node under root.
        assertEquals(tc.statuses.size(), tc.root.getChildren().getNodesCount());
    }

    @Test
    public void postAddsTheReturnedStatus() throws Exception {
        post("alice", "secret", "before posting");
        final TwitterTopComponent tc = timeline("before posting");
        final JTextArea ta = (JTextArea) field(tc, "taMessage");
        final boolean[] disabled = new boolean[1];
        // A message of only spaces must not start a post, so the button stays enabled.
        ta.setText("  ");
        tc.btnPost.doClick();
        assertTrue(tc.btnPost.isEnabled());
        ta.setText("from the window");
        // Clicking and reading the button in one event-thread task sees it disabled before the
        // post thread can enable it again.
        SwingUtilities.invokeAndWait(() -> {
            tc.btnPost.doClick();
            disabled[0] = !tc.btnPost.isEnabled();
        });
        assertTrue(disabled[0]);
        waitFor(() -> tc.btnPost.isEnabled() && tc.tableModel.getValueAt(0, 2).equals("from the window"));
        // The window's posts are expected to carry "Ralnolor" as their source, which the server
        // stores and returns.
        assertEquals("Ralnolor", tc.statuses.get(tc.statuses.size() - 1).source);
        assertEquals("", ta.getText());
        // the poller, reading the same status while the post thread adds it, adds no second row
        int rows = tc.tableModel.getRowCount();
        // Adds the newest status a second time. This is the last entry of statuses when every
        // status has a row, and it must not add a row.
        tc.addStatus(tc.statuses.get(rows - 1));
        assertEquals(rows, tc.tableModel.getRowCount());
    }

    @Test
    public void contextMenuRepliesAndOpensLinks() throws Exception {
        post("bob", "pw", "@alice see http://example.com/a?b=1");
        final TwitterTopComponent tc = timeline("@alice see http://example.com/a?b=1");
        final int row = row(tc, "@alice see http://example.com/a?b=1");
        final JTextArea ta = (JTextArea) field(tc, "taMessage");
        JFrame f = show(tc);
        SwingUtilities.invokeAndWait(() -> {
            ta.setText("hi ");
            // A button-3 click on the row is expected to open the popup menu whose items are
            // checked below.
            mouse(tc, row, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON3);
        });
        final JMenuItem reply = (JMenuItem) field(tc, "miReply");
        JPopupMenu menu = (JPopupMenu) reply.getParent();
        List<String> links = new ArrayList<String>();
        for (Component c : menu.getComponents()) {
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith("http")) {
                links.add(((JMenuItem) c).getText());
            }
        }
        // The expected order is the author's page, then the page of the user mentioned in the
        // text, then the link found in the text.
        assertEquals("[http://twitter.com/bob, http://twitter.com/alice, http://example.com/a?b=1]", links.toString());
        assertNotNull(((JMenuItem) menu.getComponent(3)).getIcon());
        ((JMenuItem) menu.getComponent(menu.getComponentCount() - 1)).doClick();
        assertEquals(new URL("http://example.com/a?b=1"), shown.get(shown.size() - 1));
        SwingUtilities.invokeAndWait(() -> {
            reply.doClick();
            ((JMenuItem) menu.getComponent(1)).doClick();
        });
        // Starting from "hi ", the two clicks leave "d bob hi @bob ". One of them puts "d bob "
        // before the text, and the other adds "@bob " after it.
        assertEquals("d bob hi @bob ", ta.getText());
        f.dispose();
    }

    @Test
    public void clickingARowSelectsItsNode() throws Exception {
        post("bob", "pw", "select me");
        final TwitterTopComponent tc = timeline("select me");
        final int row = row(tc, "select me");
        JFrame f = show(tc);
        SwingUtilities.invokeAndWait(() -> {
            // A press and release on the row selects it. The window's lookup is then expected to
            // hold that status's node.
            mouse(tc, row, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1);
            mouse(tc, row, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1);
        });
        TwitterTopComponent.Status s = tc.statuses.get(tc.statuses.size() - 1 - row);
        Node n = tc.getLookup().lookup(Node.class);
        assertSame(s.node, n);
        assertEquals("select me", n.getPropertySets()[0].getProperties()[1].getValue());
        assertEquals("bob", n.getPropertySets()[1].getProperties()[1].getValue());
        // %<tM reuses the previous argument, so hour and minute come from the same creation date.
        assertEquals(String.format("Twitter:[bob] select me (%tH:%<tM)", s.getCreateDate()), StatusDisplayer.getDefault().getStatusText());
        f.dispose();
    }

    @Test
    public void logoutForgetsThePassword() throws Exception {
        TwitterTopComponent tc = login("alice", "secret");
        final JButton logout = (JButton) field(tc, "btnLogout");
        SwingUtilities.invokeAndWait(() -> logout.doClick());
        assertNull(tc.sf);
        assertEquals("", tc.pass);
        // After logout, the saved window brings back an empty password as well.
        assertEquals("", restart(tc).pass);
        assertTrue(((JPanel) field(tc, "jPanel1")).isVisible());
    }

    /** Saves the window as the window system does at exit, with the password kept out of the file, and restores it. */
    TwitterTopComponent restart(TwitterTopComponent tc) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Java serialization is used here to save the window the way the window system does.
        out.writeObject(tc);
        out.close();
        // ISO-8859-1 maps each byte to one character, so a plain copy of the password would show
        // up here. sessionComesBackAfterARestart still expects the password back, so it must be
        // written in some other form.
        assertFalse(new String(bytes.toByteArray(), "ISO-8859-1").contains("secret"));
        TwitterTopComponent restored = (TwitterTopComponent) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        windows.add(restored);
        return restored;
    }

    @Test
    public void sessionComesBackAfterARestart() throws Exception {
        TwitterTopComponent tc = login("alice", "secret");
        // Hides the time column, to check that column visibility survives the restart.
        tc.tableStatuses.getColumnExt(3).setVisible(false);
        final TwitterTopComponent restored = restart(tc);
        assertEquals("alice", restored.user);
        assertEquals("secret", restored.pass);
        // With user and password restored, opening should bring back the timeline panel and
        // restart polling.
        SwingUtilities.invokeAndWait(() -> restored.componentOpened());
        assertTrue(((JPanel) field(restored, "jPanel2")).isVisible());
        assertNotNull(restored.sf);
        JFrame f = show(restored);
        // Hiding and showing the window again lets any work done on being shown run. The check
        // below then waits for column 3 to be hidden once more.
        restored.setVisible(false);
        restored.setVisible(true);
        // getColumns(true) also returns hidden columns, so index 3 is still the time column.
        waitFor(() -> !((TableColumnExt) restored.tableStatuses.getColumns(true).get(3)).isVisible());
        assertTrue(((TableColumnExt) restored.tableStatuses.getColumns(true).get(2)).isVisible());
        f.dispose();
    }

    @Test
    public void closingTheWindowStopsPolling() throws Exception {
        TwitterTopComponent tc = login("alice", "secret");
        // Kept because componentClosed sets tc.sf to null.
        java.util.concurrent.ScheduledFuture sf = tc.sf;
        tc.componentClosed();
        assertTrue(sf.isCancelled());
        assertNull(tc.sf);
        tc.componentOpened();
        assertTrue(((JPanel) field(tc, "jPanel2")).isVisible());
    }

    @Test
    public void failingRequestsShowTheirMessages() throws Exception {
        TwitterTopComponent tc = window();
        tc.user = "alice";
        tc.pass = "wrong";
        // With a wrong password, the server answers the timeline request with 401, which the
        // window is expected to report as a network error.
        tc.getStatus();
        assertEquals(message("ERROR_NETWORK_ERROR"), StatusDisplayer.getDefault().getStatusText());
        // No server path matches a two-segment image path, so this request gets 404. The expected
        // message is the URL followed by the image error text.
        tc.loadImage("http://twitter.com/nobody/x.png");
        assertEquals("Twitter:http://twitter.com/nobody/x.png" + NbBundle.getMessage(TwitterTopComponent.class, "ERROR_IMAGE_FAILED"),
                StatusDisplayer.getDefault().getStatusText());
        tc.post("refused");
        // post works in the background, so the failure message is awaited.
        waitFor(() -> message("ERROR_POST_FAILED").equals(StatusDisplayer.getDefault().getStatusText()));
    }
}
