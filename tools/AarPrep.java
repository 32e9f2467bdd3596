/*
 * Build step (run by Maven with the JDK's single-file launcher): puts the classes of the AndroidX
 * AARs and jars in target/aar onto the class path (target/classes), copies their res/ with the
 * rewrites Debian's aapt 10 needs, links them with the app's res/ into target/app.ap_ and R.java
 * for every package, and tells Robolectric where the resources and manifest are.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarPrep {
    /**
     * Made absolute so that the paths passed to aapt and written into test_config.properties don't
     * depend on the working directory of whoever reads them.
     */
    static final Path T = Path.of("target").toAbsolutePath(), CLASSES = T.resolve("classes");

    public static void main(String[] args) throws Exception {
        // With -m, aapt writes R.java into package folders under -J. The app's res comes first and
        // each library's res is added later as another -S, so a resource the app defines wins over
        // a library's.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-A", "src/main/assets",
            "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-J", T + "/generated-sources/r", "-F", T + "/app.ap_"));
        // A TreeSet drops a package named by more than one archive, so each package gets a single
        // R.java.
        Set<String> packages = new TreeSet<>();
        File[] files = T.resolve("aar").toFile().listFiles();
        // Sorted because listFiles gives no fixed order; the sort keeps the -S order the same on
        // every run, and a class file found in two archives is always taken from the later name.
        Arrays.sort(files);
        for (File f : files) {
            Path res = T.resolve("aar-res/" + f.getName() + "/res");
            // Holds res entries by their path below res/. An entry such as
            // res/values-v31/values.xml or res/values-night-v31/x.xml matches the -v3x filter and
            // never gets here.
            Map<String, byte[]> resFiles = new TreeMap<>();
            try (ZipInputStream z = new ZipInputStream(new FileInputStream(f))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (f.getName().endsWith(".jar")) write(CLASSES.resolve(n), z.readAllBytes());
                    else if (n.equals("classes.jar") || n.matches("libs/.*\\.jar")) unjar(new ZipInputStream(z));
                    else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.readAllBytes(), "UTF-8"));
                        // Only the first package attribute counts, and a manifest without one adds
                        // no R class.
                        if (m.find()) packages.add(m.group(1));
                    } else if (n.startsWith("res/") && !n.matches("res/[^/]*-v(3\\d)[-/].*")) resFiles.put(n.substring(4), z.readAllBytes());
                }
            }
            // All of this archive's files are scanned before any is rewritten, because a @macro
            // reference may sit in a different file than its definition. When a name is defined
            // twice, the later definition wins.
            Map<String, String> macros = new HashMap<>();
            for (byte[] b : resFiles.values())
                for (Matcher m = MACRO.matcher(new String(b, "UTF-8")); m.find(); ) macros.put(m.group(1), m.group(2));
            // Only .xml files are rewritten; images and other files are copied byte for byte.
            for (Map.Entry<String, byte[]> r : resFiles.entrySet())
                write(res.resolve(r.getKey()), r.getKey().endsWith(".xml") ? rewrite(new String(r.getValue(), "UTF-8"), macros).getBytes("UTF-8") : r.getValue());
            // Only archives that wrote some res get a -S entry.
            if (Files.isDirectory(res)) { aapt.add("-S"); aapt.add(res.toString()); }
        }
        Path gen = T.resolve("generated-sources/r"), appR = gen.resolve("com/jalvivo/app/R.java");
        Files.createDirectories(gen);
        // Any nonzero exit stops the build before appR is read.
        if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Each library's R reads the final ids through subclasses of the app's R classes.
        // android:lStar (API 31) is left out for aapt 10; its index reads the library's own lStar.
        String r = Files.readString(appR).replace("public static final class", "public static class").replace(
            "public static class styleable {", "public static class styleable {\n        public static final int ColorStateListItem_android_lStar = styleable.ColorStateListItem_lStar;");
        Files.writeString(appR, r);
        StringBuilder inner = new StringBuilder();
        // The regex only matches the inner classes, because the outer class is declared "public
        // final class R". For a package such as androidx.core, this gives androidx.core.R.id
        // extending com.jalvivo.app.R.id.
        for (Matcher m = Pattern.compile("public static class (\\w+)").matcher(r); m.find(); )
            inner.append("    public static class ").append(m.group(1)).append(" extends com.jalvivo.app.R.").append(m.group(1)).append(" {}\n");
        for (String p : packages)
            write(gen.resolve(p.replace('.', '/') + "/R.java"), ("package " + p + ";\npublic final class R {\n" + inner + "}\n").getBytes("UTF-8"));
        // The empty last element makes the file end in a newline.
        write(CLASSES.resolve("com/android/tools/test_config.properties"), String.join("\n",
            "android_resource_apk=" + T.resolve("app.ap_"),
            "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath(),
            "android_custom_package=com.jalvivo.app", "").getBytes("UTF-8"));
    }

    /** Library res written for newer tools, in forms aapt 10 reads. */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    static String rewrite(String x, Map<String, String> macros) {
        // Macro definitions are stripped before references are replaced, so a definition is not
        // itself rewritten. quoteReplacement keeps any $ or \ in the macro text literal.
        x = Pattern.compile("@macro/(\\w+)").matcher(MACRO.matcher(x).replaceAll(""))
            .replaceAll(m -> Matcher.quoteReplacement(macros.get(m.group(1))));
        return x.replace("<attr name=\"android:lStar\"/>", "").replace("<id name=", "<item type=\"id\" name=").replace("\"@id/", "\"@+id/")
            .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
            .replaceAll("(\\d+)%</dimen>", "$1dp</dimen>");
    }

    /**
     * Reads the nested jar from the outer entry's stream and leaves it open, so the outer stream
     * can go on to the AAR's next entry.
     */
    static void unjar(ZipInputStream z) throws IOException {
        for (ZipEntry e; (e = z.getNextEntry()) != null; )
            if (!e.isDirectory()) write(CLASSES.resolve(e.getName()), z.readAllBytes());
    }

    /**
     * Creates the parent folders first. Files.write overwrites an existing file, so a rerun
     * replaces earlier output.
     */
    static void write(Path p, byte[] data) throws IOException {
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }
}
