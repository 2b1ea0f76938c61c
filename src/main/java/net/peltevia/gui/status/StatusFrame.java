/*
 * Builds the main server window. An optional toolbar with a Start action sits on top. Below it a
 * vertical split holds the topology view and a workflow status area above, and the tabbed log
 * below. A workflow listener swaps the status area's content whenever a workflow starts, using the
 * component that workflow supplies if it supports one, and repaints it when a runnable finishes.
 */
package net.peltevia.gui.status;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.peltevia.common.GridRunnable;
import net.peltevia.common.Workflow;
import net.peltevia.gui.MessageBoxer;
import net.peltevia.gui.SupportsStatusDisplay;
import net.peltevia.server.GridServer;
import net.peltevia.server.Log;
import net.peltevia.server.WorkflowListener;
import net.tcp.server.InterfaceToClient;

public class StatusFrame extends JFrame implements MessageBoxer {

    /**
     * Displays the server and its connected clients.
     */
    private TopologyPanel2 topo;

    /**
     * Displays log of servers and clients.
     */
    private LogPane logPane;

    private JSplitPane splitPane;

    private GridServer server;

    private Component statusDisplay;

    private JPanel statusDisplayContainer;

    /**
     * Toolbar for easy controls.
     */
    JToolBar toolBar = new JToolBar() {
        {
            // Starting can throw IOException; the failure is logged and shown in an error dialog,
            // and the frame stays open.
            Action startServer = new AbstractAction("Start") {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    try {
                        server.start();
                    } catch (IOException e) {
                        Log.err(e);
                        errorBox("Could not start server.");
                    }
                }
            };
            setFloatable(false);
            add(startServer);
            setRollover(true);
            // Makes every toolbar button non-focusable, so clicking one leaves keyboard focus
            // where it was.
            for (Component c : getComponents()) {
                ((JComponent) c).setFocusable(false);
            }
        }

        // Returns the chosen file, or null when the dialog is cancelled or closes with an error.
        protected File open() {
            JFileChooser fc = new JFileChooser();

            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                return fc.getSelectedFile();
            } else {
                return null;
            }

        }
    };

    /**
     * Creates a StatusFrame.
     * 
     * @param s the server
     * @param showToolbar true if you want to show the toolbar.
     */
    public StatusFrame(GridServer s, boolean showToolbar) {
        super("GridServer");
        // Closing this window ends the whole application.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        try {
            // Use the system's native look and feel
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            System.out.println("Unable to load native look and feel");
        }

        server = s;

        add(toolBar, BorderLayout.NORTH);
        if (!showToolbar) {
            toolBar.setVisible(false);
        }

        // The log pane is created first because the topology panel is given it.
        logPane = new LogPane(s);
        topo = new TopologyPanel2(s, logPane);

        statusDisplayContainer = new JPanel();
        statusDisplayContainer
                .setLayout(new BoxLayout(statusDisplayContainer, BoxLayout.LINE_AXIS));
        statusDisplayContainer.setBackground(Color.yellow);

        JPanel center = new JPanel();
        center.setLayout(new BorderLayout());
        center.add(topo, BorderLayout.CENTER);
        center.add(statusDisplayContainer, BorderLayout.EAST);

        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, center, logPane);
        // A weight of 1.0 gives all extra height to the upper part, so the log pane keeps its
        // height when the frame grows.
        splitPane.setResizeWeight(1.0);

        add(splitPane, BorderLayout.CENTER);

        // Only workflowStarted and runnableFinished act; the other callbacks are empty.
        s.addWorkflowListener(new WorkflowListener() {

            public void runnableExecuted(GridRunnable r, InterfaceToClient client) {

            }

            public void runnableFinished(GridRunnable r, InterfaceToClient client) {
                if (statusDisplay != null) {
                    // With no custom display installed, finishing a runnable changes nothing here.
                    statusDisplay.repaint();
                }
            }

            public void willCheckForRunnablesNow() {

            }

            public void runnableCrashed(GridRunnable r, InterfaceToClient c) {

            }

            public void workflowStarted(Workflow wf) {
                if (statusDisplay != null) {
                    // The old display is removed at once on the calling thread. The new one is
                    // fetched and added later on the event thread, which first removes one added
                    // there since, and pack then resizes the frame to fit it.
                    statusDisplayContainer.remove(statusDisplay);
                    statusDisplay = null;
                }
                // A workflow that doesn't implement SupportsStatusDisplay leaves the area empty
                // and only writes a log line.
                if (wf instanceof SupportsStatusDisplay) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (statusDisplay != null)
                                statusDisplayContainer.remove(statusDisplay);
                            statusDisplay = ((SupportsStatusDisplay) wf)
                                    .getStatusDisplay();
                            statusDisplayContainer.add(statusDisplay);
                            Log.log("Status display added.");
                            pack();
                        }
                    });
                } else {
                    Log.log("Current workflow doesn't support custom status display");
                }
            }

            public void workflowFinished(Workflow wf) {

            }

        });

        // Packs once all parts exist, so the frame opens at their preferred sizes; pack runs again
        // each time a status display is added.
        pack();
    }

    /**
     * Shows the toolbar by default.
     */
    public StatusFrame(GridServer s) {
        this(s, true);
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
    }

    @Override
    public Toolkit getToolkit() {
        return super.getToolkit();
    }

    /**
     * The dialog is modal and centred on this frame, so the call returns only after the user
     * closes it.
     */
    public void errorBox(String message) {
        JOptionPane.showMessageDialog(this, message, "Error",
                JOptionPane.ERROR_MESSAGE);
    }
}
