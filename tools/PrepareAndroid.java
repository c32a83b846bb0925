/*
 * Unpacks each AAR under target/aars/main and target/aars/test into target/aar-unpacked, using a
 * .done marker to skip AARs already unpacked, and copies their classes into classes or
 * test-classes. Main-scope AARs also contribute resource directories and an R.txt-to-package map.
 * One aapt run then builds resources.ap_, the app's R classes and a merged R.txt. writeLibraryR
 * needs that merged R.txt, so it must follow the aapt run; it writes an R for each remaining
 * library package using the merged ids. The Robolectric config is written last, and the JNI
 * library is rebuilt only if it is stale.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
 * classes on the class path, runs Debian's aapt over the app's and the AARs' resources, writes the
 * R classes and Robolectric's test_config.properties, and compiles the RAW decoder's JNI glue.
 * Usage: java tools/PrepareAndroid.java <project dir>
 */
public class PrepareAndroid {
  /**
   * Passed to aapt as -I so that android: resource references resolve against the platform
   * resources.
   */
  static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
  /**
   * Excluded from library R generation because aapt already writes its R, and written as
   * Robolectric's custom package.
   */
  static final String APP_PACKAGE = "calsalia.kreved.skrwt.skrwt";
  /** Packages whose code is in this repository and reads its own R. */
  static final String[] EXTRA_PACKAGES = {"net.rdrei.android.dirchooser"};

  public static void main(String[] args) throws Exception {
    Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath();
    Path target = base.resolve("target");
    Path unpacked = target.resolve("aar-unpacked");
    Path gen = target.resolve("generated-sources/r");
    List<Path> resDirs = new ArrayList<>();
    // Insertion order follows the sorted AAR names, so if two R.txt files declare the same
    // package, the first one is used.
    Map<Path, String> libPackages = new LinkedHashMap<>();
    for (String scope : new String[] {"main", "test"}) {
      Path dir = target.resolve("aars").resolve(scope);
      if (!Files.isDirectory(dir)) continue;
      Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
      Files.createDirectories(classes);
      List<Path> aars;
      try (Stream<Path> s = Files.list(dir)) {
        // Sorting keeps the unpack order stable between runs, which also fixes the order of
        // resDirs and so the order of the -S arguments.
        aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
      }
      for (Path aar : aars) {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path out = unpacked.resolve(name);
        // The marker is created only after unzipping and patching finish, so an interrupted run
        // leaves no marker and the next run deletes and redoes that directory.
        if (!Files.exists(out.resolve(".done"))) {
          deleteTree(out);
          unzip(aar, out);
          Path res = out.resolve("res");
          if (Files.isDirectory(res)) patchResources(res);
          Files.createFile(out.resolve(".done"));
        }
        List<Path> jars = new ArrayList<>();
        if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
        if (Files.isDirectory(out.resolve("libs"))) {
          try (Stream<Path> s = Files.list(out.resolve("libs"))) {
            s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
          }
        }
        // unzipClasses never overwrites, so the first jar that supplies a class keeps it.
        for (Path jar : jars) unzipClasses(jar, classes);
        // Test-scope AARs supply classes only; their resources are never merged.
        if (scope.equals("main") && Files.isDirectory(out.resolve("res"))) {
          resDirs.add(out.resolve("res"));
          String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
          // A library with no manifest package or no R.txt still has its resources merged but gets
          // no R of its own.
          if (pkg != null && Files.exists(out.resolve("R.txt"))) libPackages.put(out.resolve("R.txt"), pkg);
        }
      }
    }

    // aapt: the app's resources first (leftmost wins), then each library's.
    Path symbols = target.resolve("r-symbols");
    deleteTree(gen);
    Files.createDirectories(gen);
    Files.createDirectories(symbols);
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
        "-F", target.resolve("resources.ap_").toString(), "-J", gen.toString(),
        "--output-text-symbols", symbols.toString(),
        "--extra-packages", String.join(":", EXTRA_PACKAGES)));
    if (Files.isDirectory(base.resolve("src/main/assets"))) {
      cmd.add("-A");
      cmd.add(base.resolve("src/main/assets").toString());
    }
    cmd.add("-S");
    cmd.add(base.resolve("src/main/res").toString());
    for (Path r : resDirs) {
      cmd.add("-S");
      cmd.add(r.toString());
    }
    run(cmd, base);

    // Each library gets an R with its own symbols and the final ids.
    Map<String, String> ids = new HashMap<>();
    // Each R.txt line is "<decl> <resType> <name> <value>", e.g. "int string app_name 0x7f0c0001";
    // the key "string app_name" lets a library's symbol find its merged id.
    for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
      String[] p = line.split(" ", 4);
      if (p.length == 4) ids.put(p[1] + " " + p[2], line);
    }
    // Seeded with the packages aapt already wrote, so add() returns false for them and for any
    // repeated library package, and those are skipped.
    Set<String> done = new HashSet<>(Arrays.asList(EXTRA_PACKAGES));
    done.add(APP_PACKAGE);
    for (Map.Entry<Path, String> e : libPackages.entrySet()) {
      if (!done.add(e.getValue())) continue;
      writeLibraryR(e.getValue(), Files.readAllLines(e.getKey()), ids, gen);
    }

    // Robolectric reads these from the test class path.
    Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(config.getParent());
    Files.writeString(config,
        "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
            + "android_custom_package=" + APP_PACKAGE + "\n");

    buildNative(base, target);
  }

  /** The RAW decoder's JNI glue over Debian's libraw, loaded through java.library.path. */
  static void buildNative(Path base, Path target) throws Exception {
    Path src = base.resolve("src/main/jni/raw_decoder.c");
    if (!Files.exists(src)) return;
    Path out = target.resolve("native/libRAWDecoder.so");
    // Rebuilds when the output is missing or not strictly newer than the source.
    if (Files.exists(out) && Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(src)) > 0) return;
    Files.createDirectories(out.getParent());
    // The JNI headers come from the running JDK's include and include/linux directories.
    String javaHome = System.getProperty("java.home");
    run(List.of("gcc", "-shared", "-fPIC", "-O2", "-I" + javaHome + "/include",
        "-I" + javaHome + "/include/linux", "-o", out.toString(), src.toString(), "-lraw"), base);
  }

  /**
   * Keeps only the library symbols found in the merged table, and takes both the declaration kind
   * and the value from the merged line, so styleable arrays get the merged contents. The TreeMap
   * emits the nested type classes in sorted order.
   */
  static void writeLibraryR(String pkg, List<String> lines, Map<String, String> ids, Path gen)
      throws IOException {
    Map<String, StringBuilder> types = new TreeMap<>();
    for (String line : lines) {
      String[] p = line.split(" ", 4);
      if (p.length < 4) continue;
      String fin = ids.get(p[1] + " " + p[2]);
      if (fin == null) continue;
      String[] f = fin.split(" ", 4);
      String value = f[3];
      // An int[] value is already a brace list such as "{ 0x7f010000, 0x7f010001 }" and is used
      // verbatim as the array initializer.
      String decl = f[0].equals("int[]")
          ? "public static final int[] " + p[2] + " = " + value + ";\n"
          : "public static final int " + p[2] + " = " + value + ";\n";
      types.computeIfAbsent(p[1], k -> new StringBuilder()).append("    ").append(decl);
    }
    StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
    for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
      sb.append("  public static final class ").append(t.getKey()).append(" {\n")
          .append(t.getValue()).append("  }\n");
    }
    sb.append("}\n");
    Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(file.getParent());
    Files.writeString(file, sb.toString());
  }

  /** aapt 10 rejects three things in these AARs: rewrite the unpacked copies. */
  static void patchResources(Path res) throws IOException {
    Set<String> declared = new HashSet<>();
    Set<String> forward = new TreeSet<>();
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) {
      files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
    }
    // Matches only plain "@id/name" references, not "@+id/"; these are names that must exist as id
    // resources.
    Pattern bareId = Pattern.compile("\"@id/([A-Za-z0-9_.]+)\"");
    // Finds id declarations with type and name in either order.
    Pattern idItem = Pattern.compile("<item[^>]*type=\"id\"[^>]*name=\"([^\"]+)\"|<item[^>]*name=\"([^\"]+)\"[^>]*type=\"id\"");
    for (Path f : files) {
      String s = Files.readString(f, StandardCharsets.UTF_8);
      // Turns <id name="x"/> into <item type="id" name="x"/> in every XML file.
      String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
      if (f.getParent().getFileName().toString().startsWith("values")) {
        t = dropAndroidAttrFormats(t);
      }
      // Only changed files are rewritten.
      if (!t.equals(s)) Files.writeString(f, t, StandardCharsets.UTF_8);
      Matcher m = idItem.matcher(t);
      while (m.find()) declared.add(m.group(1) != null ? m.group(1) : m.group(2));
      m = bareId.matcher(t);
      while (m.find()) forward.add(m.group(1));
    }
    // What remains is ids referenced but never declared; a TreeSet keeps the generated file
    // identical between runs.
    forward.removeAll(declared);
    if (!forward.isEmpty()) {
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      for (String id : forward) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
      sb.append("</resources>\n");
      Files.createDirectories(res.resolve("values"));
      // Declares the missing ids in a new values file so the references resolve.
      Files.writeString(res.resolve("values/zz_forward_ids.xml"), sb.toString());
    }
  }

  static String dropAndroidAttrFormats(String s) {
    // The non-greedy match handles each declare-styleable block separately instead of spanning
    // from the first block to the last.
    Matcher m = Pattern.compile("<declare-styleable[\\s\\S]*?</declare-styleable>").matcher(s);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      // Drops format from android: attrs in either attribute order, e.g. <attr name="android:text"
      // format="string"/> becomes <attr name="android:text"/>.
      String block = m.group()
          .replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
          .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
      // quoteReplacement keeps any $ or \ in the block literal.
      m.appendReplacement(out, Matcher.quoteReplacement(block));
    }
    m.appendTail(out);
    return out.toString();
  }

  static String manifestPackage(Path manifest) throws IOException {
    if (!Files.exists(manifest)) return null;
    // Takes the first package="..." in the raw manifest text; returns null when there is none.
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  static void run(List<String> cmd, Path dir) throws Exception {
    // Tool output goes straight to the build console, and a nonzero exit stops the build with the
    // failing command.
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
  }

  static void unzip(Path zip, Path out) throws IOException {
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        Path f = out.resolve(e.getName()).normalize();
        // Skips entries whose normalized path leaves the target directory, such as "../x".
        if (!f.startsWith(out.normalize())) continue;
        if (e.isDirectory()) {
          Files.createDirectories(f);
        } else {
          Files.createDirectories(f.getParent());
          Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static void unzipClasses(Path jar, Path out) throws IOException {
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        String n = e.getName();
        // Copies only .class and .kotlin_module entries, leaving out module-info.class.
        if (e.isDirectory() || !(n.endsWith(".class") || n.endsWith(".kotlin_module")) || n.endsWith("module-info.class")) continue;
        Path f = out.resolve(n).normalize();
        // An existing file is kept, whether it came from an earlier jar or an earlier run.
        if (Files.exists(f)) continue;
        Files.createDirectories(f.getParent());
        Files.copy(in, f);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order deletes children before their parent directories.
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }
}
