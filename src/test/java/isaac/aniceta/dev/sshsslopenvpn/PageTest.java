/*
 * Checks the page asset's script in a real browser engine, outside Android. It writes a copy of
 * the page with STAND_IN inserted before the first script and DRIVER before </body>, then renders
 * the copy with headless Chromium and takes the DOM it dumps. DRIVER fills the form, clicks every
 * control, calls every page callback the activity uses and writes a pre#result element. That
 * element's first six lines hold page state and the remaining lines hold the commands the page
 * sent, in order.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Opens the page in headless Chromium with a stand-in JSInterface that records what it is sent,
 * fills the form, presses every button and switch, makes every call the activity makes, and
 * reads back what was sent and what the page shows.
 */
public class PageTest {

    /**
     * Inserted before the page's first script, so JSInterface exists whenever page code calls it;
     * sendcore only collects each command into sent.
     */
    private static final String STAND_IN = "<script>var sent = [];"
            + "var JSInterface = { sendcore: function (command) { sent.push(command); } };</script>\n";

    /**
     * Starts after load through setTimeout 0 and fills each entry of the page's fields list with
     * "v" plus its 1-based index, except vpnmod '2' and vpntunmod '1'. It clicks exitbutton twice
     * so both exit1 and exit2 are reached, and after 1500 ms writes the state lines and then sent
     * into pre#result.
     */
    private static final String DRIVER = "<script>setTimeout(function () {\n"
            + "  fields.forEach(function (f, i) { document.getElementById(f[0]).value = {vpnmod: '2', vpntunmod: '1'}[f[0]] || 'v' + (i + 1); });\n"
            + "  ['connect', 'stop', 'velocimetro', 'keepvpn', 'datacompression', 'ipv6', 'nodialogpass', 'hostshare', 'apn',"
            + "   'overlay', 'exitbutton', 'exit1', 'exitbutton', 'exit2'].forEach(function (id) { document.getElementById(id).click(); });\n"
            + "  stt('Conectado'); logappend('<b>linha</b>'); setdevice('dev9'); $('#textvalidade').text('Expira em 3 dias');\n"
            + "  velocimetroview('false'); keepvpnview('false'); datacompressionview('false'); ipv6view('false'); nodialogpassview('false');\n"
            + "  devicenotification('reached'); exitapp();\n"
            + "  setTimeout(function () {\n"
            + "    var checked = ['velocimetro', 'keepvpn', 'datacompression', 'ipv6', 'nodialogpass'].map(function (id) { return document.getElementById(id).checked; });\n"
            + "    var result = document.createElement('pre'); result.id = 'result';\n"
            + "    result.textContent = ['status=' + document.getElementById('status').textContent, 'device=' + document.getElementById('device').textContent,\n"
            + "      'validade=' + document.getElementById('textvalidade').textContent, 'log=' + document.getElementById('log').innerHTML,\n"
            + "      'checked=' + checked.join(), 'exit=' + document.getElementById('exit').style.display].concat(sent).join('\\n');\n"
            + "    document.body.appendChild(result);\n"
            + "  }, 1500);\n"
            + "}, 0);</script>\n";

    @Test
    public void pageSendsEveryCommandAndShowsEveryCallback() throws Exception {
        // Relative path, so the test must run with the module root as its working directory.
        String page = new String(Files.readAllBytes(Paths.get("src/main/assets/むl.html")), StandardCharsets.UTF_8);
        Path dir = Files.createTempDirectory("page");
        Path harness = dir.resolve("page.html");
        String html = page.replaceFirst("<script>", STAND_IN + "<script>").replace("</body>", DRIVER + "</body>");
        Files.write(harness, html.getBytes(StandardCharsets.UTF_8));

        // The 5000 ms virtual time budget lets the 1500 ms timer fire without real waiting, and
        // --dump-dom prints the DOM afterwards. The profile directory inside the temp directory
        // keeps runs independent, and stderr is discarded.
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + dir.resolve("profile"), "--virtual-time-budget=5000", "--dump-dom", harness.toUri().toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Reads all of stdout before waitFor, so a full output pipe cannot stall the browser
        // process.
        String dom = new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        chromium.waitFor();
        int start = dom.indexOf("<pre id=\"result\">");
        assertTrue(dom, start >= 0);
        // 17 is the length of the opening pre tag. Text in the serialized DOM is entity-escaped,
        // and &amp; is decoded last so "&amp;lt;" correctly becomes "&lt;", not "<".
        List<String> lines = Arrays.asList(dom.substring(start + 17, dom.indexOf("</pre>", start))
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").split("\n"));

        // Every switch reads false because each *view('false') call, made after the clicks, sets
        // it off; exitapp leaves the exit element displayed as block.
        assertEquals(Arrays.asList("status=Conectado", "device=dev9", "validade=Expira em 3 dias", "log=<b>linha</b><br>",
                "checked=false,false,false,false,false", "exit=block"), lines.subList(0, 6));
        List<String> sent = lines.subList(6, lines.size());
        // Expected form line: "nrixstart", v1, the fixed vpnmod 2 and vpntunmod 1, then v4 through
        // v22, all joined with eight # signs.
        List<String> nrixstart = new ArrayList<>(Arrays.asList("nrixstart", "v1", "2", "1"));
        for (int i = 4; i <= 22; i++) {
            nrixstart.add("v" + i);
        }
        assertTrue(sent.toString(), sent.contains(String.join("########", nrixstart)));
        // One command per remaining button or callback, including the parameterised forcestatus,
        // byeatlantus and devicenotification lines.
        for (String command : Arrays.asList("settingsapp", "requeststorage", "gtt", "resetlog", "forcestatus########CONECTANDO",
                "fakeinitialize", "nrlixstop", "setvelocimetro", "setkeepvpn", "setdatacompression", "setipv6", "setdialogpass",
                "hostshare", "openapnsettings", "permissiondraw", "byeatlantus########1", "byeatlantus########2",
                "devicenotification########reached")) {
            assertTrue(command + " in " + sent, sent.contains(command));
        }
    }
}
