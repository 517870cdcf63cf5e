package com.ixvirio.remoter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/** HTTP client of the account service: sign in, sign out and the saved devices. */
public class ManagerClient {

    // The "remuter.accounts" system property points the service elsewhere, e.g. at this machine.
    private static final String BASE_URL =
            System.getProperty("remuter.accounts", "https://accounts.example");

    private final HttpClient http =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final Gson gson = new Gson();

    public static class AuthResult {
        public String email;
        public String token;
    }

    public static class Device {
        public String name;
        public String hostId;
    }

    public static class DeviceList {
        public List<Device> devices = new ArrayList<>();
    }

    public static class ManagerException extends Exception {
        /** The HTTP status, or 0 when the service could not be reached. */
        public final int status;

        public ManagerException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public AuthResult login(String email, String password) throws ManagerException {
        String body = gson.toJson(Map.of("email", email, "password", password));
        return call(HttpRequest.newBuilder(URI.create(BASE_URL + "/login"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)), AuthResult.class);
    }

    /** Never throws: signing out locally must work even when the service is down. */
    public void logout(String token) {
        try {
            call(authorized("/logout", token).POST(HttpRequest.BodyPublishers.noBody()),
                    JsonObject.class);
        } catch (ManagerException ignored) {
        }
    }

    public DeviceList listDevices(String token) throws ManagerException {
        return call(authorized("/devices", token).GET(), DeviceList.class);
    }

    private HttpRequest.Builder authorized(String path, String token) {
        return HttpRequest.newBuilder(URI.create(BASE_URL + path))
                .header("Authorization", "Bearer " + token);
    }

    private <T> T call(HttpRequest.Builder request, Class<T> type) throws ManagerException {
        HttpResponse<String> response;
        try {
            response = http.send(request.timeout(Duration.ofSeconds(15)).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new ManagerException(0, "Could not reach the account service.");
        }
        try {
            if (response.statusCode() / 100 != 2) {
                // The service's own "error" text is what the user reads.
                JsonObject err = gson.fromJson(response.body(), JsonObject.class);
                String message = err != null && err.has("error")
                        ? err.get("error").getAsString() : "HTTP " + response.statusCode();
                throw new ManagerException(response.statusCode(), message);
            }
            T result = gson.fromJson(response.body(), type);
            if (result == null)
                throw new ManagerException(response.statusCode(), "Empty answer from the account service.");
            return result;
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            throw new ManagerException(response.statusCode(),
                    "Unreadable answer from the account service (HTTP " + response.statusCode() + ").");
        }
    }
}
