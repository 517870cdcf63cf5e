package com.ixvirio.remoter.client;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvirio.remoter.ManagerClient;
import com.ixvirio.remoter.Statics;
import com.ixvirio.remoter.Stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.*;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Drives RemoterClient's own window; needs a display (the README runs the tests under Xvfb). */
public class ClientTest {

	@BeforeAll
	public static void standIns() throws Exception {
		Stubs.relay("1.0.0");
		Stubs.accounts();
		Platform.setImplicitExit(false);
		try {
			Platform.startup(new Runnable() {
				@Override
				public void run() {
				}
			});
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	/** Starts a RemoterClient in a new window and returns its toolbar. */
	public static HBox startClient() throws Exception {
		return fx(new Callable<HBox>() {
			@Override
			public HBox call() throws Exception {
				Stage stage = new Stage();
				new RemoterClient().start(stage);
				return (HBox) ((BorderPane) stage.getScene().getRoot()).getTop();
			}
		});
	}

	public static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	public static void click(final ButtonBase b) throws Exception {
		fx(new Callable<Void>() {
			@Override
			public Void call() {
				b.fire();
				return null;
			}
		});
	}

	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 150; i++) {
			if (fx(condition))
				return;
			Thread.sleep(100);
		}
		fail("condition not met in 15 s");
	}

	public static Label status(HBox bar) {
		return (Label) bar.getChildren().get(7);
	}

	static <T extends Node> List<T> find(Parent root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Node n : root.getChildrenUnmodifiable()) {
			if (type.isInstance(n))
				found.add(type.cast(n));
			if (n instanceof Parent)
				found.addAll(find((Parent) n, type));
		}
		return found;
	}

	static Parent openDialog(final Button opener, final String title) throws Exception {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				opener.fire();
			}
		});
		final Parent[] root = new Parent[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Window w : Window.getWindows())
					if (w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing())
						root[0] = w.getScene().getRoot();
				return root[0] != null;
			}
		});
		return root[0];
	}

	static Button button(Parent root, String text) {
		for (Button b : find(root, Button.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	@Test
	void rejectedIdShowsRelayAnswerRestoresToolbarAndIsRemembered() throws Exception {
		final HBox bar = startClient();
		assertEquals(8, bar.getChildren().size());
		final Button connect = (Button) bar.getChildren().get(1);
		final TextField id = (TextField) bar.getChildren().get(3);
		assertEquals("Account", ((Button) bar.getChildren().get(5)).getText());
		assertNotNull(((Button) bar.getChildren().get(6)).getGraphic());

		// An empty ID does nothing.
		fx(new Callable<Void>() {
			@Override
			public Void call() {
				id.setText(" ");
				connect.fire();
				return null;
			}
		});
		assertEquals("HELLO :)", fx(new Callable<String>() {
			@Override
			public String call() {
				return status(bar).getText();
			}
		}));

		fx(new Callable<Void>() {
			@Override
			public Void call() {
				id.setText("555");
				connect.fire();
				return null;
			}
		});
		final Path log = Path.of(System.getProperty("user.home"), ".local/share/Remuter/remuterlogs.txt");
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return Files.readString(log).contains("Relay replied: ERR offline")
						&& status(bar).getText().equals("Status: Stopped.") && !connect.isDisable();
			}
		});
		assertEquals("555", ((TextField) startClient().getChildren().get(3)).getText());
	}

	@Test
	void ctrlScrollZoomsBetweenOneAndFive() throws Exception {
		final HBox bar = startClient();
		final Node image = ((BorderPane) bar.getParent()).getCenter().lookup(".image-view");
		double scale = fx(new Callable<Double>() {
			@Override
			public Double call() {
				for (int i = 0; i < 20; i++)
					image.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 5, 5, 5, 5, false, true, false,
							false, false, false, 0, 40, 0, 0, ScrollEvent.HorizontalTextScrollUnits.NONE,
							0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
				return image.getScaleX();
			}
		});
		assertEquals(5.0, scale);
	}

	@Test
	void newerVersionOnRelayDisablesConnectAndShowsLink() throws Exception {
		Stubs.relay("9.0.0");
		try {
			final HBox bar = startClient();
			waitUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return bar.getChildren().get(1).isDisable()
							&& bar.getChildren().get(bar.getChildren().size() - 1) instanceof Hyperlink;
				}
			});
		} finally {
			Stubs.relay("1.0.0");
		}
	}

	@Test
	void settingsDialogShowsVersion() throws Exception {
		HBox bar = startClient();
		Parent dialog = openDialog((Button) bar.getChildren().get(6), "Settings");
		boolean shown = false;
		for (Label l : find(dialog, Label.class))
			shown |= Statics.APP_VERSION.equals(l.getText());
		assertTrue(shown);
		click(button(dialog, "Close"));
	}

	@Test
	void accountSignInDevicesDoubleClickSignOutAndStaleSession() throws Exception {
		final Path file = Path.of(System.getProperty("user.home"), ".local/share/Remuter/account.txt");
		Files.deleteIfExists(file);
		final HBox bar = startClient();
		final Button account = (Button) bar.getChildren().get(5);
		final Parent dialog = openDialog(account, "Account");
		final Label err = find(dialog, Label.class).get(find(dialog, Label.class).size() - 1);
		final Button signIn = button(dialog, "Sign In");
		click(signIn);
		assertEquals("Enter your email and password.", fx(new Callable<String>() {
			@Override
			public String call() {
				return err.getText();
			}
		}));
		signIn(dialog, "wrong");
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Wrong email or password.".equals(err.getText());
			}
		});
		signIn(dialog, "demo1234");
		final ListView<?> list = waitForDevices(dialog);
		final Window window = dialog.getScene().getWindow();

		// Double-click loads the ID in Server mode and closes the dialog.
		fx(new Callable<Void>() {
			@Override
			public Void call() {
				list.getSelectionModel().select(1);
				list.getOnMouseClicked().handle(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1,
						MouseButton.PRIMARY, 2, false, false, false, false, false, false, false,
						false, false, true, null));
				return null;
			}
		});
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "987654321".equals(((TextField) bar.getChildren().get(3)).getText())
						&& !window.isShowing();
			}
		});

		// Sign out: the form comes back with the email kept.
		Parent again = openDialog(account, "Account");
		waitForDevices(again);
		click(button(again, "Sign Out"));
		assertEquals("demo@example.com", fx(new Callable<String>() {
			@Override
			public String call() {
				return find(again, TextField.class).get(0).getText();
			}
		}));

		// A token the service no longer knows drops back to sign-in on the next poll.
		signIn(again, "demo1234");
		waitForDevices(again);
		String token = Files.readAllLines(file).get(1);
		new ManagerClient().logout(token);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(again, PasswordField.class).size() == 1;
			}
		});
		click(button(again, "Close"));
	}

	private static void signIn(final Parent dialog, final String password) throws Exception {
		fx(new Callable<Void>() {
			@Override
			public Void call() {
				find(dialog, TextField.class).get(0).setText("demo@example.com");
				find(dialog, PasswordField.class).get(0).setText(password);
				button(dialog, "Sign In").fire();
				return null;
			}
		});
	}

	private static ListView<?> waitForDevices(final Parent dialog) throws Exception {
		final ListView<?>[] list = new ListView<?>[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<ListView> lists = find(dialog, ListView.class);
				list[0] = lists.isEmpty() ? null : lists.get(0);
				return list[0] != null && list[0].getItems().size() == 2;
			}
		});
		return list[0];
	}
}
