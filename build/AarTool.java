/*
 * Build step that Maven runs (exec-maven-plugin) in place of the Android Gradle plugin: it unpacks
 * the AAR dependencies that maven-dependency-plugin copied, puts their classes where javac and
 * surefire read them and, with "aapt", runs Debian's aapt for R.java and the resource APK.
 *
 * java build/AarTool.java unpack AAR_DIR UNPACK_DIR CLASSES_DIR
 * java build/AarTool.java aapt AAR_DIR UNPACK_DIR CLASSES_DIR MANIFEST RES GEN_DIR APK EXTRA_PACKAGE
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A single-file program whose main does all the work in one pass. The aapt step relies on the
 * package names and resource folders gathered while unpacking, so unpacking always runs first, in
 * both modes.
 */
public class AarTool {

    /**
     * Finds the package attribute by a plain text match rather than by parsing XML, and only the
     * first match in the manifest counts; for package="a.b", group 1 is a.b.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    /**
     * args[0] selects the mode, and any value other than "aapt" only unpacks. Arguments 1 to 3 are
     * shared by both modes, and only "aapt" reads arguments 4 to 8.
     */
    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[1]);
        Path unpacked = Paths.get(args[2]);
        Path classes = Paths.get(args[3]);
        // The unpack directory is rebuilt on every run so nothing from earlier runs remains. The
        // classes directory is not cleared: files are only overwritten.
        deleteTree(unpacked);
        Files.createDirectories(classes);
        List<String> packages = new ArrayList<>();
        List<String> resFolders = new ArrayList<>();
        // list returns the entries sorted. AARs are therefore handled in name order, which fixes
        // both which copy of a duplicated class ends up last and the order of the -S folders.
        for (Path aar : list(aars)) {
            if (!aar.toString().endsWith(".aar")) {
                continue;
            }
            // Every ".aar" in the file name is removed, so foo.aar unpacks into a directory named
            // foo.
            Path dir = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
            // The whole archive is extracted, including the manifest, res and classes.jar. The
            // stream is closed by unzip's try-with-resources.
            unzip(Files.newInputStream(aar), dir, false);
            // classes.jar goes after the bundled jars in libs/, so its classes overwrite any of
            // theirs with the same path. A missing libs/ directory just gives an empty list.
            List<Path> jars = new ArrayList<>(list(dir.resolve("libs")));
            jars.add(dir.resolve("classes.jar"));
            for (Path jar : jars) {
                // This check also covers an AAR that has no classes.jar.
                if (Files.isRegularFile(jar) && jar.toString().endsWith(".jar")) {
                    unzip(Files.newInputStream(jar), classes, true);
                }
            }
            // Files.readAllBytes throws if the AAR has no AndroidManifest.xml, which stops the
            // build.
            Matcher m = PACKAGE.matcher(new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), "UTF-8"));
            // A manifest without a package attribute contributes neither a package nor resources.
            if (m.find()) {
                packages.add(m.group(1));
                // AndroidX redefines attributes of the support library in another format, which
                // aapt refuses; its R classes still come from --extra-packages.
                if (!m.group(1).startsWith("androidx.") && Files.isDirectory(dir.resolve("res"))) {
                    resFolders.add(dir.resolve("res").toString());
                }
            }
        }
        if (args[0].equals("aapt")) {
            // The app's own package goes last in the --extra-packages list.
            packages.add(args[8]);
            // The app's resource folder is the first -S, and aapt gives precedence to the earliest
            // folder holding a resource. --auto-add-overlay lets the later library folders add
            // resources that the app does not define.
            List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                    "-M", args[4], "-S", args[5]));
            for (String res : resFolders) {
                command.add("-S");
                command.add(res);
            }
            // aapt writes each R.java into package subdirectories under this -J directory.
            Files.createDirectories(Paths.get(args[6]));
            // aapt writes an R class for every package in this colon-separated list, all with the
            // same ids, so library code that refers to its own R compiles. -I supplies the
            // framework resources that android: references resolve against.
            command.addAll(List.of("--extra-packages", String.join(":", packages),
                    "-I", "/usr/share/android-framework-res/framework-res.apk",
                    "-J", args[6], "-F", args[7]));
            // inheritIO sends aapt's output to the Maven log. A non-zero exit becomes an
            // exception, which ends the JVM with a failure status and so fails the build.
            int code = new ProcessBuilder(command).inheritIO().start().waitFor();
            if (code != 0) {
                throw new IllegalStateException("aapt failed with exit code " + code);
            }
        }
    }

    /**
     * Returns an empty list for a missing directory instead of throwing.
     */
    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    /**
     * With classesOnly set, META-INF entries and module-info.class are skipped, so the jars'
     * metadata and module descriptors stay out of the shared classes directory.
     */
    private static void unzip(InputStream in, Path target, boolean classesOnly) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || (classesOnly && (e.getName().startsWith("META-INF")
                        || e.getName().equals("module-info.class")))) {
                    continue;
                }
                // An entry whose normalized path falls outside the target, such as ../x, is
                // skipped.
                Path out = target.resolve(e.getName()).normalize();
                if (!out.startsWith(target)) {
                    continue;
                }
                // Parent directories are created here because directory entries are skipped and
                // may be absent from the archive.
                Files.createDirectories(out.getParent());
                // Copying from the ZipInputStream reads only the current entry's data.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Reverse order puts children before their parents, so each directory is already empty when it
     * is deleted. A missing directory is ignored.
     */
    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            }
        }
    }
}
