// Stand-in for the native crash catcher's tombstone reader (package pcrash, not served): parses the
// text tombstone the catcher writes (or the same text passed in) into a map of its fields and
// sections.
package pcrash;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TombstoneParser {
    private static final Pattern KEY_VALUE = Pattern.compile("^([A-Za-z][A-Za-z ]*):\\s'(.*)'$");
    private static final Pattern PID_LINE = Pattern.compile("^pid:\\s(\\d+),\\stid:\\s(\\d+),\\sname:\\s(.*)\\s+>>>\\s(.*)\\s<<<$");
    private static final Pattern SIGNAL_LINE = Pattern.compile("^signal\\s(.*),\\scode\\s(.*),\\sfault addr\\s(.*)$");
    private static final Pattern SECTION = Pattern.compile("^([A-Za-z][A-Za-z ]*):$");

    /**
     * Reads the tombstone at path, or the text in logMsg when there is no path. Head lines
     * ("Key: 'value'", the pid and signal lines) become single entries; a "name:" line starts a
     * section that runs to the next blank line ("other threads" runs to the end).
     */
    public static Map<String, String> parse(String path, String logMsg) throws IOException {
        Map<String, String> map = new HashMap<>();
        BufferedReader reader = path != null && !path.isEmpty()
                ? new BufferedReader(new FileReader(path))
                : new BufferedReader(new StringReader(logMsg == null ? "" : logMsg));
        try {
            String section = null;
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (section != null) {
                    if (line.isEmpty() && !"other threads".equals(section)) {
                        map.put(section, body.toString());
                        section = null;
                    } else {
                        body.append(line.trim()).append('\n');
                    }
                    continue;
                }
                Matcher matcher;
                if ((matcher = PID_LINE.matcher(line)).find()) {
                    map.put("pid", matcher.group(1));
                    map.put("tid", matcher.group(2));
                    map.put("tname", matcher.group(3).trim());
                    map.put("pname", matcher.group(4));
                } else if ((matcher = SIGNAL_LINE.matcher(line)).find()) {
                    map.put("signal", matcher.group(1));
                    map.put("code", matcher.group(2));
                    map.put("fault addr", matcher.group(3));
                } else if ((matcher = KEY_VALUE.matcher(line)).find()) {
                    map.put(matcher.group(1), matcher.group(2));
                } else if ((matcher = SECTION.matcher(line)).find()) {
                    section = matcher.group(1);
                    body.setLength(0);
                }
            }
            if (section != null) {
                map.put(section, body.toString());
            }
        } finally {
            reader.close();
        }
        return map;
    }
}
