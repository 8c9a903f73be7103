// Part of the server stand-in (see StubServer.java): the content the server holds that the app
// does not send, read from the tab-separated files in stubs/server/data (first line: column names).
package stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Data {

    private final Path folder;
    private final Map<String, List<Map<String, String>>> read = new ConcurrentHashMap<>();

    Data(Path folder) {
        this.folder = folder;
    }

    /** The rows of name.tsv, each a map from column name to value, in file order; read once. */
    List<Map<String, String>> rows(String name) {
        return read.computeIfAbsent(name, this::load);
    }

    private List<Map<String, String>> load(String name) {
        try {
            List<String> lines = Files.readAllLines(folder.resolve(name + ".tsv"), StandardCharsets.UTF_8);
            String[] columns = lines.get(0).split("\t");
            List<Map<String, String>> rows = new ArrayList<>();
            for (String line : lines.subList(1, lines.size())) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] values = line.split("\t", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], i < values.length ? values[i] : "");
                }
                rows.add(Collections.unmodifiableMap(row));
            }
            return Collections.unmodifiableList(rows);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
