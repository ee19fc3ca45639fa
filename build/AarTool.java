// Build helper: Maven resolves the support library's AARs but puts none on a class path. This unzips
// each AAR that a class-path file lists, puts its classes (and libs/*.jar) into a classes directory,
// and runs Debian's aapt once over the app's res and every AAR's res, making R and the resource package.
// Usage: java build/AarTool.java <basedir> <build-dir> <main-aars.txt> <test-aars.txt>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Keeps no state of its own; between runs only the unpacked AARs under aars/ and their .done
 * markers remain.
 */
public class AarTool {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = Paths.get(args[1]);
        List<String> main = read(Paths.get(args[2]));
        // The copy is cut down to AARs that only tests use. With main [a, b] and test [b, c], test
        // becomes [c], so b's classes go only into classes.
        List<String> test = new ArrayList<>(read(Paths.get(args[3])));
        test.removeAll(main);
        List<Path> res = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // Test AARs pass null for res and packages, so unpack stops after their classes and none
        // of their resources reach aapt.
        for (String aar : main) unpack(Paths.get(aar), target, target.resolve("classes"), res, packages);
        for (String aar : test) unpack(Paths.get(aar), target, target.resolve("test-classes"), null, null);
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk"));
        Path appRes = base.resolve("src/main/res");
        // App res comes first. aapt takes the leftmost match, so app resources win over AAR
        // resources of the same name.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : res) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // Also writes an R class into each AAR's own package, so library code that refers to its
        // own R compiles.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Files.createDirectories(target.resolve("android"));
        cmd.addAll(Arrays.asList("-J", gen.toString(), "-F", target.resolve("android/resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO puts aapt's messages in the build log, and a non-zero exit fails the build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    /**
     * Keeps only the .aar entries of a single class-path string. With ':' as separator,
     * "x.jar:y.aar" gives [y.aar], and a missing file gives an empty list.
     */
    static List<String> read(Path file) throws IOException {
        List<String> list = new ArrayList<>();
        if (!Files.exists(file)) return list;
        for (String s : new String(Files.readAllBytes(file)).trim().split(File.pathSeparator))
            if (s.endsWith(".aar")) list.add(s);
        return list;
    }

    /**
     * The target directory is named from the directory three levels up plus the file name, so
     * .../g/lib/v/lib-v.aar becomes g-lib-v. .done is made last, so an interrupted unpack is
     * redone; once it exists, only the res and package lookups run.
     */
    static void unpack(Path aar, Path target, Path classes, List<Path> res, List<String> packages) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aars").resolve(aar.getParent().getParent().getParent().getFileName() + "-" + name);
        if (!Files.exists(dir.resolve(".done"))) {
            unzip(Files.newInputStream(aar), dir);
            Files.createDirectories(classes);
            Path jar = dir.resolve("classes.jar");
            if (Files.exists(jar)) unzip(Files.newInputStream(jar), classes);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs))
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                    for (Path l : ds) unzip(Files.newInputStream(l), classes);
                }
            Files.createFile(dir.resolve(".done"));
        }
        if (res == null) return;
        Path r = dir.resolve("res");
        if (Files.isDirectory(r)) try (java.util.stream.Stream<Path> s = Files.list(r)) { if (s.findAny().isPresent()) res.add(r); }
        // A missing AndroidManifest.xml makes readAllBytes throw. Only the first package attribute
        // counts, and a package already listed is not added again.
        String manifest = new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
    }

    /**
     * Entries whose names contain .. and META-INF files are skipped. An existing file is
     * overwritten, so when two jars hold the same class, the one unpacked last wins.
     */
    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().contains("..")) continue;
                Path out = dir.resolve(e.getName());
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                if (e.getName().startsWith("META-INF/")) continue;
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
