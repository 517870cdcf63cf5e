package com.ixvirio.remoter.host;

import static com.ixvirio.remoter.client.ClientTest.click;
import static com.ixvirio.remoter.client.ClientTest.fx;
import static com.ixvirio.remoter.client.ClientTest.startClient;
import static com.ixvirio.remoter.client.ClientTest.status;
import static com.ixvirio.remoter.client.ClientTest.waitUntil;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvirio.remoter.DeviceStatusChecker;
import com.ixvirio.remoter.Stubs;
import com.ixvirio.remoter.client.ClientTest;

import java.awt.MouseInfo;
import java.awt.Point;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The real host and the real client on one X display (the README runs the tests under Xvfb). */
class HostTest {

    @BeforeAll
    static void standIns() throws Exception {
        ClientTest.standIns();
        // Screen content, so that the first frames fill the client's 32 KB probe promptly.
        fx(() -> {
            WritableImage noise = new WritableImage(300, 200);
            Random random = new Random(1);
            for (int y = 0; y < 200; y++)
                for (int x = 0; x < 300; x++)
                    noise.getPixelWriter().setArgb(x, y, 0xFF000000 | random.nextInt(0x1000000));
            Stage stage = new Stage();
            stage.setScene(new Scene(new VBox(new ImageView(noise))));
            stage.setAlwaysOnTop(true);
            stage.setX(0);
            stage.setY(0);
            stage.show();
            return null;
        });
    }

    private static void saveSettings(boolean autoStart, boolean reconnect, ConnectionMode mode) {
        Settings.AUTO_START = autoStart;
        Settings.AUTO_RECONNECT = reconnect;
        Settings.AUTO_START_MODE = mode;
        Settings.save();
    }

    private static VBox startHost() throws Exception {
        return fx(() -> {
            Stage stage = new Stage();
            new RemoterHost().start(stage);
            return (VBox) stage.getScene().getRoot();
        });
    }

    private static Button hostButton(VBox host, int i) {
        return (Button) ((HBox) host.getChildren().get(0)).getChildren().get(i);
    }

    private static void waitForHostStatus(VBox host, String start) throws Exception {
        waitUntil(() -> ((Label) host.getChildren().get(2)).getText().startsWith(start));
    }

    private static ImageView waitForPicture(HBox client) throws Exception {
        ImageView view = (ImageView) ((BorderPane) client.getParent()).getCenter().lookup(".image-view");
        waitUntil(() -> view.getImage() != null && view.getImage().getWidth() == 1280);
        return view;
    }

    @Test
    void lanSessionStreamsAppliesInputAndWaitsAgainAfterDisconnect() throws Exception {
        saveSettings(true, true, ConnectionMode.LAN);
        VBox host = startHost();
        waitForHostStatus(host, "Waiting for a LAN client");

        HBox client = startClient();
        fx(() -> {
            ((ComboBox<?>) client.getChildren().get(0)).getSelectionModel().select(1);
            ((TextField) client.getChildren().get(4)).setText("127.0.0.1");
            ((Button) client.getChildren().get(1)).fire();
            return null;
        });
        ImageView view = waitForPicture(client);

        // A window under the middle of the host's screen takes the remote input.
        TextField target = new TextField();
        ScrollEvent[] scroll = new ScrollEvent[1];
        MouseButton[] pressed = new MouseButton[1];
        fx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new VBox(target), 300, 200));
            stage.setX(490);
            stage.setY(300);
            stage.getScene().setOnScroll(e -> scroll[0] = e);
            stage.getScene().setOnMousePressed(e -> pressed[0] = e.getButton());
            stage.show();
            stage.requestFocus();
            target.requestFocus();
            return null;
        });
        Thread.sleep(500);

        fx(() -> {
            double w = view.getBoundsInLocal().getWidth(), h = view.getBoundsInLocal().getHeight();
            view.fireEvent(mouse(view, MouseEvent.MOUSE_MOVED, w / 2, h / 2, MouseButton.NONE));
            return null;
        });
        waitUntil(() -> {
            Point p = MouseInfo.getPointerInfo().getLocation();
            return Math.abs(p.x - 640) <= 2 && Math.abs(p.y - 400) <= 2;
        });
        fx(() -> {
            view.fireEvent(mouse(view, MouseEvent.MOUSE_PRESSED, 1, 1, MouseButton.SECONDARY));
            view.fireEvent(mouse(view, MouseEvent.MOUSE_RELEASED, 1, 1, MouseButton.SECONDARY));
            view.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 1, 1, 1, 1, false, false, false,
                    false, false, false, 0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE,
                    0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
            for (String c : new String[] {"H", "i", " ", "1", "!"})
                client.getScene().getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, c, "",
                        KeyCode.UNDEFINED, false, false, false, false));
            return null;
        });
        waitUntil(() -> "Hi 1!".equals(target.getText()));
        waitUntil(() -> pressed[0] == MouseButton.SECONDARY && scroll[0] != null);
        assertTrue(scroll[0].getDeltaY() > 0, "wheel up stays up");

        fx(() -> {
            ClipboardContent text = new ClipboardContent();
            text.putString(" pasted \u00fc");
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(text);
            client.getScene().getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "",
                    KeyCode.V, false, true, false, false));
            return null;
        });
        waitUntil(() -> "Hi 1! pasted \u00fc".equals(target.getText()));

        // Ctrl+A reaches the host as a shortcut and selects the target's text.
        fx(() -> {
            Node root = client.getScene().getRoot();
            root.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.CONTROL, false, true, false, false));
            root.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.A, false, true, false, false));
            root.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, true, false, false));
            root.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.CONTROL, false, false, false, false));
            return null;
        });
        waitUntil(() -> "Hi 1! pasted \u00fc".equals(target.getSelectedText()));

        // Disconnect: the client's toolbar comes back and the host waits for the next client.
        click((Button) client.getChildren().get(2));
        waitUntil(() -> !client.getChildren().get(1).isDisable());
        waitForHostStatus(host, "Waiting for a LAN client");
        click((Button) client.getChildren().get(1));
        waitForPicture(client);

        click(hostButton(host, 2));
        waitUntil(() -> !hostButton(host, 1).isDisable() && !client.getChildren().get(1).isDisable());
    }

    /** A mouse event at a point of the view; fireEvent takes the scene's coordinates. */
    private static MouseEvent mouse(Node view, javafx.event.EventType<MouseEvent> type, double x,
            double y, MouseButton button) {
        Point2D p = view.localToScene(x, y);
        return new MouseEvent(type, p.getX(), p.getY(), 0, 0, button, 1, false, false, false, false,
                false, false, button == MouseButton.SECONDARY, false, false, true, null);
    }

    @Test
    void serverSessionGoesThroughTheRelayAtTheMeasuredBitrate() throws Exception {
        saveSettings(false, false, ConnectionMode.SERVER);
        VBox host = startHost();
        String id = RemoterHost.hostId();
        assertTrue(id.matches("\\d{9}"));
        assertEquals("Host ID: " + id, ((Label) host.getChildren().get(1)).getText());
        click(hostButton(host, 1));
        waitForHostStatus(host, "Registered as " + id);
        assertTrue(DeviceStatusChecker.isOnline(id));
        assertEquals(2000, RemoterHost.measureBitrateKbps());

        HBox client = startClient();
        List<String> statuses = new CopyOnWriteArrayList<>();
        status(client).textProperty().addListener((obs, was, now) -> statuses.add(now));
        fx(() -> {
            ((TextField) client.getChildren().get(3)).setText(id);
            ((Button) client.getChildren().get(1)).fire();
            return null;
        });
        ImageView view = waitForPicture(client);
        // The relay's rate times the quality multiplier of 0.7.
        assertTrue(String.join("\n", statuses).contains("stream=1280x800@15fps bitrate=1400k"));

        // Stop on the host ends the client's stream too, and the view is cleared on the FX thread.
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        fx(() -> {
            view.imageProperty().addListener((obs, was, now) -> onFxThread.add(Platform.isFxApplicationThread()));
            return null;
        });
        click(hostButton(host, 2));
        waitUntil(() -> !client.getChildren().get(1).isDisable()
                && status(client).getText().equals("Status: Stopped."));
        waitUntil(() -> view.getImage() == null);
        assertFalse(onFxThread.contains(false));
        waitUntil(() -> !hostButton(host, 1).isDisable());
    }

    @Test
    void relayDownFallsBackOrShowsTheError() throws Exception {
        saveSettings(false, false, ConnectionMode.SERVER);
        Stubs.stopRelay();
        try {
            assertEquals(700, RemoterHost.measureBitrateKbps());
            VBox host = startHost();
            click(hostButton(host, 1));
            waitForHostStatus(host, "Error:");
            waitUntil(() -> !hostButton(host, 1).isDisable());
        } finally {
            Stubs.relay("1.0.0");
        }
    }

    @Test
    void settingsRoundTripAndWaylandNotice() {
        assertEquals(ConnectionMode.LAN, ConnectionMode.fromString(" lan "));
        assertEquals(ConnectionMode.SERVER, ConnectionMode.fromString("p2p"));
        Settings.AUTO_RECONNECT = true;
        Settings.AUTO_START_MODE = ConnectionMode.LAN;
        Settings.save();
        Settings.AUTO_RECONNECT = false;
        Settings.AUTO_START_MODE = ConnectionMode.SERVER;
        Settings.load();
        assertTrue(Settings.AUTO_RECONNECT);
        assertEquals(ConnectionMode.LAN, Settings.AUTO_START_MODE);

        assertNull(RemoterHost.sessionProblem(LinuxSessionDetector.SessionType.X11, true));
        assertTrue(RemoterHost.sessionProblem(LinuxSessionDetector.SessionType.WAYLAND, true)
                .contains("GNOME on Xorg"));
        assertFalse(RemoterHost.sessionProblem(LinuxSessionDetector.SessionType.WAYLAND, false)
                .contains("GNOME"));
    }
}
