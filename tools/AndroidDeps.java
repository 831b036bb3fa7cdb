// Android library support for a plain Maven build (no Gradle, no Android SDK).
// Java 17 single-file program: run by tools/android-setup.sh (setup) and by the pom's
// exec-maven-plugin (resources).
//
//   setup      Before `mvn`.  Makes Maven able to resolve AndroidX-style graphs:
//              1. writes a tiny build extension (local.android:aar-as-jar:1.0, only a
//                 META-INF/plexus/components.xml) into the local repository: dependency type
//                 "aar" gets file extension "jar" and goes on the class path, so the
//                 <type>aar</type> edges of AndroidX POMs resolve to the jars of step 3;
//              2. pins versions the way Gradle picks them (highest requested version wins,
//                 Gradle-metadata constraints from a POM's <dependencyManagement> count as
//                 requests): runs `mvn dependency:tree -Dverbose` until stable, settling
//                 AndroidX's exact-version ranges ("Could not resolve version conflict") on
//                 the way, and writes every resolved version as a BOM
//                 local.android-pins:<name the pom imports>:0 in the local repository;
//              3. downloads every AAR of the graph in one mvn call and writes its classes.jar
//                 (+ libs/*.jar) beside it as <artifact>-<version>.jar, the file Maven asks for
//                 when a POM names the library as a plain jar; POM-only modules named as jars
//                 (kotlin-stdlib-common 2.x) get an empty jar.
//   resources  Inside the build (generate-sources).  For every class-path jar with a sibling
//              .aar: extracts res/, assets/, AndroidManifest.xml; gives android: names newer
//              than Debian's API-29 framework-res (android:lStar, ...) their API-35 ids through
//              a small "android" package built with `aapt -x`; runs aapt once for the resource
//              apk and R.java of the app package and of every library package; merges the
//              library manifests; writes com/android/tools/test_config.properties (Robolectric).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Static fields carry state between steps: main sets repo before either subcommand runs, each
 * subcommand sets basedir from its arguments, and setup sets currentPomHash before the first BOM
 * is written.
 */
public class AndroidDeps {
    /**
     * Root of the local Maven repository. artifactDir, artifactFile and repoGroup resolve paths
     * against it, so none of them may run before main assigns it.
     */
    static Path repo;
    static Path basedir;
    /**
     * SHA-1 of pom.xml that writePinsBom stamps into the BOM's header comment. It stays empty
     * until setup assigns it, so a BOM written before that carries no hash that a later run could
     * match.
     */
    static String currentPomHash = "";
    /**
     * Any value of the variable, even an empty one, turns on the extra logging of commands, pin
     * changes and aapt output.
     */
    static boolean verbose = System.getenv("ANDROID_DEPS_VERBOSE") != null;
    /**
     * Full plugin coordinates, so the tree and resolve goals below always run this plugin version
     * whatever the project's pom declares.
     */
    static final String DEP_PLUGIN = "org.apache.maven.plugins:maven-dependency-plugin:3.8.1";

    /**
     * Exits with status 2 when no arguments or an unknown subcommand are given. repo is resolved
     * before the switch so that both subcommands see the same repository.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) usage();
        repo = localRepo();
        switch (args[0]) {
            case "setup" -> setup(args);
            case "resources" -> resources(args);
            default -> usage();
        }
    }

    static void usage() {
        System.err.println("usage: AndroidDeps setup [--offline] [--basedir DIR] | resources --basedir DIR --classpath CP ...");
        System.exit(2);
    }

    static void log(String s) { System.out.println("[android-deps] " + s); }

    // ---------------------------------------------------------------- local repository
    static Path localRepo() throws Exception {
        // Lookup order: MAVEN_REPO_LOCAL, then the localRepository element of ~/.m2/settings.xml,
        // then ~/.m2/repository. mvnCmd passes the same variable to mvn, so this tool and the mvn
        // calls read and write one repository.
        String env = System.getenv("MAVEN_REPO_LOCAL");
        if (env != null && !env.isBlank()) return Paths.get(env);
        Path settings = Paths.get(System.getProperty("user.home"), ".m2", "settings.xml");
        if (Files.isRegularFile(settings)) {
            // Takes the first localRepository element, with surrounding whitespace trimmed. Only
            // ${user.home} is expanded; any other property reference stays as literal text in the
            // path.
            Matcher m = Pattern.compile("<localRepository>\\s*([^<]+?)\\s*</localRepository>")
                    .matcher(Files.readString(settings));
            if (m.find()) return Paths.get(m.group(1).replace("${user.home}", System.getProperty("user.home")));
        }
        return Paths.get(System.getProperty("user.home"), ".m2", "repository");
    }

    /**
     * Standard Maven layout with dots in the group turned into directories, e.g.
     * androidx.core:core:1.13.1 becomes <repo>/androidx/core/core/1.13.1.
     */
    static Path artifactDir(String g, String a, String v) {
        return repo.resolve(g.replace('.', '/')).resolve(a).resolve(v);
    }

    /**
     * No classifier is supported. For example, ext "aar" for androidx.core:core:1.13.1 gives
     * .../1.13.1/core-1.13.1.aar.
     */
    static Path artifactFile(String g, String a, String v, String ext) {
        return artifactDir(g, a, v).resolve(a + "-" + v + "." + ext);
    }

    // ---------------------------------------------------------------- versions
    // Maven's own ordering (ComparableVersion) is used when the Maven libs are on the class path.
    static int cmp(String x, String y) {
        // ComparableVersion is loaded by reflection so the tool still runs as a single-file
        // program without the Maven libraries. The result follows compareTo: negative, zero or
        // positive.
        try {
            Class<?> c = Class.forName("org.apache.maven.artifact.versioning.ComparableVersion");
            @SuppressWarnings("unchecked")
            Comparable<Object> a = (Comparable<Object>) c.getConstructor(String.class).newInstance(x);
            Object b = c.getConstructor(String.class).newInstance(y);
            return a.compareTo(b);
        } catch (ReflectiveOperationException e) {
            // Fallback comparison: both strings split on dots and hyphens, and a missing piece
            // counts as "0", so "1.0" equals "1.0.0". Two numeric pieces compare as numbers, so
            // "1.10" is above "1.9"; other pieces compare as strings.
            String[] p = x.split("[.-]"), q = y.split("[.-]");
            for (int i = 0; i < Math.max(p.length, q.length); i++) {
                String s = i < p.length ? p[i] : "0", t = i < q.length ? q[i] : "0";
                int r;
                if (s.matches("\\d+") && t.matches("\\d+")) r = Long.compare(Long.parseLong(s), Long.parseLong(t));
                else r = s.compareTo(t);
                if (r != 0) return r;
            }
            return 0;
        }
    }

    /** "1.2.3" -> "1.2.3"; "[1.3.1,1.3.1]" -> "1.3.1"; "[1.0,2.0)" -> "1.0" (the lowest allowed). */
    static String rangeFloor(String v) {
        v = v.trim();
        if (v.startsWith("[") || v.startsWith("(")) {
            String inner = v.substring(1, v.length() - 1);
            String lo = inner.contains(",") ? inner.substring(0, inner.indexOf(',')).trim() : inner.trim();
            // An open lower bound such as "(,2.0]" leaves lo empty, so the upper bound "2.0" is
            // returned instead.
            if (lo.isEmpty()) lo = inner.substring(inner.indexOf(',') + 1).trim();
            return lo;
        }
        return v;
    }

    // ---------------------------------------------------------------- setup
    static void setup(String[] args) throws Exception {
        // Options: --offline adds -o to every mvn call, and --basedir takes the following
        // argument. Any other argument exits through usage. The default basedir is the current
        // directory.
        boolean offline = false;
        basedir = Paths.get(".").toAbsolutePath().normalize();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--offline" -> offline = true;
                case "--basedir" -> basedir = Paths.get(args[++i]).toAbsolutePath().normalize();
                default -> usage();
            }
        }
        // The work folder holds tree.txt, the fetch poms, the copy pins-bom.xml and aars.txt.
        Path work = basedir.resolve("target/android-deps");
        Files.createDirectories(work);
        // The aar-as-jar extension is written before any mvn call that this method makes.
        writeExtension();
        // Yields "local.android-pins:<artifactId>"; the version is always "0", the string used by
        // every artifactFile call for the BOM below.
        String pinsGa = pinsCoordinates();
        Map<String, String> pins = new TreeMap<>();
        // start from the pins of the last run when the pom has not changed since (kept in the BOM)
        String pomHash = sha1(Files.readAllBytes(basedir.resolve("pom.xml")));
        Path bom = artifactFile(pinsGa.split(":")[0], pinsGa.split(":")[1], "0", "pom");
        // The pattern ends at </version></dependency>, so only the plain jar lines match and the
        // <type>aar</type> duplicates are skipped; each pin is read back once.
        if (Files.isRegularFile(bom) && Files.readString(bom).contains("pom-sha1: " + pomHash + " ")) {
            Matcher m = Pattern.compile("<dependency><groupId>([^<]+)</groupId><artifactId>([^<]+)</artifactId><version>([^<]+)</version></dependency>")
                    .matcher(Files.readString(bom));
            while (m.find()) pins.put(m.group(1) + ":" + m.group(2), m.group(3));
        }
        // Set before the first writePinsBom of the loop, so every BOM written in this run carries
        // the current hash.
        currentPomHash = pomHash;
        List<Node> nodes = null;
        Set<String> held = new TreeSet<>();
        // Each round writes the BOM, runs dependency:tree against it, and either raises some pins
        // and goes again or, when nothing rose, stops.
        for (int round = 1; round <= 60; round++) {
            writePinsBom(pinsGa, pins);
            Path treeFile = work.resolve("tree.txt");
            // The old tree is removed so that the file parsed afterwards can only come from this
            // round's mvn call.
            Files.deleteIfExists(treeFile);
            List<String> cmd = mvnCmd(DEP_PLUGIN + ":tree", "-Dverbose", "-DoutputType=text", "-DoutputFile=" + treeFile);
            if (offline) cmd.add("-o");
            ProcResult pr = run(cmd, basedir);
            // A failed tree run is recoverable only when it reports a version-range conflict. Any
            // other failure prints mvn's output and stops setup.
            if (pr.code != 0) {
                Map<String, String> more = parseConflict(pr.out);
                if (more.isEmpty()) {
                    System.out.println(pr.out);
                    throw new RuntimeException("mvn dependency:tree failed (see above)");
                }
                boolean changed = false;
                for (var e : more.entrySet()) {
                    String old = pins.get(e.getKey());
                    // Pins only move up: a conflict version is taken when no pin exists yet or
                    // when cmp ranks it above the current pin.
                    if (old == null || cmp(e.getValue(), old) > 0) { pins.put(e.getKey(), e.getValue()); changed = true; }
                }
                log("round " + round + ": version-range conflict, pinned " + more);
                // The conflict was reported but no pin rose, so the next round would fail the same
                // way; setup stops instead of looping.
                if (!changed) { System.out.println(pr.out); throw new RuntimeException("could not settle a version conflict"); }
                continue;
            }
            // nodes keeps the last successfully parsed tree, which is what the code after the loop
            // uses.
            nodes = parseTree(Files.readAllLines(treeFile));
            Map<String, String> chosen = new HashMap<>(), wanted = new HashMap<>();
            for (Node n : nodes) {
                // chosen is the version Maven kept for each non-omitted artifact. wanted is the
                // highest version requested anywhere, omitted lines and "managed from" versions
                // included. Example: core kept at 1.9.0 with an omitted 1.13.1 edge gives wanted
                // 1.13.1.
                if (!n.omitted) chosen.put(n.ga(), n.version);
                for (String v : n.requested()) wanted.merge(n.ga(), v, (x, y) -> cmp(x, y) >= 0 ? x : y);
            }
            // Gradle "constraints": a Gradle-published POM's <dependencyManagement> lists the versions
            // its sibling modules must have (lifecycle-*, activity-*, compose ui-*); Gradle applies them
            // to every such module already in the graph, Maven ignores them.  Count them as asked for.
            for (Node n : nodes) {
                if (n.omitted) continue;
                // Constraints come only from the POMs of kept artifacts, and only count for
                // artifacts already in the graph (present in chosen). Constraints naming artifacts
                // absent from the tree add nothing.
                for (String[] c : gradleConstraints(artifactFile(n.group, n.artifact, n.version, "pom"))) {
                    String ga = c[0] + ":" + c[1];
                    if (chosen.containsKey(ga)) wanted.merge(ga, c[2], (x, y) -> cmp(x, y) >= 0 ? x : y);
                }
            }
            boolean changed = false;
            // held is rebuilt every round, so the notes printed after the loop describe the last
            // round only.
            held.clear();
            for (var e : wanted.entrySet()) {
                String c = chosen.get(e.getKey());
                // A pin is raised only where the wanted version ranks strictly above the one Maven
                // chose. Equal or lower requests leave the pin as it is.
                if (c != null && cmp(e.getValue(), c) > 0) {
                    String old = pins.get(e.getKey());
                    // Putting the same pin again would mark the round as changed without altering
                    // anything, so the loop could never settle; the case is noted in held instead.
                    if (old != null && cmp(old, e.getValue()) >= 0) {
                        // pinned already, yet not chosen: the pom manages it itself; respect that
                        held.add(e.getKey() + " stays " + c + " (the pom manages it; " + e.getValue() + " is asked for)");
                        continue;
                    }
                    pins.put(e.getKey(), e.getValue());
                    changed = true;
                    if (verbose) log("pin " + e.getKey() + " " + c + " -> " + e.getValue());
                }
            }
            log("round " + round + ": " + nodes.stream().filter(n -> !n.omitted).count() + " artifacts, "
                    + pins.size() + " pins" + (changed ? " (raised some, again)" : " (stable)"));
            // A stable round ends the loop. A round that raised pins runs the tree again with the
            // new BOM.
            if (!changed) break;
        }
        // nodes is still null only when no round produced a parsed tree, i.e. every round ended in
        // a conflict retry.
        if (nodes == null) throw new RuntimeException("no stable dependency graph after 60 rounds");
        held.forEach(h -> log("note: " + h));
        // lock every resolved version: no version range is looked up again (no remote metadata
        // requests, same graph offline), and the BOM doubles as a readable lock file
        for (Node n : nodes) if (!n.omitted && !n.type.equals("pom")) pins.putIfAbsent(n.ga(), n.version);
        // The final BOM holds every resolved non-pom artifact. putIfAbsent on the line above keeps
        // the raised pins and adds the chosen version for every other artifact.
        writePinsBom(pinsGa, pins);
        // A copy inside target/android-deps makes the lock readable next to the build output.
        Files.copy(artifactFile(pinsGa.split(":")[0], pinsGa.split(":")[1], "0", "pom"), work.resolve("pins-bom.xml"),
                StandardCopyOption.REPLACE_EXISTING);

        // ---- which resolved artifacts are Android libraries (AAR)?
        Map<String, Node> resolved = new TreeMap<>();
        // Keyed by g:a:v in a sorted map, so an artifact reached through several parents is
        // handled once, in a stable order.
        for (Node n : nodes) if (!n.omitted && !n.type.equals("pom")) resolved.put(n.gav(), n);
        List<Node> aars = new ArrayList<>();
        List<String> empties = new ArrayList<>();
        List<Node> pomOnly = new ArrayList<>();
        for (Node n : resolved.values()) {
            Path pom = artifactFile(n.group, n.artifact, n.version, "pom");
            // A missing POM, or one without a packaging element, counts as "jar", which is Maven's
            // default packaging.
            String packaging = Files.isRegularFile(pom) ? pomPackaging(pom) : "jar";
            // The POM says pom while the edge asks for a jar or an aar. Such an artifact never
            // becomes an AAR candidate.
            if (packaging.equals("pom") && !n.type.equals("pom")) {
                // a POM-only module named as a jar (kotlin-stdlib-common 2.x, some KMP roots)
                if (!Files.isRegularFile(artifactFile(n.group, n.artifact, n.version, "jar"))) pomOnly.add(n);
                continue;
            }
            // An artifact counts as an Android library when either its POM packaging or the
            // dependency edge's type is aar.
            if (!packaging.equals("aar") && !n.type.equals("aar")) continue;
            // A multiplatform root only points at its -android or -jvm module, which appears in
            // the graph on its own, so the root itself is not turned into a jar.
            if (Files.isRegularFile(pom) && isKmpRoot(pom, n.artifact)) continue;   // metadata-only root
            aars.add(n);
        }
        // Only AARs not already in the local repository are downloaded, all in one fetch call.
        List<Node> missing = aars.stream()
                .filter(n -> !Files.isRegularFile(artifactFile(n.group, n.artifact, n.version, "aar")))
                .collect(Collectors.toList());
        if (!missing.isEmpty()) fetch(missing, "aar", work, offline);
        // Gradle takes no file for a module that has none; Maven wants one: an empty jar stands in,
        // but only where the registry really has no jar (some POMs say pom yet ship a jar)
        if (!pomOnly.isEmpty()) {
            // fetch returns the coordinates the registry lacks. A module whose jar did download is
            // left as it is.
            Set<String> none = fetch(pomOnly, "jar", work, offline);
            for (Node n : pomOnly) {
                if (!none.contains(n.gav())) continue;
                Path jar = artifactFile(n.group, n.artifact, n.version, "jar");
                // The placeholder jar holds just a manifest, with entry times set to zero by
                // putEntry.
                try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(jar))) {
                    putEntry(z, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes(StandardCharsets.UTF_8));
                }
                empties.add(n.gav());
            }
        }
        int made = 0, kept = 0;
        List<String> report = new ArrayList<>();
        for (Node n : aars) {
            Path aar = artifactFile(n.group, n.artifact, n.version, "aar");
            // An AAR still missing after the fetch (for instance when offline) is only reported;
            // Maven is left to resolve a jar for it.
            if (!Files.isRegularFile(aar)) { report.add(n.gav() + " (no .aar; left to Maven as a jar)"); continue; }
            Path jar = artifactFile(n.group, n.artifact, n.version, "jar");
            // A jar listed in _remote.repositories came from a repository and is never replaced
            // with one built from the AAR.
            if (isRemoteTracked(jar)) { kept++; continue; }     // a real published jar: leave it
            // A class jar at least as new as its AAR is kept. After a fresh AAR download, the
            // older jar is rebuilt.
            if (Files.isRegularFile(jar) && Files.getLastModifiedTime(jar).compareTo(Files.getLastModifiedTime(aar)) >= 0) { kept++; continue; }
            jarify(aar, jar);
            made++;
        }
        // aars.txt lists every AAR node of the graph, including those reported above as having no
        // .aar file.
        Files.write(work.resolve("aars.txt"), aars.stream().map(Node::gav).collect(Collectors.toList()));
        report.forEach(r -> log(r));
        if (!empties.isEmpty()) log("POM-only modules, given an empty jar: " + empties);
        log(aars.size() + " AARs in the graph: " + made + " class jars written, " + kept + " up to date");
    }

    static String pinsCoordinates() throws Exception {
        // the pom names the BOM it imports; it must be local.android-pins:<something>:0
        String pom = Files.readString(basedir.resolve("pom.xml"));
        // The artifactId must directly follow the groupId, with only whitespace between them.
        // Without such an import setup stops, since the BOM's coordinates could not be known.
        Matcher m = Pattern.compile("<groupId>\\s*local\\.android-pins\\s*</groupId>\\s*<artifactId>\\s*([^<\\s]+)\\s*</artifactId>").matcher(pom);
        if (!m.find()) throw new RuntimeException("pom.xml imports no local.android-pins BOM in dependencyManagement");
        return "local.android-pins:" + m.group(1);
    }

    static void writePinsBom(String ga, Map<String, String> pins) throws IOException {
        // ga has the form "group:artifact", as returned by pinsCoordinates.
        String g = ga.split(":")[0], a = ga.split(":")[1];
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n")
          .append("  <!-- written by tools/AndroidDeps.java: highest requested version of each artifact; pom-sha1: ")
          .append(currentPomHash).append(" -->\n")
          .append("  <modelVersion>4.0.0</modelVersion>\n  <groupId>").append(g).append("</groupId>\n  <artifactId>")
          .append(a).append("</artifactId>\n  <version>0</version>\n  <packaging>pom</packaging>\n")
          .append("  <dependencyManagement>\n    <dependencies>\n");
        // Each pin is written twice, once plain and once with <type>aar</type>, because a managed
        // entry applies only to dependencies of the same type. Both kinds of edges therefore get
        // the pinned version.
        for (var e : pins.entrySet()) {
            String[] p = e.getKey().split(":");
            for (String type : List.of("jar", "aar"))
                sb.append("      <dependency><groupId>").append(p[0]).append("</groupId><artifactId>").append(p[1])
                  .append("</artifactId><version>").append(e.getValue()).append("</version>")
                  .append(type.equals("jar") ? "" : "<type>aar</type>").append("</dependency>\n");
        }
        sb.append("    </dependencies>\n  </dependencyManagement>\n</project>\n");
        // The BOM sits in the local repository at version 0, where the pom's import finds it.
        Path f = artifactFile(g, a, "0", "pom");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.toString());
    }

    static void writeExtension() throws IOException {
        // Both files live in the local repository under local.android:aar-as-jar:1.0, where Maven
        // can find the extension.
        Path jar = artifactFile("local.android", "aar-as-jar", "1.0", "jar");
        Path pom = artifactFile("local.android", "aar-as-jar", "1.0", "pom");
        Files.createDirectories(jar.getParent());
        String components = """
                <component-set>
                  <components>
                    <!-- dependency type "aar" = file <artifact>-<version>.jar, on the class path -->
                    <component>
                      <role>org.apache.maven.artifact.handler.ArtifactHandler</role>
                      <role-hint>aar</role-hint>
                      <implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
                      <configuration>
                        <type>aar</type>
                        <extension>jar</extension>
                        <language>java</language>
                        <addedToClasspath>true</addedToClasspath>
                      </configuration>
                    </component>
                  </components>
                </component-set>
                """;
        byte[] bytes;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bos)) {
            putEntry(z, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes(StandardCharsets.UTF_8));
            putEntry(z, "META-INF/plexus/components.xml", components.getBytes(StandardCharsets.UTF_8));
        }
        bytes = bos.toByteArray();
        // putEntry zeroes entry times, so the same content always zips to the same bytes. The jar
        // is rewritten only when its content really differs.
        if (!Files.isRegularFile(jar) || !Arrays.equals(Files.readAllBytes(jar), bytes)) Files.write(jar, bytes);
        Files.writeString(pom, """
                <?xml version="1.0" encoding="UTF-8"?>
                <project xmlns="http://maven.apache.org/POM/4.0.0">
                  <modelVersion>4.0.0</modelVersion>
                  <groupId>local.android</groupId>
                  <artifactId>aar-as-jar</artifactId>
                  <version>1.0</version>
                </project>
                """);
    }

    static void putEntry(ZipOutputStream z, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        // A fixed entry time makes the zip bytes depend only on the content.
        e.setTime(0L);
        z.putNextEntry(e);
        z.write(data);
        z.closeEntry();
    }

    /** "Could not resolve version conflict among [a -> b:c:jar:[1,1], ...]" -> {b:c -> highest}. */
    static Map<String, String> parseConflict(String out) {
        // A sorted map of group:artifact to version. It is empty when the output has no conflict
        // message, which setup treats as a failure it cannot settle.
        Map<String, String> res = new TreeMap<>();
        // A range's own "]" inside the list is followed by ", " or another "]", so it does not end
        // the match. Only the list's closing "]" followed by "->" or the end of the line does.
        Matcher m = Pattern.compile("Could not resolve version conflict among \\[(.*?)\\]\\s*(?:->|$)", Pattern.MULTILINE).matcher(out);
        while (m.find()) {
            // split the list of paths on ", " that is followed by a coordinate
            for (String path : m.group(1).split(", (?=[\\w.-]+:[\\w.-]+:)")) {
                // The last segment after "->" is the coordinate that requested the range, e.g.
                // "app -> androidx.core:core:jar:[1.13.1,1.13.1]" gives
                // "androidx.core:core:jar:[1.13.1,1.13.1]".
                String last = path.substring(path.lastIndexOf("->") + 2).trim();
                String[] p = last.split(":");
                if (p.length < 4) continue;
                // The version is the text after "type:", so the range keeps its comma. For
                // example, "jar:[1.13.1,1.13.1]" gives rangeFloor "1.13.1".
                String ver = rangeFloor(last.substring(last.indexOf(p[2] + ":") + p[2].length() + 1));
                // A fourth piece that is neither a range nor starts with a digit is a classifier,
                // and the version follows it. For example, "g:a:jar:android:1.0" gives "1.0".
                if (p.length > 4 && !p[3].startsWith("[") && !p[3].startsWith("(") && !p[3].matches("\\d.*")) {
                    // g:a:type:classifier:version
                    ver = rangeFloor(last.substring(last.indexOf(":" + p[3] + ":") + p[3].length() + 2));
                }
                String ga = p[0] + ":" + p[1];
                // When several paths name the same artifact, the highest floor is kept.
                res.merge(ga, ver, (x, y) -> cmp(x, y) >= 0 ? x : y);
            }
        }
        return res;
    }

    /**
     * One dependency line of the verbose tree. conflictWith and managedFrom are filled from the
     * notes in its parentheses.
     */
    record Node(String group, String artifact, String type, String version, String scope, boolean omitted,
                String conflictWith, String managedFrom) {
        String ga() { return group + ":" + artifact; }
        String gav() { return group + ":" + artifact + ":" + version; }
        /**
         * Both the line's own version and, when the line carries a "version managed from" note,
         * that earlier version count as requested. A version managed down therefore still counts
         * as requested at its original value.
         */
        List<String> requested() {
            List<String> r = new ArrayList<>();
            r.add(version);
            if (managedFrom != null) r.add(rangeFloor(managedFrom));
            return r;
        }
    }

    /**
     * Drawing characters (|, +, \, - and spaces) are skipped. An optional "(" marks an omitted
     * node, then comes the coordinate up to whitespace or a parenthesis. For "+-
     * (a:b:jar:1.0:compile - omitted for conflict with 1.2)" this gives "(", "a:b:jar:1.0:compile"
     * and the note text.
     */
    static final Pattern TREE_LINE = Pattern.compile("^[|+\\\\\\- ]*(\\(?)([^\\s()]+)(.*)$");

    static List<Node> parseTree(List<String> lines) {
        List<Node> res = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++) {            // line 0 is the project itself
            String line = lines.get(i);
            Matcher m = TREE_LINE.matcher(line);
            if (!m.matches()) continue;
            boolean omitted = m.group(1).equals("(");
            String coord = m.group(2);
            String rest = m.group(3);
            String[] p = coord.split(":");
            // Fewer than five pieces cannot be group:artifact:type:version:scope, so the line is
            // not a dependency.
            if (p.length < 5) continue;
            String g = p[0], a = p[1], type = p[2], version, scope;
            // Six pieces include a classifier at p[3]:
            // group:artifact:type:classifier:version:scope.
            if (p.length >= 6) { version = p[4]; scope = p[5]; } else { version = p[3]; scope = p[4]; }
            String conflict = null, managed = null;
            // Notes are read from the rest of the line. "omitted for conflict with 1.13.1" gives
            // conflict "1.13.1", and "version managed from 1.9.0" gives managed "1.9.0".
            Matcher c = Pattern.compile("omitted for conflict with ([^\\s)]+)").matcher(rest);
            if (c.find()) conflict = c.group(1);
            Matcher mg = Pattern.compile("version managed from ([^\\s;)]+)").matcher(rest);
            if (mg.find()) managed = mg.group(1);
            res.add(new Node(g, a, type, version, scope, omitted, conflict, managed));
        }
        return res;
    }

    /**
     * Cache keyed by POM path, so the repeated rounds of setup parse each POM at most once per
     * run. It is a plain HashMap, used from one thread only.
     */
    static final Map<Path, List<String[]>> CONSTRAINTS = new HashMap<>();

    static List<String[]> gradleConstraints(Path pom) {
        return CONSTRAINTS.computeIfAbsent(pom, f -> {
            List<String[]> r = new ArrayList<>();
            try {
                // Only POMs containing the Gradle metadata marker text are read. Every other POM
                // gives an empty list.
                if (!Files.isRegularFile(f) || !Files.readString(f).contains("published-with-gradle-metadata")) return r;
                Document d = parseXml(f);
                Element dm = firstChild(d.getDocumentElement(), "dependencyManagement");
                Element deps = dm == null ? null : firstChild(dm, "dependencies");
                if (deps == null) return r;
                for (Element dep : elements(deps)) {
                    Element g = firstChild(dep, "groupId"), a = firstChild(dep, "artifactId"), v = firstChild(dep, "version");
                    Element scope = firstChild(dep, "scope");
                    if (g == null || a == null || v == null) continue;
                    // Import-scope entries are BOM imports rather than constraints. Versions built
                    // from ${...} properties are skipped because this method does not resolve
                    // properties.
                    if (scope != null && scope.getTextContent().trim().equals("import")) continue;
                    String ver = v.getTextContent().trim();
                    if (ver.contains("${")) continue;
                    r.add(new String[]{g.getTextContent().trim(), a.getTextContent().trim(), rangeFloor(ver)});
                }
            } catch (Exception e) { /* not a usable POM: no constraints */ }
            // The list is cached even when it is empty because parsing failed, so a bad POM is not
            // re-read in later rounds.
            return r;
        });
    }

    static String pomPackaging(Path pom) {
        // Only a direct <packaging> child of the root counts. A parse failure or an absent element
        // gives "jar".
        try {
            Document d = parseXml(pom);
            for (Node2 n : children(d.getDocumentElement()))
                if (n.name().equals("packaging")) return n.el().getTextContent().trim();
        } catch (Exception e) { /* fall through */ }
        return "jar";
    }

    /** A Kotlin Multiplatform root publication (e.g. androidx.compose.ui:ui): its POM points at <a>-android. */
    static boolean isKmpRoot(Path pom, String artifact) {
        try {
            // Plain text search. For artifact "ui" the POM must contain
            // <artifactId>ui-android</artifactId> or <artifactId>ui-jvm</artifactId>. An
            // unreadable POM counts as not a root.
            String s = Files.readString(pom);
            return s.contains("<artifactId>" + artifact + "-android</artifactId>")
                    || s.contains("<artifactId>" + artifact + "-jvm</artifactId>");
        } catch (IOException e) { return false; }
    }

    /**
     * Maven records downloaded files in _remote.repositories with lines that begin with the file
     * name followed by ">". Jars written by jarify get no such line.
     */
    static boolean isRemoteTracked(Path file) throws IOException {
        Path props = file.getParent().resolve("_remote.repositories");
        if (!Files.isRegularFile(props)) return false;
        String key = file.getFileName() + ">";
        for (String l : Files.readAllLines(props)) if (l.startsWith(key)) return true;
        return false;
    }

    /** Downloads g:a:v of the given extension in one mvn call; returns the ones the registry lacks. */
    static Set<String> fetch(List<Node> list, String type, Path work, boolean offline) throws Exception {
        List<Node> todo = new ArrayList<>(list);
        Set<String> lacking = new TreeSet<>();
        for (int attempt = 0; attempt < 10 && !todo.isEmpty(); attempt++) {
            StringBuilder sb = new StringBuilder();
            // A throwaway pom project names each artifact with the requested type. The wildcard
            // exclusion keeps the resolve from pulling in their dependencies.
            sb.append("<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>\n")
              .append("<groupId>local.android</groupId><artifactId>fetch</artifactId><version>0</version><packaging>pom</packaging>\n<dependencies>\n");
            for (Node n : todo)
                sb.append("<dependency><groupId>").append(n.group).append("</groupId><artifactId>").append(n.artifact)
                  .append("</artifactId><version>").append(n.version).append("</version><type>").append(type).append("</type>")
                  .append("<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n");
            sb.append("</dependencies></project>\n");
            Path dir = work.resolve("fetch-" + type);
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("pom.xml"), sb.toString());
            // includeParents=false keeps the resolve goal from also resolving parent POMs.
            List<String> cmd = mvnCmd(DEP_PLUGIN + ":resolve", "-DincludeParents=false");
            if (offline) cmd.add("-o");
            log("downloading " + todo.size() + " ." + type + " files");
            ProcResult pr = run(cmd, dir);
            // On success, the coordinates found lacking in earlier attempts are returned; the set
            // is empty when the first attempt succeeds.
            if (pr.code == 0) return lacking;
            // drop the ones the registry does not have and try again
            Matcher m = Pattern.compile("([\\w.-]+):([\\w.-]+):" + type + ":([\\w.+-]+)").matcher(pr.out);
            Set<String> bad = new HashSet<>();
            while (m.find()) {
                String gav = m.group(1) + ":" + m.group(2) + ":" + m.group(3);
                if (!Files.isRegularFile(artifactFile(m.group(1), m.group(2), m.group(3), type))) bad.add(gav);
            }
            // A failure that names no absent file of this type is not a case of missing artifacts,
            // so the output is printed and setup stops.
            if (bad.isEmpty()) { System.out.println(pr.out); throw new RuntimeException("download failed"); }
            if (verbose) log("no ." + type + " for " + bad);
            lacking.addAll(bad);
            // The missing artifacts are dropped and the remaining ones retried in the next
            // attempt.
            todo.removeIf(n -> bad.contains(n.gav()));
        }
        // Reached when ten attempts have failed or when every artifact was dropped.
        return lacking;
    }

    /** classes.jar + libs/*.jar of an AAR -> one jar (first entry of a name wins). */
    static void jarify(Path aar, Path jar) throws IOException {
        // The jar is built under a .tmp name and moved into place only when complete, so the name
        // Maven reads never holds a half-written file.
        Path tmp = jar.resolveSibling(jar.getFileName() + ".tmp");
        Set<String> seen = new HashSet<>();
        try (ZipFile zf = new ZipFile(aar.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            List<ZipEntry> inner = new ArrayList<>();
            ZipEntry classes = zf.getEntry("classes.jar");
            if (classes != null) inner.add(classes);
            zf.stream().filter(e -> e.getName().startsWith("libs/") && e.getName().endsWith(".jar")).forEach(inner::add);
            for (ZipEntry ie : inner) {
                try (ZipInputStream zin = new ZipInputStream(zf.getInputStream(ie))) {
                    ZipEntry e;
                    while ((e = zin.getNextEntry()) != null) {
                        // An entry name already written is skipped. For example, a second
                        // META-INF/MANIFEST.MF from a libs jar is dropped.
                        if (!seen.add(e.getName())) continue;
                        ZipEntry ne = new ZipEntry(e.getName());
                        // The original entry time is kept, not the copy time.
                        ne.setTime(e.getTime());
                        out.putNextEntry(ne);
                        zin.transferTo(out);
                        out.closeEntry();
                    }
                }
            }
            // An AAR without classes still yields a valid jar that holds only a manifest.
            if (seen.isEmpty()) putEntry(out, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes(StandardCharsets.UTF_8));
        }
        Files.move(tmp, jar, StandardCopyOption.REPLACE_EXISTING);
    }

    // ---------------------------------------------------------------- resources (inside the build)
    static void resources(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        // Arguments come in "--key value" pairs, e.g. "--classpath CP" stores key "classpath". A
        // trailing argument without a value is ignored.
        for (int i = 1; i + 1 < args.length; i += 2) o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        // basedir and classpath are required; every other option has a default, mostly under
        // basedir.
        basedir = Paths.get(req(o, "basedir")).toAbsolutePath();
        Path out = Paths.get(o.getOrDefault("out", basedir.resolve("target/android").toString()));
        Path genSrc = Paths.get(o.getOrDefault("gen", basedir.resolve("target/generated-sources/android").toString()));
        Path testOut = Paths.get(o.getOrDefault("test-output", basedir.resolve("target/test-classes").toString()));
        Path manifest = Paths.get(o.getOrDefault("manifest", basedir.resolve("src/main/AndroidManifest.xml").toString()));
        Path appRes = Paths.get(o.getOrDefault("res", basedir.resolve("src/main/res").toString()));
        Path appAssets = Paths.get(o.getOrDefault("assets", basedir.resolve("src/main/assets").toString()));
        // The default framework apk path, and aapt is taken from PATH unless --aapt names it.
        Path frameworkRes = Paths.get(o.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk"));
        String aapt = o.getOrDefault("aapt", "aapt");
        // These defaults feed both the added uses-sdk element and the aapt flags.
        String minSdk = o.getOrDefault("min-sdk", "24"), targetSdk = o.getOrDefault("target-sdk", "35");
        String appId = o.get("application-id");
        // Split on the platform's path separator, with empty pieces dropped.
        List<Path> cp = Arrays.stream(req(o, "classpath").split(File.pathSeparator))
                .filter(s -> !s.isBlank()).map(Paths::get).collect(Collectors.toList());

        // 1. libraries = class-path jars with a sibling .aar
        record Lib(String name, Path aar, Path dir, String pkg) {}
        List<Lib> libs = new ArrayList<>();
        Path libsDir = out.resolve("aar");
        Files.createDirectories(libsDir);
        // A library is a class-path jar with an .aar beside it, which is the layout that setup
        // produces in the local repository.
        for (Path j : cp) {
            String fn = j.getFileName().toString();
            if (!fn.endsWith(".jar")) continue;
            Path aar = j.resolveSibling(fn.substring(0, fn.length() - 4) + ".aar");
            if (!Files.isRegularFile(aar)) continue;
            // For .../androidx/core/core/1.13.1/core-1.13.1.jar the name is
            // "androidx.core_core-1.13.1". Characters other than letters, digits, dots and hyphens
            // become "_".
            String name = (repoGroup(j) + "_" + fn.substring(0, fn.length() - 4)).replaceAll("[^\\w.-]", "_");
            Path dir = libsDir.resolve(name);
            Path stamp = dir.resolve(".stamp");
            // The stamp combines the AAR's modification time with SANITIZE_VERSION. A new AAR or a
            // raised version forces a fresh extraction.
            String want = Files.getLastModifiedTime(aar).toMillis() + ":" + SANITIZE_VERSION;
            if (!Files.isRegularFile(stamp) || !Files.readString(stamp).equals(want)) {
                deleteTree(dir);
                Files.createDirectories(dir);
                // Only res/, assets/, the manifest and R.txt are extracted; class files are not.
                unzip(aar, dir, e -> e.startsWith("res/") || e.startsWith("assets/") || e.equals("AndroidManifest.xml") || e.equals("R.txt"));
                Files.writeString(stamp, want);
            }
            Path lm = dir.resolve("AndroidManifest.xml");
            // A library without a manifest gets an empty package and so no R class of its own.
            String pkg = Files.isRegularFile(lm) ? parseXml(lm).getDocumentElement().getAttribute("package") : "";
            libs.add(new Lib(name, aar, dir, pkg));
        }

        // 2. android: names the libraries use that Debian's API-29 framework-res lacks (android:lStar,
        //    windowSplashScreen*, ...): their ids come from android-all's android.R (API 35) and go
        //    into a small "android" package (aapt -x) given to aapt after framework-res, so R.styleable
        //    keeps e.g. ColorStateListItem_android_lStar with the real id; names android-all lacks too
        //    are stripped from the copies of the library res.
        Set<String> fwPublic = frameworkPublic(aapt, frameworkRes, out);
        Set<String> used = new TreeSet<>();
        // Names come from the app's res and from every library's extracted res.
        if (Files.isDirectory(appRes)) collectAndroidNames(appRes, used);
        for (Lib l : libs) if (Files.isDirectory(l.dir.resolve("res"))) collectAndroidNames(l.dir.resolve("res"), used);
        Set<String> missing = new TreeSet<>(used);
        missing.removeAll(fwPublic);
        // The android-all jar is found by its file name prefix. Without one, no shim is built and
        // every missing name is stripped.
        Path androidAll = cp.stream().filter(j -> j.getFileName().toString().startsWith("android-all-")).findFirst().orElse(null);
        Map<String, Integer> shimIds = androidAll == null ? Map.of() : androidAllIds(androidAll, missing);
        Path shimApk = shimIds.isEmpty() ? null : buildShim(aapt, out, shimIds);
        // known is framework plus shimmed names. unknown is the missing names android-all could
        // not supply, and those are removed from the library copies.
        Set<String> known = new HashSet<>(fwPublic);
        known.addAll(shimIds.keySet());
        Set<String> unknown = new TreeSet<>(missing);
        unknown.removeAll(shimIds.keySet());
        // Both lists are written to text files, so which names were shimmed and which were
        // stripped stays visible after the build.
        Files.write(out.resolve("android-names-shimmed.txt"), shimIds.keySet());
        Files.write(out.resolve("android-names-stripped.txt"), unknown);

        // 3. copies of each library's res/ without the android: names nobody knows
        List<Path> resDirs = new ArrayList<>();
        if (Files.isDirectory(appRes)) resDirs.add(appRes);
        int stripped = 0;
        // The sanitized copies depend on the unknown list, so its hash goes into the stamp. A name
        // added to or dropped from that list rebuilds every res-clean folder.
        String cleanKey = SANITIZE_VERSION + ":" + sha1(String.join(",", unknown).getBytes(StandardCharsets.UTF_8));
        for (Lib l : libs) {
            Path src = l.dir.resolve("res");
            if (!Files.isDirectory(src)) continue;
            Path dst = l.dir.resolve("res-clean");
            Path stamp = l.dir.resolve(".clean-stamp");
            if (!Files.isRegularFile(stamp) || !Files.readString(stamp).equals(cleanKey)) {
                deleteTree(dst);
                // stripped counts removed attributes and elements for this run only; libraries
                // whose stamp still matches add nothing.
                stripped += sanitizeTree(src, dst, known);
                Files.writeString(stamp, cleanKey);
            }
            // An empty res-clean folder is not passed to aapt. The app's res comes first in
            // resDirs.
            if (Files.list(dst).findAny().isPresent()) resDirs.add(dst);
        }

        // 4. merged manifest: the app's, plus the library components/permissions
        String appPkg = parseXml(manifest).getDocumentElement().getAttribute("package");
        if (appId == null) appId = appPkg;
        Path merged = out.resolve("AndroidManifest.xml");
        // Only libraries that have a manifest take part in the merge.
        mergeManifests(manifest, libs.stream().map(l -> l.dir.resolve("AndroidManifest.xml")).filter(Files::isRegularFile).collect(Collectors.toList()), merged, appId, minSdk, targetSdk);

        // 5. assets: the app's then the libraries' (first wins)
        Path assets = out.resolve("assets");
        // Assets are rebuilt from scratch on each run. With overwrite false the first copy of a
        // path wins, so app assets shadow library ones.
        deleteTree(assets);
        Files.createDirectories(assets);
        if (Files.isDirectory(appAssets)) copyTree(appAssets, assets, false);
        for (Lib l : libs) if (Files.isDirectory(l.dir.resolve("assets"))) copyTree(l.dir.resolve("assets"), assets, false);

        // 6. aapt: one resource table, R.java for the app and for every library package
        Set<String> extra = new TreeSet<>();
        // A sorted set gives one R package per distinct library package, without the app's own.
        for (Lib l : libs) if (!l.pkg.isEmpty() && !l.pkg.equals(appPkg)) extra.add(l.pkg);
        // Clearing genSrc drops R files of libraries that are no longer on the class path.
        deleteTree(genSrc);
        Files.createDirectories(genSrc);
        Path apk = out.resolve("resources.ap_");
        // -m writes R.java into package folders under -J. --auto-add-overlay lets later -S folders
        // add resources absent from earlier ones. --output-text-symbols writes R.txt to out.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", merged.toString(), "-I", frameworkRes.toString(), "-J", genSrc.toString(),
                "-F", apk.toString(), "-A", assets.toString(),
                "--output-text-symbols", out.toString(), "--min-sdk-version", minSdk, "--target-sdk-version", targetSdk));
        // The shim follows framework-res as a second -I, adding only the names the framework
        // lacks.
        if (shimApk != null) { cmd.add("-I"); cmd.add(shimApk.toString()); }
        if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
        // -S folders go in resDirs order: the app first, then the sanitized library folders.
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // The full command is saved so a failing aapt run can be repeated by hand; the error
        // message points to this file.
        Files.write(out.resolve("aapt-command.txt"), List.of(String.join(" \\\n  ", cmd)));
        ProcResult pr = run(cmd, basedir);
        if (pr.code != 0) {
            System.out.println(pr.out);
            throw new RuntimeException("aapt failed; command in " + out.resolve("aapt-command.txt"));
        }
        if (verbose && !pr.out.isBlank()) System.out.println(pr.out);
        // the app's own R.java is checked in (its ids are fixed by res/values/public.xml): keep only the libraries' R
        Files.deleteIfExists(genSrc.resolve(appPkg.replace('.', '/')).resolve("R.java"));

        // 7. Robolectric: where the merged manifest, resource apk and assets are
        Path cfg = testOut.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", merged.toString());
        p.setProperty("android_resource_apk", apk.toString());
        // (Robolectric 4.18 reads only these three; assets travel inside the resource apk)
        p.setProperty("android_custom_package", appPkg);
        // Properties.store writes its own comment header plus a date line ahead of the keys.
        try (Writer w = Files.newBufferedWriter(cfg)) { p.store(w, "written by tools/AndroidDeps.java resources"); }
        log("aapt: " + resDirs.size() + " res folders of " + libs.size() + " AARs; android names newer than API 29: "
                + shimIds.size() + " given their API-35 ids " + shimIds.keySet() + ", " + unknown.size() + " stripped "
                + unknown + "; R for " + (extra.size() + 1) + " packages; " + apk);
    }

    /**
     * For <repo>/androidx/core/core/1.13.1/core-1.13.1.jar, three parents up from the relative
     * path give "androidx/core", returned as "androidx.core".
     */
    static String repoGroup(Path jar) {
        // <repo>/<group path>/<artifact>/<version>/<file>: return group path relative to repo
        try {
            Path rel = repo.relativize(jar.toAbsolutePath().normalize());
            return rel.getParent().getParent().getParent().toString().replace(File.separatorChar, '.');
        } catch (Exception e) {
            // If the relative path fails, only the single folder name three levels above the file
            // is used, e.g. "core".
            return jar.getParent().getParent().getParent().getFileName().toString();
        }
    }

    static String req(Map<String, String> o, String k) {
        String v = o.get(k);
        // A missing required option stops the resources step with the option's name.
        if (v == null) throw new IllegalArgumentException("missing --" + k);
        return v;
    }

    /**
     * Part of both the extraction stamp and the clean stamp. Changing it re-extracts and
     * re-sanitizes every library.
     */
    static final String SANITIZE_VERSION = "5";

    /** "type/name" of every public framework resource. */
    static Set<String> frameworkPublic(String aapt, Path fw, Path out) throws Exception {
        // All types, with the type prefix kept.
        return frameworkNames(aapt, fw, out, null, true);
    }

    static Set<String> frameworkNames(String aapt, Path fw, Path out, String onlyType, boolean withType) throws Exception {
        // The cache holds every public name with its type and is rebuilt when missing or older
        // than the framework apk; onlyType is applied afterwards, when the cache is read.
        Path cache = out.resolve("framework-public.txt");
        if (!Files.isRegularFile(cache) || Files.getLastModifiedTime(cache).compareTo(Files.getLastModifiedTime(fw)) < 0) {
            Files.createDirectories(out);
            ProcResult pr = run(List.of(aapt, "dump", "resources", fw.toString()), out);
            if (pr.code != 0) throw new RuntimeException("aapt dump resources failed: " + pr.out);
            // "      spec resource 0x01010000 android:attr/theme: flags=0x40000000"  (0x40000000 = public)
            Pattern sp = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/([\\w.]+): flags=0x([0-9a-f]+)");
            Set<String> names = new TreeSet<>();
            for (String l : pr.out.split("\n")) {
                Matcher m = sp.matcher(l);
                // The name is kept only when the 0x40000000 bit of its flags is set.
                if (m.find() && (Long.parseLong(m.group(3), 16) & 0x40000000L) != 0) names.add(m.group(1) + "/" + m.group(2));
            }
            Files.write(cache, names);
        }
        Set<String> res = new HashSet<>();
        for (String l : Files.readAllLines(cache)) {
            int s = l.indexOf('/');
            // onlyType null keeps every type. withType false returns the bare name after the
            // slash.
            if (onlyType != null && !l.substring(0, s).equals(onlyType)) continue;
            res.add(withType ? l : l.substring(s + 1));
        }
        return res;
    }

    // ---------------------------------------------------------------- android: names
    static final Pattern ANDROID_REF = Pattern.compile("[@?]\\*?\\+?android:(?:(\\w+)/)?([\\w.]+)");

    /** "type/name" of each android resource a value refers to (@android:color/x, ?android:attr/y, ?android:y). */
    static List<String> androidRefs(String value) {
        List<String> r = new ArrayList<>();
        Matcher m = ANDROID_REF.matcher(value);
        while (m.find()) {
            String type = m.group(1);
            // A reference without a type counts only after "?", where it means an attribute. An
            // "@android:name" without a type is skipped.
            if (type == null) { if (value.charAt(m.start()) != '?') continue; type = "attr"; }
            r.add(type + "/" + m.group(2));
        }
        return r;
    }

    static void collectAndroidNames(Path res, Set<String> used) throws Exception {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                // Files in values folders, including qualified ones like values-v21, are scanned
                // for parent and name forms as well.
                boolean isValues = f.getParent().getFileName().toString().startsWith("values");
                collectNames(parseXml(f).getDocumentElement(), isValues, used);
            }
        }
    }

    static void collectNames(Element e, boolean isValues, Set<String> used) {
        NamedNodeMap am = e.getAttributes();
        for (int i = 0; i < am.getLength(); i++) {
            Attr a = (Attr) am.item(i);
            // An attribute written as android:lStar counts as "attr/lStar".
            if ("android".equals(a.getPrefix())) used.add("attr/" + a.getLocalName());
            used.addAll(androidRefs(a.getValue()));
            // parent="android:Theme.Material" counts as "style/Theme.Material"; substring(8)
            // removes "android:".
            if (isValues && a.getName().equals("parent") && a.getValue().startsWith("android:"))
                used.add("style/" + a.getValue().substring(8));
            // In values files, <attr name="android:x"> and <item name="android:x"> both count as
            // "attr/x".
            if (isValues && a.getName().equals("name") && a.getValue().startsWith("android:")
                    && (e.getTagName().equals("attr") || e.getTagName().equals("item")))
                used.add("attr/" + a.getValue().substring(8));
        }
        // Text is scanned too, e.g. <item name="x">?android:colorAccent</item> adds
        // "attr/colorAccent".
        for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element el) collectNames(el, isValues, used);
            else if (c.getNodeType() == org.w3c.dom.Node.TEXT_NODE) used.addAll(androidRefs(c.getTextContent()));
        }
    }

    /** Ids of the given "type/name"s in android-all's android.R (API 35); absent ones are left out. */
    static Map<String, Integer> androidAllIds(Path androidAll, Set<String> names) throws Exception {
        // Sorted by "type/name", so the shim's files list names in a stable order.
        Map<String, Integer> r = new TreeMap<>();
        // The parent loader is null, so lookups see only android-all and not this tool's own class
        // path. The loader is closed afterwards.
        try (java.net.URLClassLoader l = new java.net.URLClassLoader(new java.net.URL[]{androidAll.toUri().toURL()}, null)) {
            for (String tn : names) {
                String type = tn.substring(0, tn.indexOf('/')), name = tn.substring(tn.indexOf('/') + 1);
                // Types with no placeholder form in SHIM_TYPES are skipped and so end up stripped.
                if (!SHIM_TYPES.containsKey(type)) continue;
                try {
                    // Nested classes such as android.R$attr are loaded without initialization.
                    // Dots in names become underscores, e.g. "Theme.Material" becomes field
                    // Theme_Material, and getInt(null) reads the static id.
                    Class<?> c = Class.forName("android.R$" + type, false, l);
                    r.put(tn, c.getField(name.replace('.', '_')).getInt(null));
                } catch (ReflectiveOperationException ignored) { /* not in API 35 either */ }
            }
        }
        return r;
    }

    /** How a placeholder of each type is written; only the id matters, Robolectric has the real values. */
    static final Map<String, String> SHIM_TYPES = Map.of(
            "attr", "<attr name=\"%s\"/>",
            "color", "<color name=\"%s\">#00000000</color>",
            "dimen", "<dimen name=\"%s\">0dp</dimen>",
            "string", "<string name=\"%s\">_</string>",
            "integer", "<integer name=\"%s\">0</integer>",
            "bool", "<bool name=\"%s\">false</bool>",
            "style", "<style name=\"%s\"/>",
            "id", "<item type=\"id\" name=\"%s\"/>",
            "drawable", "<drawable name=\"%s\">#00000000</drawable>");

    static Path buildShim(String aapt, Path out, Map<String, Integer> ids) throws Exception {
        Path dir = out.resolve("framework-shim");
        // The shim folder is rebuilt from scratch on every call.
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        // Package "android" makes these resources answer to android: references in the app build.
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        for (var e : ids.entrySet()) {
            String type = e.getKey().substring(0, e.getKey().indexOf('/')), name = e.getKey().substring(e.getKey().indexOf('/') + 1);
            values.append("  ").append(String.format(SHIM_TYPES.get(type), name)).append('\n');
            // public.xml fixes each placeholder to its android-all id. %08x keeps leading zeros,
            // so 0x01010000 is written in full.
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, e.getValue()));
        }
        Files.writeString(dir.resolve("res/values/values.xml"), values + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        Path apk = out.resolve("framework-shim.apk");
        // -x builds the package under the framework package range, so the ids fixed in public.xml
        // stay as given.
        ProcResult pr = run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()), out);
        if (pr.code != 0) throw new RuntimeException("aapt (framework shim) failed: " + pr.out);
        return apk;
    }

    /** Copies res/ and removes every use of an android: attribute or resource nobody knows. */
    static int sanitizeTree(Path src, Path dst, Set<String> known) throws Exception {
        int[] count = {0};
        try (Stream<Path> s = Files.walk(src)) {
            // Each regular file keeps its relative path. Non-XML files are copied as they are; XML
            // files are parsed, sanitized and written again.
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path t = dst.resolve(src.relativize(f).toString());
                Files.createDirectories(t.getParent());
                if (!f.toString().endsWith(".xml")) { Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING); continue; }
                Document d = parseXml(f);
                boolean isValues = f.getParent().getFileName().toString().startsWith("values");
                // The count is the number of attributes and elements removed from this file.
                count[0] += sanitizeElement(d.getDocumentElement(), isValues, known);
                writeXml(d, t);
            }
        }
        return count[0];
    }

    /**
     * True when every android reference in the value is known. A value with no references counts
     * as known.
     */
    static boolean knownRefs(String value, Set<String> known) {
        for (String r : androidRefs(value)) if (!known.contains(r)) return false;
        return true;
    }

    static int sanitizeElement(Element e, boolean isValues, Set<String> known) {
        int n = 0;
        NamedNodeMap am = e.getAttributes();
        List<String> drop = new ArrayList<>();
        for (int i = 0; i < am.getLength(); i++) {
            Attr a = (Attr) am.item(i);
            // An attribute is dropped either because it is an unknown android: attribute or
            // because its value refers to an unknown resource. Names are collected first and
            // removed after the loop, so the attribute map's indices do not shift during it.
            if ("android".equals(a.getPrefix()) && !known.contains("attr/" + a.getLocalName())) drop.add(a.getName());
            else if (!knownRefs(a.getValue(), known)) drop.add(a.getName());
        }
        for (String d : drop) { e.removeAttribute(d); n++; }
        // Children are copied to a list first, so removing or replacing one does not break the
        // sibling walk.
        List<Element> kids = new ArrayList<>();
        for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element el) kids.add(el);
        for (Element c : kids) {
            // Only direct children of the <resources> root of a values file are rewritten this
            // way.
            if (isValues && e.getParentNode() instanceof Document) {
                // aapt2 short forms that aapt 1 does not read
                if (c.getTagName().equals("id")) {
                    Element item = e.getOwnerDocument().createElement("item");
                    item.setAttribute("type", "id");
                    item.setAttribute("name", c.getAttribute("name"));
                    e.replaceChild(item, c);
                    continue;
                }
                // macro, overlayable and staging-public-group elements are removed whole.
                if (c.getTagName().equals("macro") || c.getTagName().equals("overlayable")
                        || c.getTagName().startsWith("staging-public-group")) {
                    e.removeChild(c); n++; continue;
                }
            }
            if (isValues) {
                String name = c.getAttribute("name");
                // <attr name="android:x"/> inside declare-styleable, <item name="android:x"> in styles
                if ((c.getTagName().equals("attr") || c.getTagName().equals("item"))
                        && name.startsWith("android:") && !known.contains("attr/" + name.substring(8))) {
                    e.removeChild(c); n++; continue;
                }
                // An item whose text refers to an unknown resource is removed, e.g.
                // ?android:attr/x with x unknown.
                if (c.getTagName().equals("item") && !knownRefs(c.getTextContent().trim(), known)) {
                    e.removeChild(c); n++; continue;
                }
                // An unknown android: parent is dropped while the style itself stays.
                if (c.hasAttribute("parent") && c.getAttribute("parent").startsWith("android:")
                        && !known.contains("style/" + c.getAttribute("parent").substring(8))) {
                    c.removeAttribute("parent"); n++;
                }
            }
            // Surviving children are sanitized recursively; removed ones skip this through
            // continue.
            n += sanitizeElement(c, isValues, known);
        }
        return n;
    }

    // ---------------------------------------------------------------- manifest merge (simple)
    static void mergeManifests(Path app, List<Path> libs, Path out, String appId, String minSdk, String targetSdk) throws Exception {
        // The app manifest's document is the base, and library parts are imported into it.
        Document d = parseXml(app);
        Element root = d.getDocumentElement();
        Element appEl = firstChild(root, "application");
        // Without an application element one is appended, so library components have a place to
        // go.
        if (appEl == null) { appEl = d.createElement("application"); root.appendChild(appEl); }
        Set<String> seen = new HashSet<>();
        // Keys have the form "tag|android:name", e.g.
        // "uses-permission|android.permission.INTERNET", and cover the app's top-level and
        // application children.
        for (Element c : elements(root)) seen.add(c.getTagName() + "|" + c.getAttribute("android:name"));
        for (Element c : elements(appEl)) seen.add(c.getTagName() + "|" + c.getAttribute("android:name"));
        // uses-sdk is added as the first child only when the app manifest lacks it.
        if (firstChild(root, "uses-sdk") == null) {
            Element us = d.createElement("uses-sdk");
            us.setAttribute("android:minSdkVersion", minSdk);
            us.setAttribute("android:targetSdkVersion", targetSdk);
            root.insertBefore(us, root.getFirstChild());
        }
        for (Path lp : libs) {
            Element lr = parseXml(lp).getDocumentElement();
            for (Element c : elements(lr)) {
                String tag = c.getTagName();
                // From a library's root, only uses-permission, permission and queries are taken.
                if (!(tag.equals("uses-permission") || tag.equals("permission") || tag.equals("queries"))) continue;
                String key = tag + "|" + c.getAttribute("android:name");
                // queries elements are always added. Permissions are added only for a name not yet
                // seen.
                if (!tag.equals("queries") && !seen.add(key)) continue;
                // Top-level additions go ahead of the application element.
                root.insertBefore(importFixed(d, c, appId), appEl);
            }
            Element la = firstChild(lr, "application");
            if (la == null) continue;
            for (Element c : elements(la)) {
                String key = c.getTagName() + "|" + c.getAttribute("android:name");
                // A provider whose name is already present is not duplicated; its meta-data
                // children are appended to the existing one instead.
                if (c.getTagName().equals("provider") && !seen.add(key)) {
                    // same provider (androidx.startup InitializationProvider): merge its <meta-data>
                    for (Element have : elements(appEl))
                        if ((have.getTagName() + "|" + have.getAttribute("android:name")).equals(key))
                            for (Element md : elements(c)) have.appendChild(importFixed(d, md, appId));
                    continue;
                }
                // Other components are added once per tag and name. The app's own come first, then
                // the libraries in class-path order.
                if (!c.getTagName().equals("provider") && !seen.add(key)) continue;
                appEl.appendChild(importFixed(d, c, appId));
            }
        }
        writeXml(d, out);
    }

    static org.w3c.dom.Node importFixed(Document d, Element c, String appId) {
        // A deep import copies the library element into the app's document.
        Element n = (Element) d.importNode(c, true);
        fixPlaceholders(n, appId);
        // tools:node / tools:replace markers mean nothing to aapt
        return n;
    }

    /**
     * For example, with appId "my.app", "${applicationId}.androidx-startup" becomes
     * "my.app.androidx-startup". tools: attributes and xmlns:tools declarations are removed at
     * every depth.
     */
    static void fixPlaceholders(Element e, String appId) {
        NamedNodeMap am = e.getAttributes();
        List<String> drop = new ArrayList<>();
        for (int i = 0; i < am.getLength(); i++) {
            Attr a = (Attr) am.item(i);
            if (a.getValue().contains("${applicationId}")) a.setValue(a.getValue().replace("${applicationId}", appId));
            // Names are collected during the loop and removed after it, so the attribute map is
            // not changed while it is read.
            if ("tools".equals(a.getPrefix()) || a.getName().startsWith("xmlns:tools")) drop.add(a.getName());
        }
        drop.forEach(e::removeAttribute);
        for (Element c : elements(e)) fixPlaceholders(c, appId);
    }

    // ---------------------------------------------------------------- small helpers
    record Node2(String name, Element el) {}

    /**
     * Element children only, in document order; text and comments are skipped.
     */
    static List<Node2> children(Element e) {
        List<Node2> r = new ArrayList<>();
        for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element el) r.add(new Node2(el.getTagName(), el));
        return r;
    }

    static List<Element> elements(Element e) {
        return children(e).stream().map(Node2::el).collect(Collectors.toList());
    }

    static Element firstChild(Element e, String tag) {
        // Looks only at direct children and returns null when no child has the tag.
        for (Element c : elements(e)) if (c.getTagName().equals(tag)) return c;
        return null;
    }

    static Document parseXml(Path f) throws Exception {
        DocumentBuilderFactory f2 = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes getPrefix and getLocalName work for the android: and tools:
        // checks.
        f2.setNamespaceAware(true);
        return f2.newDocumentBuilder().parse(f.toFile());
    }

    static void writeXml(Document d, Path f) throws Exception {
        // A default transformer without indentation settings is used.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        Files.createDirectories(f.getParent());
        try (OutputStream os = Files.newOutputStream(f)) { t.transform(new DOMSource(d), new StreamResult(os)); }
    }

    static void unzip(Path zip, Path dir, java.util.function.Predicate<String> want) throws IOException {
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                if (e.isDirectory() || !want.test(e.getName())) continue;
                Path t = dir.resolve(e.getName()).normalize();
                // An entry whose normalized path leads outside the target folder is skipped.
                if (!t.startsWith(dir)) continue;
                Files.createDirectories(t.getParent());
                try (InputStream in = zf.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
    }

    static void copyTree(Path src, Path dst, boolean overwrite) throws IOException {
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path t = dst.resolve(src.relativize(f).toString());
                // With overwrite false an existing file is kept, so the first source copied wins.
                if (Files.exists(t) && !overwrite) continue;
                Files.createDirectories(t.getParent());
                Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes files before the folders that hold them.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    static String sha1(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte, 40 characters in all.
        for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** mvn -B -q ARGS, with the same local repository as this tool (MAVEN_REPO_LOCAL) when it is set. */
    static List<String> mvnCmd(String... args) {
        // -B runs mvn in batch mode and -q keeps its output to warnings and errors, which setup
        // scans.
        List<String> c = new ArrayList<>(List.of(mvn(), "-B", "-q"));
        String env = System.getenv("MAVEN_REPO_LOCAL");
        if (env != null && !env.isBlank()) c.add("-Dmaven.repo.local=" + env);
        c.addAll(Arrays.asList(args));
        return c;
    }

    static String mvn() {
        // The MVN variable, when set and not blank, replaces the mvn command.
        String m = System.getenv("MVN");
        return m != null && !m.isBlank() ? m : "mvn";
    }

    record ProcResult(int code, String out) {}

    static ProcResult run(List<String> cmd, Path dir) throws Exception {
        if (verbose) log("$ " + String.join(" ", cmd));
        // Errors are merged into the same stream, so the conflict and missing-artifact scans see
        // them.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
        Process p = pb.start();
        // All output is read before waitFor, so a child filling its output pipe is not left
        // blocked.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new ProcResult(p.waitFor(), out);
    }
}
