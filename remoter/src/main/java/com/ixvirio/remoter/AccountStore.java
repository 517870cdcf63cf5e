package com.ixvirio.remoter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The signed-in account, kept in a file of two lines (email, token) so it survives a restart. */
public class AccountStore {
    private final Path path;
    public String email;
    public String token;

    public AccountStore(Path path) {
        this.path = path;
        try {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            email = lines.size() > 0 && !lines.get(0).isBlank() ? lines.get(0).trim() : null;
            token = lines.size() > 1 && !lines.get(1).isBlank() ? lines.get(1).trim() : null;
        } catch (IOException e) {
            // No file yet: signed out.
        }
    }

    public boolean isSignedIn() {
        return token != null && !token.isEmpty();
    }

    public void setSession(String email, String token) {
        this.email = email;
        this.token = token;
        save();
    }

    /** Drops the token and keeps the email, so the sign-in form comes back filled in. */
    public void clearSession() {
        token = null;
        save();
    }

    private void save() {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, (email == null ? "" : email) + "\n"
                    + (token == null ? "" : token) + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
