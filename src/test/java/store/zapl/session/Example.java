package store.zapl.session;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: Capacitor's part and no more. It starts the auth stand-in, an activity and a bridge
 * with the five plugins, then runs the lines of -Dcalls (or of the file named by -Dcalls=@path) in
 * order and prints what each call resolves or rejects. See the README for the line forms.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final Pattern VALUE = Pattern.compile("\\$([A-Za-z]+)");

    private final Map<String, Object> values = new HashMap<>();

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "");
        if (calls.startsWith("@")) {
            calls = new String(Files.readAllBytes(Paths.get(calls.substring(1))), StandardCharsets.UTF_8);
        }
        try (Harness host = new Harness()) {
            PluginCall pending = null;
            String label = null;
            for (String raw : calls.split("\n")) {
                String line = raw.trim();
                String[] words = line.split("\\s+");
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                } else if (words[0].equals("keypad")) {
                    if (words[1].equals("tap")) {
                        host.tap(line.substring(line.indexOf("tap") + 4));
                    } else if (words[1].equals("back")) {
                        host.tap("‹  Назад");
                    } else {
                        host.type(words[1]);
                    }
                    System.out.println(line + " -> keypad: " + host.screen());
                } else if (words[0].equals("biometrics") || words[0].equals("server")) {
                    // Set-up lines take effect after the call in progress.
                    report(host, label, pending);
                    pending = null;
                    if (words[0].equals("biometrics")) {
                        host.biometricsNotEnrolled();
                    } else if (words[1].equals("ceremony")) {
                        host.server.addCeremony(words[2], words[3], words[4], words[5]);
                    } else {
                        host.server.addDesktopRequest(words[2]);
                    }
                    System.out.println(line);
                } else if (words[0].equals("prompt")) {
                    host.prompt(pending, words[1].equals("success"));
                    System.out.println(line);
                } else {
                    report(host, label, pending);
                    String json = substitute(words.length > 2 ? line.split("\\s+", 3)[2] : "{}");
                    label = words[0] + "." + words[1] + " " + json;
                    pending = host.call(words[0], words[1], json);
                }
            }
            report(host, label, pending);
        }
    }

    /** Waits for the call, prints it, and keeps its values for later $name references. */
    private void report(Harness host, String label, PluginCall call) {
        if (call == null) {
            return;
        }
        host.settle(call);
        JSObject data = call.isResolved() ? call.getResult() : call.getErrorData();
        if (data != null) {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, data.opt(key));
            }
        }
        System.out.println(label + " -> " + (call.isResolved()
                ? "resolved " + call.getResult()
                : "rejected " + call.getErrorCode() + " \"" + call.getErrorMessage() + "\""
                        + (data == null ? "" : " " + data)));
    }

    private String substitute(String json) {
        Matcher matcher = VALUE.matcher(json);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            Object value = values.get(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value.toString()));
        }
        return matcher.appendTail(out).toString();
    }
}
