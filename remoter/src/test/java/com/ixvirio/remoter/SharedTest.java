package com.ixvirio.remoter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SharedTest {

    @BeforeAll
    static void standIns() throws Exception {
        Stubs.relay("1.10.0");
        Stubs.accounts();
    }

    @Test
    void versionCheckComparesDottedNumbers() {
        assertEquals("1.0.0", Statics.APP_VERSION);
        assertEquals("1.10.0", VersionChecker.checkForNewVersion("1.9.0"));
        assertNull(VersionChecker.checkForNewVersion("1.10.0"));
        assertNull(VersionChecker.checkForNewVersion("1.10.1"));
    }

    @Test
    void deviceIsOnlineWhileItsHostIsRegistered() throws Exception {
        assertFalse(DeviceStatusChecker.isOnline("4242"));
        try (Socket host = SSLHelper.createSocket(Statics.relayIP, Statics.relayScreenPort)) {
            OutputStream out = host.getOutputStream();
            out.write("HOST 4242\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertEquals('O', host.getInputStream().read());
            assertTrue(DeviceStatusChecker.isOnline("4242"));
            assertFalse(DeviceStatusChecker.isOnline("4243"));
        }
        Thread.sleep(300);
        assertFalse(DeviceStatusChecker.isOnline("4242"));
    }

    @Test
    void accountSessionSurvivesRestartAndSignOutKeepsEmail() throws Exception {
        Path file = Files.createTempDirectory("acct").resolve("Remuter/account.txt");
        AccountStore store = new AccountStore(file);
        assertFalse(store.isSignedIn());
        store.setSession("a@example.com", "t1");
        AccountStore reread = new AccountStore(file);
        assertTrue(reread.isSignedIn());
        assertEquals("t1", reread.token);
        reread.clearSession();
        AccountStore signedOut = new AccountStore(file);
        assertFalse(signedOut.isSignedIn());
        assertEquals("a@example.com", signedOut.email);
    }

    @Test
    void managerClientSignsInListsDevicesAndRejectsStaleToken() throws Exception {
        ManagerClient client = new ManagerClient();
        ManagerClient.ManagerException wrong = assertThrows(ManagerClient.ManagerException.class,
                () -> client.login("demo@example.com", "nope"));
        assertEquals(401, wrong.status);
        assertEquals("Wrong email or password.", wrong.getMessage());

        ManagerClient.AuthResult auth = client.login("demo@example.com", "demo1234");
        assertEquals("demo@example.com", auth.email);
        ManagerClient.DeviceList list = client.listDevices(auth.token);
        assertEquals(2, list.devices.size());
        assertEquals("123456789", list.devices.get(0).hostId);
        assertEquals("Office PC", list.devices.get(0).name);

        client.logout(auth.token);
        assertEquals(401, assertThrows(ManagerClient.ManagerException.class,
                () -> client.listDevices(auth.token)).status);
    }
}
