/*
 * Opens the Twitter window from a menu or toolbar entry. The action is labelled from the bundle
 * and shows the window's icon. Each run opens and activates the window that
 * TwitterTopComponent.findInstance returns.
 */
package ralnolor;

import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;

/**
 * Action which shows Twitter component.
 */
public class TwitterAction extends AbstractAction {

    public TwitterAction() {
        // The label comes from the CTL_TwitterAction key of the bundle next to this class.
        super(NbBundle.getMessage(TwitterAction.class, "CTL_TwitterAction"));
        putValue(SMALL_ICON, new ImageIcon(Utilities.loadImage(TwitterTopComponent.ICON_PATH, true)));
    }

    public void actionPerformed(ActionEvent evt) {
        TopComponent win = TwitterTopComponent.findInstance();
        win.open();
        win.requestActive();
    }
}
