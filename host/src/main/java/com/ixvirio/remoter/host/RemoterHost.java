package com.ixvirio.remoter.host;

import com.ixvirio.remoter.SSLHelper;
import com.ixvirio.remoter.Statics;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

/** The host: shares this machine's screen as H.264 and applies the client's mouse and keys. */
public class RemoterHost extends Application {

    private static final int SPEED_TEST_BYTES = 256 * 1024;
    private static final long RETRY_PAUSE_MS = 5000;

    private ComboBox<ConnectionMode> modeBox;
    private Button startButton;
    private Button stopButton;
    private Label idLabel;
    private Label statusLabel;

    private volatile boolean sharing;
    private Thread shareThread;
    /** Sockets of the session being set up or running; Stop closes them to unblock it. */
    private final List<java.io.Closeable> openSockets = new CopyOnWriteArrayList<>();

    @Override
    public void start(Stage stage) {
        Settings.load();

        modeBox = new ComboBox<>();
        modeBox.getItems().addAll(ConnectionMode.SERVER, ConnectionMode.LAN);
        modeBox.setValue(Settings.AUTO_START_MODE);
        modeBox.setOnAction(e -> showIdentity());
        startButton = new Button("Start sharing");
        startButton.setOnAction(e -> startSharing(modeBox.getValue()));
        stopButton = new Button("Stop sharing");
        stopButton.setDisable(true);
        stopButton.setOnAction(e -> stopSharing());
        CheckBox quality = new CheckBox("High quality");
        quality.setSelected(Statics.QualityPreset.highQuality);
        quality.selectedProperty().addListener(
                (obs, was, now) -> Statics.QualityPreset.highQuality = now);
        Button settingsButton = new Button("Settings");
        settingsButton.setOnAction(e -> openSettingsDialog(stage));

        idLabel = new Label();
        statusLabel = new Label("Idle");
        // Long notices, such as the Wayland one, must be read whole.
        statusLabel.setWrapText(true);
        showIdentity();

        HBox controls = new HBox(10, modeBox, startButton, stopButton, quality, settingsButton);
        controls.setAlignment(Pos.CENTER_LEFT);
        VBox root = new VBox(12, controls, idLabel, statusLabel);
        root.setPadding(new Insets(12));

        stage.setTitle("Remuter Host");
        stage.setScene(new Scene(root, 620, 140));
        stage.show();

        if (Settings.AUTO_START)
            startSharing(Settings.AUTO_START_MODE);
    }

    @Override
    public void stop() {
        stopSharing();
        // AWT (Robot, clipboard) threads would keep the JVM alive after the window closes.
        System.exit(0);
    }

    private void showIdentity() {
        idLabel.setText(modeBox.getValue() == ConnectionMode.LAN
                ? "Address: " + lanAddress() : "Host ID: " + hostId());
    }

    private void startSharing(ConnectionMode mode) {
        if (sharing)
            return;
        String problem = LinuxSessionDetector.isLinux() ? sessionProblem(
                LinuxSessionDetector.detectSessionType(), LinuxSessionDetector.isGnome()) : null;
        if (problem != null) {
            status(problem);
            return;
        }
        modeBox.setValue(mode);
        sharing = true;
        setBusy(true);
        shareThread = new Thread(() -> shareLoop(mode), "share");
        shareThread.setDaemon(true);
        shareThread.start();
    }

    private void stopSharing() {
        if (sharing)
            status("Stopped.");
        sharing = false;
        closeAll();
    }

    /** On Wayland x11grab sees no screen, so sharing needs an X11 session; null when fine. */
    static String sessionProblem(LinuxSessionDetector.SessionType type, boolean gnome) {
        if (type != LinuxSessionDetector.SessionType.WAYLAND)
            return null;
        return "Screen sharing needs an X11 session, not Wayland."
                + (gnome ? " Log out and choose \"GNOME on Xorg\" at the login screen." : "");
    }

    /** One session after another while AUTO_RECONNECT holds; Stop ends it at any point. */
    private void shareLoop(ConnectionMode mode) {
        do {
            try {
                Socket[] pair = mode == ConnectionMode.LAN ? waitForLanClient() : waitForRelayClient();
                int bitrate = mode == ConnectionMode.LAN
                        ? Statics.LanSettings.bitrateKbps : measureBitrateKbps();
                int fps = mode == ConnectionMode.LAN
                        ? Statics.LanSettings.fps : Statics.ServerSettings.fps;
                status("Client connected, streaming.");
                runSession(pair[0], pair[1], bitrate, fps);
                status("Session ended.");
            } catch (Exception e) {
                if (sharing)
                    status("Error: " + e.getMessage());
                if (sharing && Settings.AUTO_RECONNECT)
                    pause(RETRY_PAUSE_MS);
            } finally {
                closeAll();
            }
        } while (sharing && Settings.AUTO_RECONNECT);
        sharing = false;
        Platform.runLater(() -> setBusy(false));
    }

    private Socket[] waitForLanClient() throws IOException {
        ServerSocket screenServer = listen(Statics.p2pScreenPort);
        ServerSocket ctrlServer = listen(Statics.p2pCtrlPort);
        status("Waiting for a LAN client on " + lanAddress() + " ...");
        // The client connects its screen socket first, then its control socket.
        Socket screen = track(screenServer.accept());
        Socket ctrl = track(ctrlServer.accept());
        screenServer.close();
        ctrlServer.close();
        return new Socket[] {screen, ctrl};
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        track(server);
        server.bind(new InetSocketAddress(port));
        return server;
    }

    private Socket[] waitForRelayClient() throws IOException {
        String id = hostId();
        Socket screen = track(SSLHelper.createSocket(Statics.relayIP, Statics.relayScreenPort));
        register(screen, id);
        Socket ctrl = track(SSLHelper.createSocket(Statics.relayIP, Statics.relayCtrlPort));
        register(ctrl, id);
        status("Registered as " + id + ", waiting for a client ...");
        // HELLO may only follow the client's second handshake, so both PAIRED lines come first.
        expectLine(screen.getInputStream(), "PAIRED");
        expectLine(ctrl.getInputStream(), "PAIRED");
        return new Socket[] {screen, ctrl};
    }

    private static void register(Socket socket, String id) throws IOException {
        writeLine(socket.getOutputStream(), "HOST " + id);
        expectLine(socket.getInputStream(), "OK");
    }

    private static void expectLine(InputStream in, String expected) throws IOException {
        String line = readLine(in);
        if (!expected.equals(line))
            throw new IOException("Relay refused: " + (line == null ? "connection closed" : line));
    }

    /** The relay's measured rate, clamped to the server range; the fallback when the test fails. */
    static int measureBitrateKbps() {
        try (Socket socket = SSLHelper.createSocket(Statics.relayIP, Statics.relaySpeedPort)) {
            socket.setSoTimeout(15000);
            OutputStream out = socket.getOutputStream();
            writeLine(out, "SPEED " + SPEED_TEST_BYTES);
            out.write(new byte[SPEED_TEST_BYTES]);
            out.flush();
            int kbps = Integer.parseInt(String.valueOf(readLine(socket.getInputStream())).trim());
            return Math.max(Statics.ServerSettings.bitrateMinKbps,
                    Math.min(Statics.ServerSettings.bitrateMaxKbps, kbps));
        } catch (Exception e) {
            return Statics.ServerSettings.bitrateFallbackKbps;
        }
    }

    /**
     * HELLO, then the raw H.264 stream on the screen socket, while the control socket's packets
     * are applied. Returns when Stop, the client or a socket error ends it.
     */
    private void runSession(Socket screen, Socket ctrl, int baseKbps, int fps) throws Exception {
        screen.setTcpNoDelay(true);
        int kbps = (int) Math.round(baseKbps * Statics.QualityPreset.bitrateMultiplier());
        boolean cbr = Statics.QualityPreset.isCBR();
        int keyint = fps * 2;

        FFmpegFrameGrabber grabber = screenGrabber(fps);
        FFmpegFrameRecorder recorder = null;
        LatestFrameMailbox mailbox = new LatestFrameMailbox();
        Thread capture = null;
        Thread control = null;
        try {
            grabber.start();
            int hostW = grabber.getImageWidth();
            int hostH = grabber.getImageHeight();
            // The encoder wants even sizes.
            int streamW = hostW & ~1;
            int streamH = hostH & ~1;

            OutputStream out = screen.getOutputStream();
            recorder = new FFmpegFrameRecorder(out, streamW, streamH);
            recorder.setFormat("h264");
            recorder.setVideoCodecName("libopenh264");
            recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
            recorder.setFrameRate(fps);
            recorder.setGopSize(keyint);
            recorder.setVideoBitrate(kbps * 1000);
            // openh264's "bitrate" mode holds the rate; its default "quality" mode lets it vary.
            if (cbr) {
                recorder.setVideoOption("rc_mode", "bitrate");
                recorder.setVideoOption("maxrate", String.valueOf(kbps * 1000));
                recorder.setVideoOption("allow_skip_frames", "1");
            }
            // Every packet goes out at once instead of waiting in the I/O buffer.
            recorder.setOption("flush_packets", "1");
            // The raw H.264 muxer writes no header, so HELLO still goes first. Starting the
            // encoder before HELLO keeps it clear of the decoder's start, which shares its lock.
            recorder.start();
            writeHello(out, hostW, hostH, streamW, streamH, fps, kbps, keyint, cbr);

            FFmpegFrameGrabber source = grabber;
            capture = new Thread(() -> captureLoop(source, mailbox, screen), "capture");
            capture.setDaemon(true);
            capture.start();
            control = new Thread(() -> controlLoop(ctrl, screen), "control");
            control.setDaemon(true);
            control.start();

            // A slow network drops frames in the mailbox instead of queueing them.
            while (sharing && !screen.isClosed()) {
                Frame frame = mailbox.takeLatest();
                if (frame == null) {
                    Thread.sleep(2);
                    continue;
                }
                try {
                    recorder.record(frame);
                } catch (FFmpegFrameRecorder.Exception e) {
                    break; // the client is gone
                } finally {
                    frame.close();
                }
            }
        } finally {
            closeQuietly(screen);
            closeQuietly(ctrl);
            if (capture != null)
                capture.join(2000);
            if (control != null)
                control.join(2000);
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception ignored) {
                }
                recorder.release();
            }
            try {
                grabber.stop();
            } catch (Exception ignored) {
            }
            grabber.release();
            mailbox.clearAndClose();
        }
    }

    private static FFmpegFrameGrabber screenGrabber(int fps) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        FFmpegFrameGrabber grabber;
        if (os.contains("win")) {
            grabber = new FFmpegFrameGrabber("desktop");
            grabber.setFormat("gdigrab");
        } else if (os.contains("mac")) {
            grabber = new FFmpegFrameGrabber("1:none");
            grabber.setFormat("avfoundation");
        } else {
            String display = System.getenv("DISPLAY");
            grabber = new FFmpegFrameGrabber(display == null || display.isBlank() ? ":0" : display);
            grabber.setFormat("x11grab");
        }
        grabber.setFrameRate(fps);
        return grabber;
    }

    private void captureLoop(FFmpegFrameGrabber grabber, LatestFrameMailbox mailbox, Socket screen) {
        try {
            while (sharing && !screen.isClosed()) {
                Frame frame = grabber.grab();
                if (frame == null)
                    break;
                if (frame.image != null)
                    mailbox.publish(frame.clone());
            }
        } catch (Exception e) {
            status("Capture error: " + e.getMessage());
        }
        closeQuietly(screen);
    }

    /** The client's end of the control socket ends the session too. */
    private void controlLoop(Socket ctrl, Socket screen) {
        try {
            DataInputStream in = new DataInputStream(ctrl.getInputStream());
            Robot robot = new Robot();
            while (applyControl(in, robot)) {
                // one packet at a time
            }
        } catch (Exception ignored) {
        }
        closeQuietly(screen);
    }

    /**
     * Reads one control packet and applies it in host pixels. False at the end of the stream; an
     * unknown opcode throws, since the packets after it can no longer be framed.
     */
    static boolean applyControl(DataInputStream in, Robot robot) throws IOException {
        int op = in.read();
        switch (op) {
            case -1:
                return false;
            case 1: {
                int x = in.readUnsignedShort();
                int y = in.readUnsignedShort();
                robot.mouseMove(x, y);
                break;
            }
            case 2: {
                int button = in.readUnsignedByte();
                boolean down = in.readUnsignedByte() == 1;
                int mask = button == 2 ? InputEvent.BUTTON3_DOWN_MASK
                        : button == 3 ? InputEvent.BUTTON2_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
                if (down)
                    robot.mousePress(mask);
                else
                    robot.mouseRelease(mask);
                break;
            }
            case 3: {
                // +1 is the wheel turned up in JavaFX; Robot takes negative values for up.
                int direction = in.readShort();
                if (direction != 0)
                    robot.mouseWheel(-direction);
                break;
            }
            case 4: {
                int vk = in.readUnsignedShort();
                boolean down = in.readUnsignedByte() == 1;
                try {
                    if (down)
                        robot.keyPress(vk);
                    else
                        robot.keyRelease(vk);
                } catch (IllegalArgumentException ignored) {
                    // A key this keyboard does not have.
                }
                break;
            }
            case 5: {
                int cp = (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8)
                        | in.readUnsignedByte();
                in.readUnsignedByte(); // only "down" is ever sent
                typeCodePoint(robot, cp);
                break;
            }
            case 6: {
                byte[] utf8 = new byte[in.readInt()];
                in.readFully(utf8);
                paste(robot, new String(utf8, StandardCharsets.UTF_8));
                break;
            }
            default:
                throw new IOException("Unknown control opcode " + op);
        }
        return true;
    }

    private static final String SHIFTED = "~!@#$%^&*()_+{}|:\"<>?";
    private static final String UNSHIFTED = "`1234567890-=[]\\;',./";

    /** Types a character with its key (and Shift) where a US keyboard has one, else pastes it. */
    private static void typeCodePoint(Robot robot, int cp) {
        boolean shift = Character.isUpperCase(cp) && cp < 0x80;
        int base = cp;
        int i = SHIFTED.indexOf(cp);
        if (i >= 0) {
            shift = true;
            base = UNSHIFTED.charAt(i);
        }
        int vk = cp < 0x80 ? KeyEvent.getExtendedKeyCodeForChar(Character.toUpperCase(base))
                : KeyEvent.VK_UNDEFINED;
        if (vk == KeyEvent.VK_UNDEFINED) {
            paste(robot, new String(Character.toChars(cp)));
            return;
        }
        try {
            if (shift)
                robot.keyPress(KeyEvent.VK_SHIFT);
            robot.keyPress(vk);
            robot.keyRelease(vk);
        } catch (IllegalArgumentException e) {
            paste(robot, new String(Character.toChars(cp)));
        } finally {
            if (shift)
                robot.keyRelease(KeyEvent.VK_SHIFT);
        }
    }

    private static void paste(Robot robot, String text) {
        Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(text), null);
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_V);
        robot.keyRelease(KeyEvent.VK_V);
        robot.keyRelease(KeyEvent.VK_CONTROL);
    }

    /** The 20 bytes in the order RemoterClient.readHello reads them. */
    static void writeHello(OutputStream out, int hostW, int hostH, int streamW, int streamH,
            int fps, int kbps, int keyint, boolean cbr) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeShort(1); // protocol version
        dos.writeShort(hostW);
        dos.writeShort(hostH);
        dos.writeShort(streamW);
        dos.writeShort(streamH);
        dos.writeByte(fps);
        dos.writeInt(kbps);
        dos.writeShort(keyint);
        dos.writeByte(0); // container: raw stream
        dos.writeByte(1); // codec: H.264
        dos.writeByte(cbr ? 1 : 0); // flags: bit 0 is CBR
        dos.flush();
    }

    /** Nine digits from this machine's name and network cards, the same on every start. */
    static String hostId() {
        CRC32 crc = new CRC32();
        try {
            crc.update(InetAddress.getLocalHost().getHostName().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && !ni.isLoopback() && !ni.isVirtual())
                    crc.update(mac);
            }
        } catch (IOException ignored) {
        }
        return String.format("%09d", crc.getValue() % 1_000_000_000L);
    }

    /** The first IPv4 address of an active network card, for the client's IP field. */
    private static String lanAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback())
                    continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address)
                        return a.getHostAddress();
                }
            }
        } catch (IOException ignored) {
        }
        return "127.0.0.1";
    }

    private void openSettingsDialog(Stage owner) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Settings");
        dialog.setHeaderText("Remuter Host " + Statics.APP_VERSION);
        dialog.initOwner(owner);
        CheckBox reconnect = new CheckBox("Auto reconnect");
        reconnect.setSelected(Settings.AUTO_RECONNECT);
        CheckBox autoStart = new CheckBox("Auto start");
        autoStart.setSelected(Settings.AUTO_START);
        ComboBox<ConnectionMode> autoMode = new ComboBox<>();
        autoMode.getItems().addAll(ConnectionMode.values());
        autoMode.setValue(Settings.AUTO_START_MODE);
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));
        grid.add(reconnect, 0, 0, 2, 1);
        grid.add(autoStart, 0, 1, 2, 1);
        grid.add(new Label("Auto start mode:"), 0, 2);
        grid.add(autoMode, 1, 2);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            Settings.AUTO_RECONNECT = reconnect.isSelected();
            Settings.AUTO_START = autoStart.isSelected();
            Settings.AUTO_START_MODE = autoMode.getValue();
            Settings.save();
        }
    }

    private void setBusy(boolean busy) {
        startButton.setDisable(busy);
        modeBox.setDisable(busy);
        stopButton.setDisable(!busy);
    }

    private void status(String s) {
        Platform.runLater(() -> statusLabel.setText(s));
    }

    private <T extends java.io.Closeable> T track(T socket) {
        openSockets.add(socket);
        return socket;
    }

    private void closeAll() {
        for (java.io.Closeable c : openSockets)
            closeQuietly(c);
        openSockets.clear();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    private static void writeLine(OutputStream out, String s) throws IOException {
        out.write((s + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Byte by byte, so nothing after the line (HELLO, control packets) is read ahead. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r')
                line.write(b);
            if (line.size() > 256)
                return null;
        }
        return b < 0 ? null : line.toString(StandardCharsets.UTF_8).trim();
    }
}
