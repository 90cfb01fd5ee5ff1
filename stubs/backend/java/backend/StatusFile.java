/*
 * Part of the stand-in for the monitoring backend and diagram server, used by runs and tests
 * (see BackendStandIn). This class reads the status file; the format is described in the header
 * comment of stubs/backend/status.txt.
 */
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One snapshot of the status file. Parsed afresh for every request; never shared or mutated. */
final class StatusFile {

    static final List<String> HOST_STATES = Arrays.asList("UP", "DOWN", "UNREACHABLE", "IN DOWNTIME");
    static final List<String> SERVICE_STATES = Arrays.asList("OK", "WARN", "CRIT", "UNKN", "PEND", "INDOWN");
    /** Service name the app uses for a host's own diagrams. */
    static final String HOST_SERVICE = "_HOST_";

    static final class Host {
        final String name, state;
        final List<String> groups;
        final int diagrams;
        final List<Service> services = new ArrayList<>();

        Host(String name, String state, List<String> groups, int diagrams) {
            this.name = name; this.state = state; this.groups = groups; this.diagrams = diagrams;
        }
    }

    static final class Service {
        final String host, name, state, details;
        final boolean stale;
        final int diagrams;

        Service(String host, String name, String state, boolean stale, int diagrams, String details) {
            this.host = host; this.name = name; this.state = state;
            this.stale = stale; this.diagrams = diagrams; this.details = details;
        }
    }

    static final class Source {
        final String name;
        final Map<String, Host> hosts = new LinkedHashMap<>();               // file order
        final Map<String, List<Host>> groups = new LinkedHashMap<>();        // first-mention order
        final Map<String, Integer> templates = new LinkedHashMap<>();        // name -> diagrams

        Source(String name) { this.name = name; }

        List<Service> services() {
            List<Service> all = new ArrayList<>();
            for (Host h : hosts.values()) all.addAll(h.services);
            return all;
        }
    }

    /** The file's last-modified time in seconds. */
    final long timeStamp;
    /** Data sources in order of first mention. */
    final Map<String, Source> sources = new LinkedHashMap<>();

    private StatusFile(long timeStamp) { this.timeStamp = timeStamp; }

    /** Reads and parses the file; IllegalArgumentException names the offending line. */
    static StatusFile read(String path) throws IOException {
        File file = new File(path);
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        StatusFile status = new StatusFile(file.lastModified() / 1000);
        List<String[]> services = new ArrayList<>();
        List<Integer> serviceLines = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int k = 0; k < f.length; k++) f[k] = f[k].trim();
            try {
                switch (f[0]) {
                    case "source":
                        need(f, 2, 2);
                        status.source(f[1]);
                        break;
                    case "host": {
                        need(f, 6, 6);
                        Source src = status.source(f[1]);
                        List<String> groups = new ArrayList<>();
                        for (String g : f[2].split(",")) if (!g.trim().isEmpty()) groups.add(g.trim());
                        if (groups.isEmpty()) throw new IllegalArgumentException("host needs a group");
                        Host h = new Host(name(f[3]), oneOf(f[4], HOST_STATES), groups, count(f[5]));
                        if (src.hosts.put(h.name, h) != null)
                            throw new IllegalArgumentException("duplicate host " + h.name);
                        for (String g : groups) {
                            if (!src.groups.containsKey(g)) src.groups.put(g, new ArrayList<Host>());
                            src.groups.get(g).add(h);
                        }
                        break;
                    }
                    case "service":
                        need(f, 7, Integer.MAX_VALUE);   // details (8th field onwards) may hold '|'
                        services.add(f);
                        serviceLines.add(i + 1);
                        break;
                    case "template": {
                        need(f, 4, 4);
                        Source src = status.source(f[1]);
                        if (src.templates.put(name(f[2]), count(f[3])) != null)
                            throw new IllegalArgumentException("duplicate template " + f[2]);
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("unknown record kind '" + f[0] + "'");
                }
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(path + " line " + (i + 1) + ": " + e.getMessage(), e);
            }
        }
        // Services are attached after all hosts are known, so record order does not matter.
        for (int n = 0; n < services.size(); n++) {
            String[] f = services.get(n);
            try {
                Source src = status.sources.get(f[1]);
                Host h = src == null ? null : src.hosts.get(f[2]);
                if (h == null) throw new IllegalArgumentException("no host record for " + f[1] + "/" + f[2]);
                String svc = name(f[3]);
                if (svc.equals(HOST_SERVICE))
                    throw new IllegalArgumentException(HOST_SERVICE + " is reserved; put host diagrams on the host record");
                for (Service s : h.services)
                    if (s.name.equals(svc)) throw new IllegalArgumentException("duplicate service " + svc);
                String details = f.length > 7 ? String.join("|", Arrays.copyOfRange(f, 7, f.length)) : "";
                h.services.add(new Service(h.name, svc, oneOf(f[4], SERVICE_STATES), bool(f[5]), count(f[6]), details));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(path + " line " + serviceLines.get(n) + ": " + e.getMessage(), e);
            }
        }
        return status;
    }

    private Source source(String name) {
        Source s = sources.get(name(name));
        if (s == null) sources.put(name, s = new Source(name));
        return s;
    }

    private static void need(String[] f, int min, int max) {
        if (f.length < min || f.length > max)
            throw new IllegalArgumentException(f[0] + " record has " + f.length + " fields, expected "
                    + (min == max ? String.valueOf(min) : "at least " + min));
    }

    private static String name(String s) {
        if (s.isEmpty()) throw new IllegalArgumentException("empty name");
        return s;
    }

    private static String oneOf(String s, List<String> allowed) {
        if (!allowed.contains(s)) throw new IllegalArgumentException("state '" + s + "' is not one of " + allowed);
        return s;
    }

    private static int count(String s) {
        try {
            int n = Integer.parseInt(s);
            if (n >= 0) return n;
        } catch (NumberFormatException ignored) { }
        throw new IllegalArgumentException("'" + s + "' is not a diagram count");
    }

    private static boolean bool(String s) {
        if (s.equals("true") || s.equals("1")) return true;
        if (s.equals("false") || s.equals("0")) return false;
        throw new IllegalArgumentException("stale must be true/false/1/0, not '" + s + "'");
    }
}
