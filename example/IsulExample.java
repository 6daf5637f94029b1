/*
 * Command-line driver that builds one LicenseManager from an API URL and a folder, runs the single
 * named command against it, and exits. Both licence files and the application-data token live in
 * that folder, so repeated runs with the same folder share their state. Each command prints its
 * result to standard output, and so do library log lines and the asynchronous ValidationCallback
 * reports. The two activation commands block in waitForWindows until the window they open is
 * closed. A usage error or an unknown command exits with code 2.
 */
import com.nordedex.isul.GetUserDeactivationStatusResult;
import com.nordedex.isul.ISULActivation;
import com.nordedex.isul.LicenseManager;
import com.nordedex.isul.callback.LogCallback;
import com.nordedex.isul.callback.ValidationCallback;
import com.nordedex.isul.util.TokenGenerator;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs one licence job against the licence server at the given api URL, with the licence files
 * in the given folder. Usage (see README):
 * IsulExample API_URL FOLDER validate|background-check|deactivation-status|save-data k=v...|
 * deactivate|version|activate|activate-browser
 */
public class IsulExample {

    public static void main(String[] args) throws Exception {
        // The check comes before any file is touched, so a bad call leaves nothing behind on disk.
        if (args.length < 3) {
            System.err.println("usage: IsulExample API_URL FOLDER COMMAND [key=value...]");
            System.exit(2);
        }
        String apiUrl = args[0];
        // createDirectories also succeeds when the folder already exists, and it creates any
        // missing parents.
        Path folder = Files.createDirectories(Path.of(args[1]));
        String command = args[2];

        LogCallback log = (severity, source, message) -> System.out.println("[" + severity + "] " + source + ": " + message);
        // told receives every validation report and prints the reason next to the described
        // status.
        ValidationCallback told = (reason, status) -> System.out.println("ValidationCallback: " + reason + " -> " + describe(status));
        LicenseManager manager = LicenseManager.builder()
                .setApiUrl(apiUrl)
                .setOnlineUiUrl(apiUrl + "ui/")
                .setLicensePathUserBased(folder.resolve("user-license.lic").toString())
                .setLicensePathNodeLocked(folder.resolve("node-license.lic").toString())
                .setPublicKeyPins("[]")
                .setApplicationDataToken(applicationDataToken(folder.resolve("application-data-token.txt")))
                .setShowConsole(true)
                .setLicenseOptions(log, told)
                .build();

        switch (command) {
            case "validate":
                // describe turns a null activation into "no licence", so this line prints even
                // when no licence is found.
                System.out.println("validate: " + describe(manager.validate(LicenseManager.APP_LAUNCH_ACTION)));
                break;
            case "background-check":
                System.out.println("backgroundCheck: " + describe(manager.backgroundCheck()));
                break;
            case "deactivation-status":
                GetUserDeactivationStatusResult status = manager.getDeactivationStatus();
                System.out.println("getDeactivationStatus: current=" + status.getCurrent() + " max=" + status.getMax()
                        + " daysLeft=" + status.getDaysLeft());
                break;
            case "save-data":
                Map<String, String> values = new HashMap<>();
                // Arguments from the fourth one onward are read as pairs; with exactly three
                // arguments the range is empty and the map stays empty.
                for (String pair : Arrays.copyOfRange(args, 3, args.length)) {
                    String[] kv = pair.split("=", 2);
                    // The split stops at the first "=", so "a=b=c" stores a -> "b=c", and a bare
                    // "flag" stores flag -> "".
                    values.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                // validate runs first with the launch action, and isEntitled is asked only after
                // that.
                manager.validate(LicenseManager.APP_LAUNCH_ACTION);
                System.out.println("isEntitled: " + manager.isEntitled(values));
                break;
            case "deactivate":
                // The PathAccessCallback prints each file-access problem and answers false for
                // every one of them.
                manager.deactivate((message, access, error) -> {
                    System.out.println("PathAccessCallback: " + access + " " + message + ": " + error);
                    return false;
                });
                // Only names ending in ".lic" are listed; File.list returns null when the folder
                // cannot be read, and the line then prints "null".
                System.out.println("deactivate: done, files left: " + Arrays.toString(folder.toFile().list((d, n) -> n.endsWith(".lic"))));
                break;
            case "version":
                System.out.println("getVersion: " + manager.getVersion());
                System.out.println("getLicense: " + describe(manager.validate(LicenseManager.APP_LAUNCH_ACTION)));
                break;
            case "activate":
                // Both activation commands call validate with ACTIVATION_ACTION before they
                // activate, and they pass the same action string to both calls.
                manager.validate(LicenseManager.ACTIVATION_ACTION);
                manager.activate(LicenseManager.ACTIVATION_ACTION);
                waitForWindows();
                break;
            case "activate-browser":
                manager.validate(LicenseManager.ACTIVATION_ACTION);
                // No SignInCallback is passed here, so the library supplies the sign-in UI itself.
                manager.activateViaSos(LicenseManager.ACTIVATION_ACTION);
                waitForWindows();
                break;
            default:
                System.err.println("unknown command: " + command);
                System.exit(2);
        }
        // Give the asynchronous ValidationCallbacks a moment, then end the library's pool threads.
        Thread.sleep(500);
        System.exit(0);
    }

    /**
     * The application-data token key is made once per folder, so the saved data can be read back.
     */
    private static String applicationDataToken(Path file) throws Exception {
        if (!Files.exists(file)) {
            // A 32-byte random key is drawn only when the file is missing, so an existing token is
            // never replaced.
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            Files.writeString(file, TokenGenerator.createToken(key));
        }
        // trim drops surrounding whitespace, such as a trailing newline from a hand-edited file.
        return Files.readString(file).trim();
    }

    private static String describe(ISULActivation activation) {
        if (activation == null) {
            return "no licence";
        }
        return activation.validate() + " errorCode=" + activation.getErrorCode() + " description=" + activation.getDescription();
    }

    /**
     * Returns once a window has been shown and all windows are closed again.
     */
    private static void waitForWindows() throws InterruptedException {
        boolean shown = false;
        while (true) {
            // Window.getWindows also returns windows that are hidden or disposed, so only
            // isShowing decides.
            boolean showing = Arrays.stream(Window.getWindows()).anyMatch(Window::isShowing);
            if (showing) {
                shown = true;
            } else if (shown) {
                return;
            }
            // The state is checked every 300 ms, so a closed window can take up to that long to
            // end the wait.
            Thread.sleep(300);
        }
    }
}
