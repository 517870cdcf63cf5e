package com.ixvirio.remoter.client;

import com.ixvirio.remoter.AccountStore;
import com.ixvirio.remoter.DeviceStatusChecker;
import com.ixvirio.remoter.ManagerClient;
import com.ixvirio.remoter.SSLHelper;
import com.ixvirio.remoter.Statics;
import com.ixvirio.remoter.VersionChecker;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;
import javafx.util.Duration;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;

public class RemoterClient extends Application {

	private Stage primaryStage;
	private Path logDir;
	private Path logFilePath;
	private String hostID = "";
	/**
	 * Written by the worker thread after HELLO and read on the FX thread.
	 */
	private volatile int hostW, hostH, streamW, streamH;

	private ImageView imageView;
	private StackPane imageContainer;
	private double zoomLevel = 1.0;
	private static final double ZOOM_MIN = 1.0;
	private static final double ZOOM_MAX = 5.0;
	private static final double ZOOM_STEP = 0.25;
	private Label infoLabel;
	private Button buttonConnect;
	private Button buttonDisconnect;
	private TextField textfieldID;
	private TextField textfieldIP;
	private Path lastConnectionFilePath;
	private Path lastIPFilePath;

	private final AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * Handoff slot from the decode thread to the FX frame pump.
	 */
	private final AtomicReference<Image> latestFxFrame = new AtomicReference<>(null);
	private AnimationTimer uiFrameTimer;

	private Socket screenSocket;
	private InputStream screenIn;
	private OutputStream screenOut;
	private Thread worker;

	private FFmpegFrameGrabber grabber;
	private Thread decodeThread;
	private final Java2DFrameConverter converter = new Java2DFrameConverter();

	private Socket ctrlSocket;
	private DataOutputStream ctrlOut;
	private HBox hboxControls;
	private ComboBox<String> connectionModeSelector;

	private final ManagerClient managerClient = new ManagerClient();
	private AccountStore account;
	private Button accountBtn;

	private ListView<ManagerClient.Device> deviceList;
	private final Map<String, Boolean> deviceOnline = new HashMap<>();
	private Timeline devicePoller;
	private final AtomicBoolean deviceLoadInFlight = new AtomicBoolean(false);

	@Override
	public void start(Stage stage) throws Exception {
		primaryStage = stage;

		imageView = new ImageView();
		imageView.setPreserveRatio(true);
		imageView.setSmooth(true);
		imageView.setCursor(Cursor.NONE);
		imageView.setOnMouseMoved(sendMouseMove());
		imageView.setOnMouseDragged(sendMouseMove());
		imageView.setFocusTraversable(true);
		imageView.setOnMousePressed(sendMousePressed());
		imageView.setOnMouseReleased(sendMouseReleased());
		imageView.setOnScroll(sendMouseWheel());

		buttonConnect = new Button("Connect");
		buttonConnect.setOnAction(btnConnectClicked());
		buttonDisconnect = new Button("Disconnect");
		buttonDisconnect.setDisable(true);
		buttonDisconnect.setOnAction(disconnectClicked());

		// Load the last used connection ID
		try {
			String base = System.getenv("LOCALAPPDATA");
			if (base == null || base.isBlank())
				base = System.getenv("APPDATA");
			if (base == null || base.isBlank())
				base = System.getProperty("user.home");
			// \AppData\Local\Remuter
			Path saveLoc = Paths.get(base, "Remuter");

			if (!Files.isDirectory(saveLoc)) {
				Files.createDirectory(saveLoc);
			}
			lastConnectionFilePath = Path.of(saveLoc.toString(), "lastid.txt");
			// On first run the file is absent, so this throws, is caught, and hostID stays empty.
			hostID = Files.readString(lastConnectionFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Load cached LAN IP address
		String lastIP = "";
		try {
			String base = System.getenv("LOCALAPPDATA");
			if (base == null || base.isBlank())
				base = System.getenv("APPDATA");
			if (base == null || base.isBlank())
				base = System.getProperty("user.home");
			Path saveLoc = Paths.get(base, "Remuter");
			lastIPFilePath = Path.of(saveLoc.toString(), "lastip.txt");
			if (Files.exists(lastIPFilePath)) {
				lastIP = Files.readString(lastIPFilePath).trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		textfieldID = new TextField(hostID);
		textfieldIP = new TextField(lastIP);
		textfieldIP.setPromptText("IP Address");
		textfieldIP.setVisible(false);
		textfieldIP.setManaged(false);
		infoLabel = new Label("HELLO :)");

		ImageView settingsIcon = new ImageView(
				new Image(RemoterClient.class.getResourceAsStream("/Settings.png")));
		settingsIcon.setFitWidth(24); // adjust as needed
		settingsIcon.setFitHeight(24); // adjust as needed
		settingsIcon.setPreserveRatio(true);
		Button settingsBtn = new Button();
		settingsBtn.setGraphic(settingsIcon);
		settingsBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				openSettingsDialog();
			}
		});

		// Sign-in / account button, placed to the left of Settings.
		account = new AccountStore(getAppDataDir().resolve("account.txt"));
		accountBtn = new Button(accountLabel());
		accountBtn.setTooltip(new Tooltip(accountTooltip()));
		accountBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				openAccountDialog();
				accountBtn.setTooltip(new Tooltip(accountTooltip()));
			}
		});

		connectionModeSelector = new ComboBox<>();
		connectionModeSelector.getItems().addAll("Server", "LAN");
		connectionModeSelector.getSelectionModel().selectFirst();
		connectionModeSelector.getSelectionModel().selectedIndexProperty()
				.addListener(connectionModeChanged());

		hboxControls = new HBox(10);
		hboxControls.setAlignment(Pos.BASELINE_LEFT);
		hboxControls.getChildren().addAll(connectionModeSelector, buttonConnect, buttonDisconnect,
				textfieldID, textfieldIP, accountBtn, settingsBtn, infoLabel);

		imageContainer = new StackPane(imageView);
		Rectangle clipRect = new Rectangle();
		clipRect.widthProperty().bind(imageContainer.widthProperty());
		clipRect.heightProperty().bind(imageContainer.heightProperty());
		// The clip keeps the zoomed image from drawing outside its container.
		imageContainer.setClip(clipRect);

		BorderPane root = new BorderPane();
		root.setPadding(new Insets(5));
		root.setTop(hboxControls);
		root.setCenter(imageContainer);

		stage.setTitle("Mini Remote - Client Viewer (v1)");
		// The window starts 100 px narrower and 200 px shorter than the primary screen.
		Scene scene = new Scene(root, Screen.getPrimary().getBounds().getWidth() - 100,
				Screen.getPrimary().getBounds().getHeight() - 200);
		scene.setOnKeyPressed(keyPressed());
		scene.setOnKeyReleased(keyReleased());
		scene.setOnKeyTyped(keyTyped());
		stage.setScene(scene);
		stage.centerOnScreen();
		stage.setOnCloseRequest(stopStream());
		stage.setTitle("Remuter Client");
		stage.setOnShown(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				imageResizer();
			}
		});
		stage.getIcons().add(new Image(RemoterClient.class.getResourceAsStream("/Remuter.png")));
		stage.show();
		buttonConnect.requestFocus();
		startUiFramePump();

		try {
			logDir = getAppDataDir();
			Files.createDirectories(logDir);

			logFilePath = logDir.resolve("remuterlogs.txt");
			// The log is recreated on every start, so it only holds the current session.
			if (Files.exists(logFilePath))
				Files.delete(logFilePath);
			Files.createFile(logFilePath);

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Version check — runs in background, warns user if a newer release exists
		checkVersionInBackground();
	}

	private void checkVersionInBackground() {
		Thread t = new Thread(new Runnable() {
			@Override
		public void run() {
			String newVersion = VersionChecker.checkForNewVersion(Statics.APP_VERSION);
			// Null means no newer version exists. Otherwise Connect is disabled and a download
			// link is added.
			if (newVersion != null) {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						buttonConnect.setDisable(true);
						status("New version available: " + newVersion
								+ " (current: " + Statics.APP_VERSION + ")");
						Hyperlink downloadLink = new Hyperlink("https://downloads.example");
						downloadLink.setOnAction(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent event) {
								try {
									Desktop.getDesktop().browse(URI.create("https://downloads.example"));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						hboxControls.getChildren().add(downloadLink);
					}
				});
			}
		}
		});
		t.setDaemon(true);
		t.start();
	}

	private EventHandler<ActionEvent> btnConnectClicked() {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				startStream();
			}
		};
	}

	private void startStream() {
		// Only one stream at a time. An empty ID or IP returns before running is set, and the
		// value is saved before connecting.
		if (running.get()) {
			return;
		}
		boolean lanMode = connectionModeSelector.getSelectionModel().getSelectedIndex() == 1;
		if (lanMode) {
			hostID = textfieldIP.getText().trim();
		} else {
			hostID = textfieldID.getText().trim();
		}
		if (hostID.equals("")) {
			return;
		}
		if (lanMode) {
			writeLastIP(hostID);
		} else {
			writeLastConnectionId(hostID);
		}
		running.set(true);
		status("Connecting...");

		worker = new Thread(streamScreen());
		worker.setDaemon(true);
		worker.start();
	}

	private Runnable streamScreen() {
		return new Runnable() {
			@Override
			public void run() {
				try {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							buttonConnect.setDisable(true);
							buttonDisconnect.setDisable(false);
							textfieldID.setDisable(true);
							textfieldIP.setDisable(true);
							// While streaming, toolbar controls drop out of focus traversal. Tab
							// and arrow keys, which go to the host, then don't also move focus
							// across the toolbar.
							for (Node n : hboxControls.getChildren())
								n.setFocusTraversable(false);
						}
					});

					boolean lanMode = connectionModeSelector.getSelectionModel()
							.getSelectedIndex() == 1;

					if (lanMode) {
						String hostIP = hostID; // already validated as non-empty
						status("Connecting to LAN host " + hostIP + "...");
						logToFile("LAN mode: connecting to " + hostIP);

						// LAN mode connects directly to the host: the screen stream on 11230 and
						// control on 11231.
						screenSocket = new Socket(hostIP, Statics.p2pScreenPort);
						screenSocket.setTcpNoDelay(true);
						screenIn = screenSocket.getInputStream();
						screenOut = screenSocket.getOutputStream();

						ctrlSocket = new Socket(hostIP, Statics.p2pCtrlPort);
						ctrlSocket.setTcpNoDelay(true);
						ctrlOut = new DataOutputStream(ctrlSocket.getOutputStream());

						status("Connected to LAN host");
						logToFile("LAN: connected to " + hostIP + " screen=" + Statics.p2pScreenPort
								+ " ctrl=" + Statics.p2pCtrlPort);
					} else {
						String relayHost = Statics.relayIP;
						int relayPort = Statics.relayScreenPort;
						logToFile("Connecting to relay (SSL) " + relayHost + ":" + relayPort);
						screenSocket = SSLHelper.createSocket(relayHost, relayPort);
						screenSocket.setTcpNoDelay(true);
						screenIn = screenSocket.getInputStream();
						screenOut = screenSocket.getOutputStream();

						// Relay handshake: send "CONNECT <id>" on the screen socket and require an
						// "OK" line. The control socket then repeats the same handshake.
						writeLine(screenOut, "CONNECT " + hostID);
						logToFile("Sent CONNECT " + hostID);

						status("Sent CONNECT " + hostID);
						String reply = readLine(screenIn, 256);
						logToFile("Relay replied: " + reply);

						status("Relay replied: " + reply);
						if (!"OK".equals(reply))
							throw new IOException("Relay rejected CONNECT: " + reply);

						ctrlSocket = SSLHelper.createSocket(relayHost, Statics.relayCtrlPort);
						ctrlSocket.setTcpNoDelay(true);
						InputStream ctrlIn = ctrlSocket.getInputStream();
						OutputStream ctrlOs = ctrlSocket.getOutputStream();

						status("CONNECT " + hostID);
						writeLine(ctrlOs, "CONNECT " + hostID);
						String ok = readLine(ctrlIn, 128);
						if (!"OK".equals(ok)) {
							throw new IOException("CTRL CONNECT failed: " + ok);
						}
						ctrlOut = new DataOutputStream(ctrlOs);
						status("CTRL: connected");
						logToFile("CTRL: connected.");
					}

					status("Paired. Reading HELLO...");

					// HELLO arrives on the screen socket only after both sockets are connected.
					// The decoder reads the very next byte from the same stream, so HELLO must be
					// consumed in full before startJavaCvDecoder runs.
					Hello hello = readHello(screenIn);
					status(String.format("HELLO: host=%dx%d stream=%dx%d@%dfps bitrate=%dk keyint=%d",
							hello.hostW, hello.hostH, hello.streamW, hello.streamH, hello.fps,
							hello.bitrateKbps, hello.keyint));

					hostW = hello.hostW;
					hostH = hello.hostH;
					streamW = hello.streamW;
					streamH = hello.streamH;

					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							imageResizer();
						}
					});

					startJavaCvDecoder(screenIn, hello.streamW, hello.streamH);

					status("Decoding...");

					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							imageView.requestFocus();
						}
					});

					// The worker only waits here. Decoding runs on decodeThread, and the loop ends
					// when Disconnect, window close or the decoder clears running.
					while (running.get()) {
						try { Thread.sleep(100); } catch (InterruptedException ignored) { }
					}

				} catch (Exception ex) {
					status("ERROR: " + ex.getMessage());
					logToFile("ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
				} finally {
					// Always restores the toolbar, whether the stream ended normally, failed to
					// connect or was rejected by the relay.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							buttonConnect.setDisable(false);
							buttonDisconnect.setDisable(true);
							textfieldID.setDisable(false);
							textfieldIP.setDisable(false);
							for (Node n : hboxControls.getChildren())
								n.setFocusTraversable(true);
						}
					});
					stopStreamInternal();
					status("Stopped.");
					logToFile("Stopped.");
				}
			}
		};
	}

	private void startJavaCvDecoder(InputStream tsInput, int streamW, int streamH) throws Exception {
		grabber = new FFmpegFrameGrabber(tsInput, 0);

		grabber.setImageMode(FrameGrabber.ImageMode.COLOR);

		// Forces raw H.264 so that no container needs probing. The small probesize (32768 bytes)
		// and analyzeduration (100000 µs = 0.1 s) keep start() from waiting on a large chunk of
		// the stream.
		grabber.setFormat("h264");
		grabber.setOption("fflags", "nobuffer");
		grabber.setVideoOption("flags", "low_delay");
		grabber.setVideoOption("flags2", "fast");
		grabber.setOption("probesize", "32768");
		grabber.setOption("analyzeduration", "100000");

		grabber.setAudioChannels(0);

		logToFile("DECODE: calling grabber.start()...");
		// Blocks until enough stream data has arrived to open the decoder.
		grabber.start();
		logToFile("DECODE: grabber.start() completed, starting decode thread");

		decodeThread = new Thread(decodeTask());

		decodeThread.setDaemon(true);
		decodeThread.start();
	}

	private Runnable decodeTask() {
		return new Runnable() {
			@Override
			public void run() {
				try {
					int frameCount = 0;
					long lastFrameNs = 0;
					while (running.get()) {
						// Only the first five frames are logged, to keep the log short.
						if (frameCount < 5) {
							logToFile("DECODE: calling grabImage() #" + frameCount);
						}
						Frame f = grabber.grabImage();
						// Null means the stream ended. Clearing running ends the worker's wait
						// loop, and the worker then tears everything down.
						if (f == null) {
							logToFile("DECODE: grabImage() returned null, stream ended");
							running.set(false);
							break;
						}
						BufferedImage img = converter.convert(f);
						if (img == null) continue;

						// Passing null makes toFXImage allocate a new WritableImage for each
						// frame. The image handed to the UI therefore shares no pixels with img.
						Image fx = SwingFXUtils.toFXImage(img, null);
						// Only the newest frame is kept. Frames the UI has not shown yet are
						// replaced, not queued.
						latestFxFrame.set(fx);

						frameCount++;
						if (frameCount <= 5) {
							logToFile("DECODE: frame #" + frameCount + " decoded OK (" + img.getWidth() + "x" + img.getHeight() + ")");
						}

						long now = System.nanoTime();
						if (lastFrameNs != 0) {
							// The first frame has no predecessor and is skipped. After that, any
							// gap over 200 ms is logged.
							long dtMs = (now - lastFrameNs) / 1_000_000L;
							if (dtMs > 200) {
								logToFile("JITTER: frame gap " + dtMs + "ms");
							}
						}
						lastFrameNs = now;

					}
				} catch (Exception e) {
					logToFile("Decoder ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
					running.set(false);
				} finally {
					// stopStreamInternal waits for this thread to end, then stops the grabber again
					// and sets it to null. A failing call here is ignored.
					try {
						grabber.stop();
					} catch (Exception ignored) {}
					try {
						grabber.release();
					} catch (Exception ignored) {}

				}
			}
		};
	}

	/**
	 * Closing the window only clears the flag. The worker's finally block does the teardown, and
	 * all threads are daemons so they don't keep the JVM alive.
	 */
	private EventHandler<WindowEvent> stopStream() {
		return new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {

				running.set(false);
			}
		};
	}

	/**
	 * Runs both from Disconnect and from the worker's finally block. Null checks and ignored
	 * errors let it run twice. Closing the screen socket makes a blocked HELLO read or grabImage()
	 * fail, which lets the threads exit.
	 */
	private void stopStreamInternal() {
		running.set(false);

		// Unblock worker thread reading HELLO / grabImage
		try {
			if (screenOut != null)
				screenOut.flush();
		} catch (Exception ignored) {}
		try {
			if (screenSocket != null)
				screenSocket.close();
		} catch (Exception ignored) {}

		// Stop control
		try {
			if (ctrlOut != null)
				ctrlOut.flush();
		} catch (Exception ignored) {}
		ctrlOut = null;
		try {
			if (ctrlSocket != null)
				ctrlSocket.close();
		} catch (Exception ignored) {}
		ctrlSocket = null;

		// Stop decoder (this will break grabImage() and unblock worker). The socket is closed
		// above, so the decode thread leaves grabImage() before the grabber is stopped under it.
		try {
			if (decodeThread != null && decodeThread != Thread.currentThread())
				decodeThread.join();
		} catch (InterruptedException ignored) {}
		try {
			if (grabber != null)
				grabber.stop();
		} catch (Exception ignored) {}
		try {
			if (grabber != null)
				grabber.release();
		} catch (Exception ignored) {}

		grabber = null;

		screenSocket = null;
		screenIn = null;
		screenOut = null;
		// Also runs on the worker thread; the view is cleared on the FX thread, and a frame still
		// waiting for the pump is dropped so that it doesn't reappear.
		latestFxFrame.set(null);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				imageView.setImage(null);
			}
		});
	}

	// Mouse position is scaled to the host's screen size
	private EventHandler<? super MouseEvent> sendMouseMove() {
		return new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Pan to follow mouse when zoomed in
				if (zoomLevel > 1.0) {
					panToMouse(event.getX(), event.getY());
				}

				// Read once: the worker thread may clear the field during teardown.
				DataOutputStream ctrlOut = RemoterClient.this.ctrlOut;
				if (ctrlOut == null)
					return;

				// Local bounds and event coordinates both ignore the zoom scale and pan translate.
				// The mapping to host pixels is therefore the same at every zoom level.
				double vw = imageView.getBoundsInLocal().getWidth();
				double vh = imageView.getBoundsInLocal().getHeight();

				if (vw <= 1 || vh <= 1)
					return;

				// Normalize (0..1) using INNER image area
				int x = (int) Math.round((event.getX() / vw) * hostW);
				int y = (int) Math.round((event.getY() / vh) * hostH);

				// Clamp safe
				x = Math.max(0, Math.min(hostW - 1, x));
				y = Math.max(0, Math.min(hostH - 1, y));

				try {
					// MOVE packet: opcode 1, then x and y as 16-bit shorts.
					ctrlOut.writeByte(1);
					ctrlOut.writeShort(x);
					ctrlOut.writeShort(y);
					ctrlOut.flush();
				} catch (IOException ignored) {
				}
			}
		};
	}

	private EventHandler<? super MouseEvent> sendMousePressed() {
		return new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {

				if (ctrlOut == null)
					return;

				int b;
				switch (event.getButton()) {
					case PRIMARY:
						b = 1;
						break;
					case SECONDARY:
						b = 2;
						break;
					case MIDDLE:
						b = 3;
						break;
					default:
						b = 1;
						break;
				}

				try {
					// BUTTON packet: opcode 2, button (1 primary, 2 secondary, 3 middle), then 1
					// for down. Unknown buttons are sent as primary.
					ctrlOut.writeByte(2);
					ctrlOut.writeByte(b);
					ctrlOut.writeByte(1);
					ctrlOut.flush();
				} catch (IOException ignored) {
				}
			}
		};
	}

	private EventHandler<? super MouseEvent> sendMouseReleased() {
		return new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {

				if (ctrlOut == null)
					return;

				int b;
				switch (event.getButton()) {
					case PRIMARY:
						b = 1;
						break;
					case SECONDARY:
						b = 2;
						break;
					case MIDDLE:
						b = 3;
						break;
					default:
						b = 1;
						break;
				}

				try {
					// Same BUTTON packet, with 0 for up.
					ctrlOut.writeByte(2);
					ctrlOut.writeByte(b);
					ctrlOut.writeByte(0);
					ctrlOut.flush();
				} catch (IOException ignored) {
				}
			}
		};
	}

	private EventHandler<? super ScrollEvent> sendMouseWheel() {
		return new EventHandler<ScrollEvent>() {
			@Override
			public void handle(ScrollEvent event) {
				// Ctrl+scroll = client-side zoom
				if (event.isControlDown()) {
					double delta = event.getDeltaY();
					if (delta > 0) {
						// 0.25 is exact in binary floating point. Stepping up and back down
						// therefore lands exactly on 1.0, which the equality check below relies
						// on. The range is 1.0..5.0, which gives 17 levels.
						zoomLevel = Math.min(ZOOM_MAX, zoomLevel + ZOOM_STEP);
					} else if (delta < 0) {
						zoomLevel = Math.max(ZOOM_MIN, zoomLevel - ZOOM_STEP);
					}
					imageView.setScaleX(zoomLevel);
					imageView.setScaleY(zoomLevel);
					if (zoomLevel == 1.0) {
						// Reset pan when zoom is back to normal
						imageView.setTranslateX(0);
						imageView.setTranslateY(0);
					} else {
						panToMouse(event.getX(), event.getY());
					}
					event.consume();
					return;
				}
				// Plain scroll = forward to server host
				if (ctrlOut == null)
					return;
				try {
					// WHEEL packet: opcode 3 and a short of +1, -1 or 0. Only the direction is
					// sent, not the amount.
					ctrlOut.writeByte(3);
					ctrlOut.writeShort((int) Math.signum(event.getDeltaY()));
					ctrlOut.flush();
				} catch (IOException ignored) {}
			}
		};
	}

	/** Translates the zoomed ImageView so the region under the given local coords
	 *  follows the mouse. */
	private void panToMouse(double localX, double localY) {
		double imgW = imageView.getBoundsInLocal().getWidth();
		double imgH = imageView.getBoundsInLocal().getHeight();
		if (imgW <= 1 || imgH <= 1) return;

		// Normalise mouse position to [-1, 1] over the image
		double nx = (localX / imgW) * 2.0 - 1.0; // -1 = left edge, +1 = right edge
		double ny = (localY / imgH) * 2.0 - 1.0;

		// Max pan available = half the overflow beyond the viewport
		double overflowX = imgW * (zoomLevel - 1.0) / 2.0;
		double overflowY = imgH * (zoomLevel - 1.0) / 2.0;

		// Pan inversely: mouse at right edge → shift image left → translateX negative
		imageView.setTranslateX(-nx * overflowX);
		imageView.setTranslateY(-ny * overflowY);
	}

	private EventHandler<? super KeyEvent> keyPressed() {
		return new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {

				if (ctrlOut == null)
					return;

				// Never forward the alt+control combo to the server
				if ((event.getCode() == KeyCode.ALT || event.getCode() == KeyCode.CONTROL)
						&& event.isAltDown() && event.isControlDown())
					return;

				// Ctrl+V: clipboard paste — send clipboard text as a paste packet
				if (event.isControlDown() && event.getCode() == KeyCode.V) {
					// An empty or absent clipboard falls through, and Ctrl+V goes to the host as keys.
					try {
						Clipboard clip = Clipboard.getSystemClipboard();
						if (clip.hasString()) {
							String text = clip.getString();
							if (text != null && !text.isEmpty()) {
								byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
								// PASTE packet: opcode 6, the UTF-8 byte length as an int, then
								// the bytes. The length counts bytes, not characters.
								ctrlOut.writeByte(6);
								ctrlOut.writeInt(utf8.length);
								ctrlOut.write(utf8);
								ctrlOut.flush();
								return;
							}
						}
					} catch (Exception ignored) {}
				}

				// Printable character keys are sent through the key-typed handler instead, which
				// drops them while Ctrl is held; a Ctrl shortcut goes out here.
				if (isPrintableKey(event.getCode()) && !event.isControlDown())
					return;

				int vk = fxToAwtVk(event.getCode());
				if (vk == -1)
					return;

				try {
					// KEY packet: opcode 4, the VK as a short, then 1 for down.
					ctrlOut.writeByte(4);
					ctrlOut.writeShort(vk);
					ctrlOut.writeByte(1);
					// keyReleased skips printable keys, so the shortcut's key is released here.
					if (isPrintableKey(event.getCode())) {
						ctrlOut.writeByte(4);
						ctrlOut.writeShort(vk);
						ctrlOut.writeByte(0);
					}
					ctrlOut.flush();
				} catch (IOException ignored) {
				}
			}
		};
	}

	private EventHandler<? super KeyEvent> keyReleased() {
		return new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {

				if (ctrlOut == null)
					return;

				// Never forward the alt+control combo to the server
				if ((event.getCode() == KeyCode.ALT || event.getCode() == KeyCode.CONTROL)
						&& event.isAltDown() && event.isControlDown())
					return;

				// Printable character keys are sent through the key-typed handler instead
				if (isPrintableKey(event.getCode()))
					return;

				int vk = fxToAwtVk(event.getCode());
				if (vk == -1)
					return;

				try {
					// Same KEY packet, with 0 for up.
					ctrlOut.writeByte(4);
					ctrlOut.writeShort(vk);
					ctrlOut.writeByte(0);
					ctrlOut.flush();
				} catch (IOException ignored) {
				}
			}
		};
	}

	/**
	 * Returns true for every key not excluded here, including letters, digits and space. The press
	 * and release handlers skip those keys and leave them to keyTyped. Only with Ctrl held does a
	 * press of one of them take the VK path.
	 */
	private static boolean isPrintableKey(KeyCode c) {
		if (c.isModifierKey() || c.isNavigationKey() || c.isFunctionKey() || c.isMediaKey())
			return false;
		switch (c) {
			case ENTER:
			case TAB:
			case ESCAPE:
			case BACK_SPACE:
			case DELETE:
			case INSERT:
			case CAPS:
			case NUM_LOCK:
			case SCROLL_LOCK:
			case PAUSE:
			case PRINTSCREEN:
			case CONTEXT_MENU:
				return false;
			default:
				// Delivered through the key-typed event instead
				return true;
		}
	}

	private EventHandler<? super KeyEvent> keyTyped() {
		return new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (ctrlOut == null)
					return;
				String ch = event.getCharacter();
				if (ch == null || ch.isEmpty())
					return;
				// codePointAt joins a surrogate pair, so characters outside the BMP arrive as one
				// code point.
				int cp = ch.codePointAt(0);
				// Enter, Tab and Backspace type control characters below 0x20, and Delete types
				// 0x7F. Those keys already go out as VK packets, so this filter keeps them from
				// being sent twice. 0xFFFF is not a character and is dropped as well.
				if (cp < 0x20 || cp == 0x7F || cp == 0xFFFF)
					return;
				// If Ctrl is held the keyPressed handler forwards the VK; don't also send as TYPE
				if (event.isControlDown() || event.isShortcutDown())
					return;

				// TYPE packet: opcode 5, the code point as three big-endian bytes, then 1. Three
				// bytes cover every Unicode code point. For example, U+00E9 is sent as 00 00 E9
				// and U+1F600 as 01 F6 00. Only a "down" is ever sent for typed characters.
				try {
					ctrlOut.writeByte(5); // OP_TYPE
					ctrlOut.writeByte((cp >> 16) & 0xFF);
					ctrlOut.writeByte((cp >>  8) & 0xFF);
					ctrlOut.writeByte( cp        & 0xFF);
					ctrlOut.writeByte(1); // down
					ctrlOut.flush();
				} catch (IOException ignored) {}
			}
		};
	}

	/**
	 * Returns java.awt.event.KeyEvent VK_ codes, for example VK_ENTER = 10 and VK_F1 = 112, as the
	 * host expects. -1 means the key has no mapping, and callers then send nothing. Each value is
	 * written as a 16-bit short.
	 */
	private static int fxToAwtVk(KeyCode c) {
		if (c.isLetterKey()) {
			char ch = c.getName().toUpperCase().charAt(0);
			return java.awt.event.KeyEvent.getExtendedKeyCodeForChar(ch);
		}
		if (c.isDigitKey()) {
			char ch = c.getName().charAt(0);
			return java.awt.event.KeyEvent.getExtendedKeyCodeForChar(ch);
		}
		switch (c) {
			case ENTER:
				return java.awt.event.KeyEvent.VK_ENTER;
			case TAB:
				return java.awt.event.KeyEvent.VK_TAB;
			case ESCAPE:
				return java.awt.event.KeyEvent.VK_ESCAPE;
			case BACK_SPACE:
				return java.awt.event.KeyEvent.VK_BACK_SPACE;
			case DELETE:
				return java.awt.event.KeyEvent.VK_DELETE;
			case INSERT:
				return java.awt.event.KeyEvent.VK_INSERT;
			case SPACE:
				return java.awt.event.KeyEvent.VK_SPACE;
			case UP:
				return java.awt.event.KeyEvent.VK_UP;
			case DOWN:
				return java.awt.event.KeyEvent.VK_DOWN;
			case LEFT:
				return java.awt.event.KeyEvent.VK_LEFT;
			case RIGHT:
				return java.awt.event.KeyEvent.VK_RIGHT;
			case HOME:
				return java.awt.event.KeyEvent.VK_HOME;
			case END:
				return java.awt.event.KeyEvent.VK_END;
			case PAGE_UP:
				return java.awt.event.KeyEvent.VK_PAGE_UP;
			case PAGE_DOWN:
				return java.awt.event.KeyEvent.VK_PAGE_DOWN;
			case SHIFT:
				return java.awt.event.KeyEvent.VK_SHIFT;
			case CONTROL:
				return java.awt.event.KeyEvent.VK_CONTROL;
			case F1:
				return java.awt.event.KeyEvent.VK_F1;
			case F2:
				return java.awt.event.KeyEvent.VK_F2;
			case F3:
				return java.awt.event.KeyEvent.VK_F3;
			case F4:
				return java.awt.event.KeyEvent.VK_F4;
			case F5:
				return java.awt.event.KeyEvent.VK_F5;
			case F6:
				return java.awt.event.KeyEvent.VK_F6;
			case F7:
				return java.awt.event.KeyEvent.VK_F7;
			case F8:
				return java.awt.event.KeyEvent.VK_F8;
			case F9:
				return java.awt.event.KeyEvent.VK_F9;
			case F10:
				return java.awt.event.KeyEvent.VK_F10;
			case F11:
				return java.awt.event.KeyEvent.VK_F11;
			case F12:
				return java.awt.event.KeyEvent.VK_F12;
			case COMMA:
				return java.awt.event.KeyEvent.VK_COMMA;
			case PERIOD:
				return java.awt.event.KeyEvent.VK_PERIOD;
			case SLASH:
				return java.awt.event.KeyEvent.VK_SLASH;
			case SEMICOLON:
				return java.awt.event.KeyEvent.VK_SEMICOLON;
			case QUOTE:
				return java.awt.event.KeyEvent.VK_QUOTE;
			case OPEN_BRACKET:
				return java.awt.event.KeyEvent.VK_OPEN_BRACKET;
			case CLOSE_BRACKET:
				return java.awt.event.KeyEvent.VK_CLOSE_BRACKET;
			case BACK_SLASH:
				return java.awt.event.KeyEvent.VK_BACK_SLASH;
			case MINUS:
				return java.awt.event.KeyEvent.VK_MINUS;
			case EQUALS:
				return java.awt.event.KeyEvent.VK_EQUALS;
			case BACK_QUOTE:
				return java.awt.event.KeyEvent.VK_BACK_QUOTE;
			case LESS:
				return java.awt.event.KeyEvent.VK_LESS;
			default:
				return -1;
		}
	}

	/**
	 * Can be called from any thread; the label update is posted to the FX thread.
	 */
	private void status(String s) {
		Platform.runLater(statusUi(s));
	}

	private Runnable statusUi(String s) {
		return new Runnable() {
			@Override
			public void run() {
				infoLabel.setText("Status: " + s);
			}
		};
	}

	private EventHandler<ActionEvent> disconnectClicked() {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				stopStreamInternal();
			}
		};
	}

	private ChangeListener<Number> connectionModeChanged() {
		return new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> obs, Number oldVal,
					Number newVal) {
				// Index 1 is "LAN". Changing managed along with visible keeps the hidden field
				// from taking space.
				boolean lan = newVal.intValue() == 1;
				textfieldID.setVisible(!lan);
				textfieldID.setManaged(!lan);
				textfieldIP.setVisible(lan);
				textfieldIP.setManaged(lan);
			}
		};
	}

	private void logToFile(String s) {
		try {
			if (logFilePath != null) {
				String ts = "[" + LocalDateTime.now()
						.format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "] ";
				// APPEND without CREATE needs the file to exist. Before the log path is set up in
				// start(), this does nothing.
				Files.writeString(logFilePath, ts + s + "\n", StandardOpenOption.APPEND);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On Windows this tries LOCALAPPDATA, then APPDATA, then the home folder. On macOS it uses
	 * ~/Library/Application Support. Elsewhere it uses XDG_DATA_HOME or ~/.local/share.
	 */
	private Path getAppDataDir() {
		final String app = "Remuter";
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("win")) {
			String base = System.getenv("LOCALAPPDATA");
			if (base == null || base.isBlank())
				base = System.getenv("APPDATA");
			if (base == null || base.isBlank())
				base = System.getProperty("user.home");
			return Paths.get(base, app);
		}
		if (os.contains("mac")) {
			return Paths.get(System.getProperty("user.home"), "Library", "Application Support",
					app);
		}
		String base = System.getenv("XDG_DATA_HOME");
		if (base == null || base.isBlank())
			base = Paths.get(System.getProperty("user.home"), ".local", "share").toString();

		return Paths.get(base, app);
	}

	/** Button label: just "Account" — no email shown on the button. */
	private String accountLabel() {
		return "Account";
	}

	private String accountTooltip() {
		return account != null && account.isSignedIn()
				? "Signed in as " + account.email : "Not signed in";
	}

	/** Opens the account dialog: sign-in when signed out, saved-devices list when signed in.
	 *  Signing in here is never required — plain IP connect still works without it. */
	private void openAccountDialog() {
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle("Account");
		dialog.initOwner(primaryStage);
		Stage ds = (Stage) dialog.getDialogPane().getScene().getWindow();
		ds.getIcons().add(new Image(
				RemoterClient.class.getResourceAsStream("/Settings.png")));

		VBox box = new VBox(10);
		box.setPadding(new Insets(20));
		box.setPrefWidth(440);
		dialog.getDialogPane().setContent(box);
		dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

		renderAccountDialog(box, dialog);

		dialog.setOnHidden(accountDialogHidden());
		dialog.showAndWait();
	}

	private void renderAccountDialog(VBox box, Dialog<ButtonType> dialog) {
		box.getChildren().clear();
		Label err = new Label();
		err.setStyle("-fx-text-fill: #c0392b;");
		err.setWrapText(true);

		if (!account.isSignedIn()) {
			Label intro = new Label(
					"Sign in to see your saved devices. Double-click one to load its ID.");
			intro.setWrapText(true);

			TextField emailField = new TextField(account.email == null ? "" : account.email);
			emailField.setPromptText("Email");
			PasswordField passField = new PasswordField();
			passField.setPromptText("Password");
			Button signIn = new Button("Sign In");
			signIn.setMaxWidth(Double.MAX_VALUE);
			signIn.setDefaultButton(true);
			signIn.setOnAction(
					signInClicked(emailField, passField, signIn, err, box, dialog));

			Hyperlink createLink = new Hyperlink("Create an account");
			createLink.setOnAction(createAccountClicked());

			box.getChildren().addAll(intro, emailField, passField, signIn, createLink, err);
			stopDevicePolling(); // signed out — nothing to poll
			return;
		}

		box.getChildren().add(new Label("Signed in as " + account.email));

		ObservableList<ManagerClient.Device> data = FXCollections.observableArrayList();
		ListView<ManagerClient.Device> list = new ListView<>(data);
		deviceList = list;
		list.setPrefHeight(180);
		list.setPlaceholder(new Label("No saved devices yet.\nSave one from the Host app."));
		list.setCellFactory(deviceCellFactory());
		list.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				if (e.getClickCount() == 2) {
					ManagerClient.Device d = list.getSelectionModel().getSelectedItem();
					if (d != null) {
						// Device IDs are relay IDs, so Server mode is selected first. That change
						// also swaps the visible field back to the ID box.
						connectionModeSelector.getSelectionModel().select("Server");
						textfieldID.setText(d.hostId);
						dialog.close();
					}
				}
			}
		});

		Label hint = new Label("Double-click a device to load its ID, then press Connect.");
		hint.setWrapText(true);
		hint.setStyle("-fx-text-fill: #888; -fx-font-size: 11px;");

		Button signOut = new Button("Sign Out");
		signOut.setOnAction(signOutClicked(box, dialog));
		Region actionSpacer = new Region();
		HBox.setHgrow(actionSpacer, Priority.ALWAYS);
		HBox actionRow = new HBox(10, actionSpacer, signOut);
		actionRow.setAlignment(Pos.CENTER_LEFT);

		box.getChildren().addAll(list, hint, actionRow, new Separator(), err);

		loadDevicesInto(data, err, box, dialog);
		startDevicePolling(data, err, box, dialog); // live "active / not active" badges
	}

	private EventHandler<ActionEvent> signInClicked(TextField emailField,
			PasswordField passField, Button signIn, Label err, VBox box,
			Dialog<ButtonType> dialog) {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				String em = emailField.getText().trim();
				String pw = passField.getText();
				if (em.isEmpty() || pw.isEmpty()) {
					err.setText("Enter your email and password.");
					return;
				}
				signIn.setDisable(true);
				err.setText("Signing in\u2026");
				runBg(loginTask(em, pw, signIn, err, box, dialog));
			}
		};
	}

	private Runnable loginTask(String em, String pw, Button signIn, Label err, VBox box,
			Dialog<ButtonType> dialog) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					ManagerClient.AuthResult res = managerClient.login(em, pw);
					Platform.runLater(loginSuccessUi(res, box, dialog));
				} catch (ManagerClient.ManagerException ex) {
					Platform.runLater(loginFailUi(ex, signIn, err));
				}
			}
		};
	}

	private Runnable loginSuccessUi(ManagerClient.AuthResult res, VBox box,
			Dialog<ButtonType> dialog) {
		return new Runnable() {
			@Override
			public void run() {
				// Stores the session, then re-renders the dialog into the signed-in view.
				account.setSession(res.email, res.token);
				accountBtn.setText(accountLabel());
				renderAccountDialog(box, dialog);
			}
		};
	}

	private Runnable loginFailUi(ManagerClient.ManagerException ex, Button signIn, Label err) {
		return new Runnable() {
			@Override
			public void run() {
				signIn.setDisable(false);
				err.setText(ex.getMessage());
			}
		};
	}

	private EventHandler<ActionEvent> createAccountClicked() {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				browse("https://downloads.example/signup");
			}
		};
	}

	private Callback<ListView<ManagerClient.Device>, ListCell<ManagerClient.Device>> deviceCellFactory() {
		return new Callback<ListView<ManagerClient.Device>, ListCell<ManagerClient.Device>>() {
			@Override
			public ListCell<ManagerClient.Device> call(ListView<ManagerClient.Device> lv) {
				return new ListCell<ManagerClient.Device>() {
					@Override
					protected void updateItem(ManagerClient.Device d, boolean empty) {
						super.updateItem(d, empty);
						if (empty || d == null) {
							setText(null);
							setGraphic(null);
							return;
						}
						Label nameLabel = new Label(d.name + "  \u2014  " + d.hostId);
						Region spacer = new Region();
						HBox.setHgrow(spacer, Priority.ALWAYS);
						HBox row = new HBox(8, nameLabel, spacer, statusLabelFor(d.hostId));
						row.setAlignment(Pos.CENTER_LEFT);
						setText(null);
						setGraphic(row);
					}
				};
			}
		};
	}

	/** Reloads the device list every 5 seconds while it is shown. */
	private void startDevicePolling(ObservableList<ManagerClient.Device> data, Label err, VBox box,
			Dialog<ButtonType> dialog) {
		// Stopping first guarantees a single poller. The first tick comes 5 s after start, since
		// the initial load is done directly.
		stopDevicePolling();
		devicePoller = new Timeline(
				new KeyFrame(Duration.seconds(5), devicePollTick(data, err, box, dialog)));
		devicePoller.setCycleCount(Animation.INDEFINITE);
		devicePoller.play();
	}

	private void stopDevicePolling() {
		if (devicePoller != null) {
			devicePoller.stop();
			devicePoller = null;
		}
	}

	private EventHandler<ActionEvent> devicePollTick(ObservableList<ManagerClient.Device> data,
			Label err, VBox box, Dialog<ButtonType> dialog) {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				loadDevicesInto(data, err, box, dialog);
			}
		};
	}

	private EventHandler<DialogEvent> accountDialogHidden() {
		return new EventHandler<DialogEvent>() {
			@Override
			public void handle(DialogEvent event) {
				stopDevicePolling();
			}
		};
	}

	private EventHandler<ActionEvent> signOutClicked(VBox box, Dialog<ButtonType> dialog) {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The token is read before clearSession runs, so the logout call still gets it.
				runBg(logoutTask(account.token));
				account.clearSession();
				accountBtn.setText(accountLabel());
				renderAccountDialog(box, dialog);
			}
		};
	}

	private Runnable logoutTask(String tok) {
		return new Runnable() {
			@Override
			public void run() {
				managerClient.logout(tok);
			}
		};
	}

	private void loadDevicesInto(ObservableList<ManagerClient.Device> data, Label err, VBox box,
			Dialog<ButtonType> dialog) {
		if (!account.isSignedIn())
			return;
		// Allows only one device-list request at a time; a poll tick that finds one running is
		// skipped. The flag is cleared on the FX thread in both the success path and the failure
		// path.
		if (!deviceLoadInFlight.compareAndSet(false, true))
			return; // previous poll still running
		runBg(loadDevicesTask(data, err, box, dialog));
	}

	private Runnable loadDevicesTask(ObservableList<ManagerClient.Device> data, Label err, VBox box,
			Dialog<ButtonType> dialog) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					ManagerClient.DeviceList devList = managerClient.listDevices(account.token);
					Platform.runLater(setDevicesUi(data, err, devList));
				} catch (ManagerClient.ManagerException ex) {
					Platform.runLater(devicesLoadFailUi(ex, err, box, dialog));
				}
			}
		};
	}

	private Runnable setDevicesUi(ObservableList<ManagerClient.Device> data, Label err,
			ManagerClient.DeviceList devList) {
		return new Runnable() {
			@Override
			public void run() {
				deviceLoadInFlight.set(false);
				err.setText("");
				data.setAll(devList.devices);
				probeDeviceStatuses(devList.devices); // paints the active/not badges
			}
		};
	}

	/** Green "active" badge if online, red "not active" otherwise (default until probed). */
	private Label statusLabelFor(String hostId) {
		// Devices not probed yet show as not active.
		boolean online = Boolean.TRUE.equals(deviceOnline.get(hostId));
		Label label = new Label();
		if (online) {
			label.setText("\u25CF active");
			label.setStyle("-fx-text-fill: #2e7d32;");
		} else {
			label.setText("\u25CF not active");
			label.setStyle("-fx-text-fill: #c0392b;");
		}
		return label;
	}

	/** Probes each device's online status in the background, then refreshes the visible list. */
	private void probeDeviceStatuses(List<ManagerClient.Device> devices) {
		for (ManagerClient.Device d : devices) {
			runBg(probeStatusTask(d.hostId));
		}
	}

	private Runnable probeStatusTask(String hostId) {
		return new Runnable() {
			@Override
			public void run() {
				boolean online = DeviceStatusChecker.isOnline(hostId);
				Platform.runLater(applyStatusUi(hostId, online));
			}
		};
	}

	private Runnable applyStatusUi(String hostId, boolean online) {
		return new Runnable() {
			@Override
			public void run() {
				deviceOnline.put(hostId, online);
				// refresh() re-runs the cell factory, so each row rebuilds its badge from
				// deviceOnline.
				if (deviceList != null)
					deviceList.refresh();
			}
		};
	}

	private Runnable devicesLoadFailUi(ManagerClient.ManagerException ex, Label err, VBox box,
			Dialog<ButtonType> dialog) {
		return new Runnable() {
			@Override
			public void run() {
				deviceLoadInFlight.set(false);
				// 401 means the session is stale. Re-rendering shows the sign-in form, which also
				// stops polling.
				if (ex.status == 401) {
					// Stale session — drop back to sign-in.
					account.clearSession();
					accountBtn.setText(accountLabel());
					renderAccountDialog(box, dialog);
				} else {
					err.setText(ex.getMessage());
				}
			}
		};
	}

	/** Opens a URL in the default browser, reporting failure in the status line. */
	private void browse(String url) {
		try {
			Desktop.getDesktop().browse(URI.create(url));
		} catch (Exception e) {
			status("Could not open browser: " + url);
		}
	}

	/** Runs a blocking call off the FX thread. */
	private void runBg(Runnable r) {
		// Each call gets its own daemon thread, so pending calls never block exit.
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void openSettingsDialog() {
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle("Settings");
		dialog.setHeaderText("Remuter Client");
		dialog.initOwner(primaryStage);
		Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
		dialogStage.getIcons()
				.add(new Image(RemoterClient.class.getResourceAsStream("/Settings.png")));
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20));
		grid.add(new Label("Version:"), 0, 0);
		grid.add(new Label(Statics.APP_VERSION), 1, 0);
		grid.add(new Label("Download:"), 0, 1);
		Hyperlink downloadLink = new Hyperlink("https://downloads.example");
		downloadLink.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				try {
					Desktop.getDesktop().browse(URI.create("https://downloads.example"));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		grid.add(downloadLink, 1, 1);
		grid.add(new Label("Log Folder:"), 0, 2);
		Button openLogBtn = new Button("Open");
		openLogBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				try {
					if (logDir != null && Files.exists(logDir)) {
						Desktop.getDesktop().open(logDir.toFile());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		grid.add(openLogBtn, 1, 2);
		dialog.getDialogPane().setContent(grid);
		dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
		dialog.showAndWait();
	}

	private void writeLastConnectionId(String id) {
		try {
			// The file is deleted and recreated, so it holds only the latest ID.
			Files.deleteIfExists(lastConnectionFilePath);
			Files.createFile(lastConnectionFilePath);
			Files.writeString(lastConnectionFilePath, id, StandardOpenOption.CREATE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void writeLastIP(String ip) {
		try {
			if (lastIPFilePath != null) {
				Files.deleteIfExists(lastIPFilePath);
				Files.createFile(lastIPFilePath);
				Files.writeString(lastIPFilePath, ip, StandardOpenOption.CREATE);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void startUiFramePump() {
		if (uiFrameTimer != null)
			return;
		uiFrameTimer = new AnimationTimer() {
			@Override
			public void handle(long now) {
				// getAndSet(null) makes each decoded frame get set on the view at most once per
				// pulse.
				Image img = latestFxFrame.getAndSet(null);
				if (img != null)
					imageView.setImage(img);
			}
		};
		uiFrameTimer.start();
	}

	/**
	 * Binds the fit size to the stream size times one scale factor, so the aspect ratio is kept.
	 * The size is captured when this is called, so it runs again after HELLO. Before HELLO it
	 * assumes 1280x720.
	 */
	private void imageResizer() {
		Region region = (Region) imageContainer.getParent();
		int w = (streamW > 0) ? streamW : 1280;
		int h = (streamH > 0) ? streamH : 720;
		imageView.fitWidthProperty().unbind();
		imageView.fitHeightProperty().unbind();

		Callable<Double> binder = new Callable<Double>() {
			@Override
			public Double call() throws Exception {
				double availW = region.getWidth() - 10;
				double availH = region.getHeight() - hboxControls.getHeight() - 10;
				// Returns 1.0 while the window has no real size yet, for example before it is laid
				// out.
				if (availW <= 1 || availH <= 1)
					return 1.0;

				// Example: available 1900x950 with a 1920x1080 stream gives sx≈0.990 and sy≈0.880.
				// The smaller one wins, so the fit is about 1689x950.
				double sx = availW / w;
				double sy = availH / h;
				return Math.min(sx, sy);
			}
		};
		DoubleBinding scale =
				Bindings.createDoubleBinding(binder, region.widthProperty(), region.heightProperty());

		imageView.fitWidthProperty().bind(scale.multiply(w));
		imageView.fitHeightProperty().bind(scale.multiply(h));
	}

	/**
	 * HELLO layout, big-endian as DataInputStream reads it: u16 protocolVersion, u16 hostW, u16
	 * hostH, u16 streamW, u16 streamH, u8 fps, u32 bitrateKbps, u16 keyint, u8 container, u8
	 * codec, u8 flags. That is 20 bytes, and the sender must keep exactly this order.
	 * DataInputStream reads nothing past the last field.
	 */
	private static Hello readHello(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		Hello h = new Hello();
		h.protocolVersion = dis.readUnsignedShort();
		h.hostW = dis.readUnsignedShort();
		h.hostH = dis.readUnsignedShort();
		h.streamW = dis.readUnsignedShort();
		h.streamH = dis.readUnsignedShort();
		h.fps = dis.readUnsignedByte();
		// Masking widens the value to an unsigned 32-bit number. A wire value of 0xFFFFFFFF
		// becomes 4294967295 instead of -1.
		h.bitrateKbps = dis.readInt() & 0xFFFFFFFFL;
		h.keyint = dis.readUnsignedShort();
		h.container = dis.readUnsignedByte();
		h.codec = dis.readUnsignedByte();
		h.flags = dis.readUnsignedByte();
		return h;
	}

	private static void writeLine(OutputStream out, String s) throws IOException {
		out.write((s + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/**
	 * Reads one byte at a time on purpose. The same stream goes on to carry the HELLO and the
	 * H.264 data, so a buffering reader would swallow bytes meant for them. It returns null at end
	 * of stream or once the line passes maxChars, and it drops CR so CRLF and LF both end a line.
	 */
	private static String readLine(InputStream in, int maxChars) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while (true) {
			int b = in.read();
			if (b < 0)
				return null;
			if (b == '\n')
				break;
			if (b == '\r')
				continue;
			baos.write(b);
			// The limit counts UTF-8 bytes, not characters. With maxChars 256, a line of 257 bytes
			// gives null, and a null reply then fails the "OK" check.
			if (baos.size() > maxChars)
				return null;
		}
		// Trims surrounding whitespace, so " OK " still counts as "OK".
		return baos.toString(StandardCharsets.UTF_8).trim();
	}

}
