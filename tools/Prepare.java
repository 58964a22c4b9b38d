/*
 * Unpacks every .aar and .apklib in the given folder into build/libs, extracting AAR jars as class
 * files and apklib Java sources as generated sources, then runs aapt once over the app's resources
 * together with each non-test library's res folder. The library package names read from their
 * manifests go to --extra-packages, so aapt writes an R class for each of them as well. The step
 * ends by deleting the Manifest.java that aapt generates.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin: unpacks the AAR and apklib libraries that Maven cannot put on a
 * class path, then runs Debian's aapt to write R.java and the compiled resources Robolectric loads.
 * Arguments: the folder of copied AARs/apklibs, the build directory.
 */
public class Prepare {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[0]), build = Paths.get(args[1]);
        Path classes = build.resolve("classes"), testClasses = build.resolve("test-classes");
        Path libs = build.resolve("libs"), apklibSrc = build.resolve("generated-sources/apklib");
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        File[] files = aars.toFile().listFiles();
        // The sort fixes the extraction order; copy overwrites existing files, so when two jars
        // hold the same class path, the alphabetically later library wins.
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            boolean aar = name.endsWith(".aar");
            if (!aar && !name.endsWith(".apklib")) continue;
            // For example, foo-1.0.aar unpacks to libs/foo-1.0.
            Path out = libs.resolve(name.replaceAll("\\.(aar|apklib)$", ""));
            // Classes of androidx.test libraries go to test-classes, and the check at the end of
            // the loop keeps their resources and package names out of aapt.
            boolean test = name.startsWith("androidx.test");
            try (ZipFile zip = new ZipFile(f)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    String n = e.getName();
                    // Only AARs have their jars unpacked, while apklib sources are taken by the
                    // src/ branch below.
                    if (aar && (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar"))) {
                        unjar(zip.getInputStream(e), test ? testClasses : classes);
                    } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml")) {
                        copy(zip.getInputStream(e), out.resolve(n));
                    } else if (!aar && n.startsWith("src/") && n.endsWith(".java")) {
                        String src = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        // Newer SDKs make LinearLayout.hasDividerBeforeChildAt protected.
                        src = src.replace("private boolean hasDividerBeforeChildAt", "protected boolean hasDividerBeforeChildAt");
                        copy(new ByteArrayInputStream(src.getBytes("UTF-8")), apklibSrc.resolve(n.substring(4)));
                    }
                }
            }
            // The res folder and manifest of a test library were still copied under libs, but they
            // are not used.
            if (test) continue;
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res").toString());
            Path manifest = out.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // Only the first package attribute counts, and the TreeSet drops duplicates and
                // sorts, so packages a.b and c.d give "a.b:c.d".
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) packages.add(m.group(1));
            }
        }
        Path r = build.resolve("generated-sources/r");
        Files.createDirectories(r);
        // -m puts R.java in package folders under -J, and --auto-add-overlay lets the library res
        // folders add resources that the app's own folder lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        cmd.addAll(List.of("-I", FRAMEWORK, "-J", r.toString(), "-F", build.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        // inheritIO sends aapt's output to the build log, and any non-zero exit fails the build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app keeps its own Manifest.java; aapt writes one for the permission it defines.
        Files.deleteIfExists(r.resolve("com/talvovio/aijiawang/broker/Manifest.java"));
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Each entry is copied without closing the stream because the same ZipInputStream
            // still has to yield the next entry; META-INF files are left out of the class folders.
            if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) copy(zin, dir.resolve(e.getName()), false);
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        copy(in, to, true);
    }

    static void copy(InputStream in, Path to, boolean close) throws IOException {
        Files.createDirectories(to.getParent());
        Files.write(to, in.readAllBytes());
        if (close) in.close();
    }
}
