// Stand-in for the analysis server that CaptureService posts its OCR text to: finds the heroes of the
// line-ups in lineups.txt (a line each: its name, then its heroes) in the text and advises on them.
// Run from the project root: java stubs/analysis/AnalysisServer.java PORT
package analysis;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AnalysisServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        List<String[]> lineups = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("stubs/analysis/lineups.txt"))) {
            if (!line.isBlank()) lineups.add(line.trim().split("\\s+"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/wzsim/analyze", ex -> {
            String text = jsonText(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = analyze(lineups, text).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        return server;
    }

    static String analyze(List<String[]> lineups, String text) {
        StringBuilder shop = new StringBuilder(), rest = new StringBuilder();
        for (String line : text.split("\n")) (line.trim().startsWith("商店") ? shop : rest).append(line).append('\n');
        String[] comp = null;
        int best = 0;
        for (String[] l : lineups) {
            int n = 0;
            for (int i = 1; i < l.length; i++) if (text.contains(l[i])) n++;
            if (n > best) { best = n; comp = l; }
        }
        if (comp == null) return result("", 0, List.of(), List.of(), "未识别到英雄");
        List<String> heroes = Arrays.asList(comp).subList(1, comp.length), picks = new ArrayList<>(), missing = new ArrayList<>();
        for (String h : heroes) {
            if (shop.indexOf(h) >= 0) picks.add(h);
            if (!text.contains(h)) missing.add(h);
        }
        Set<String> sells = new LinkedHashSet<>();
        for (String[] l : lineups) {
            for (int i = 1; i < l.length; i++) if (rest.indexOf(l[i]) >= 0 && !heroes.contains(l[i])) sells.add(l[i]);
        }
        return result(comp[0], best * 100 / heroes.size(), picks, sells, missing.isEmpty() ? "" : "还差：" + String.join("、", missing));
    }

    static String result(String comp, int confidence, Collection<String> picks, Collection<String> sells, String tip) {
        return "{\"result\":{\"comp\":" + quote(comp) + ",\"confidence\":" + confidence + ",\"picks\":" + array(picks)
                + ",\"sells\":" + array(sells) + ",\"tip\":" + quote(tip) + "}}";
    }

    static String array(Collection<String> items) {
        return items.stream().map(AnalysisServer::quote).collect(Collectors.joining(",", "[", "]"));
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // The string value of "text" in the request's JSON object, with its escapes undone.
    static String jsonText(String json) {
        int i = json.indexOf('"', json.indexOf(':', json.indexOf("\"text\"")) + 1) + 1;
        StringBuilder sb = new StringBuilder();
        for (char c; (c = json.charAt(i++)) != '"'; sb.append(c)) {
            if (c != '\\') continue;
            c = json.charAt(i++);
            if (c == 'u') { c = (char) Integer.parseInt(json.substring(i, i + 4), 16); i += 4; }
            else if ("btnfr".indexOf(c) >= 0) c = "\b\t\n\f\r".charAt("btnfr".indexOf(c));
        }
        return sb.toString();
    }
}
