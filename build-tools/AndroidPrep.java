// Build helper run by Maven (antrun, generate-sources) as a single-file JDK program:
//   java build-tools/AndroidPrep.java <basedir> <framework-res.apk>
// 1. Unzips each library AAR's classes.jar and libs/*.jar into target/classes (main) or
//    target/test-classes (test only), and its res/ (cleaned for aapt v1) into target/aar-res.
// 2. Mirrors src/main/java into target/kt-src, leaving out the files listed in build-excludes.txt.
// 3. Writes res/values/public.xml from the hand-written R.java, runs aapt, checks that the ids
//    aapt assigned equal those of R.java, and writes one R.java per library package.
// 4. Writes the test_config.properties that Robolectric reads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
  static Path base, target;

  public static void main(String[] args) throws Exception {
    base = Paths.get(args[0]).toAbsolutePath();
    target = base.resolve("target");
    String frameworkRes = args[1];
    Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
    Files.createDirectories(classes);
    Files.createDirectories(testClasses);

    Set<String> mainAars = listNames(target.resolve("aar/main"));
    List<Path> testAars = list(target.resolve("aar/test"));
    Path resRoot = target.resolve("aar-res");
    deleteTree(resRoot);
    Map<String, Path> rTxt = new TreeMap<>();   // library package -> R.txt
    List<Path> libRes = new ArrayList<>();
    for (Path aar : testAars) {
      String name = aar.getFileName().toString();
      Path dest = mainAars.contains(name) ? classes : testClasses;
      Path libDir = resRoot.resolve(name.replace(".aar", ""));
      String pkg = unpackAar(aar, dest, libDir);
      if (Files.exists(libDir.resolve("R.txt")) && pkg != null) rTxt.put(pkg, libDir.resolve("R.txt"));
      if (Files.isDirectory(libDir.resolve("res"))) libRes.add(libDir.resolve("res"));
    }

    mirrorSources();

    // public.xml from the hand-written R.java keeps its ids.
    Path appR = base.resolve("src/main/java/com/lordavex/drive/R.java");
    Map<String, Integer> wanted = parseR(Files.readString(appR));
    Path publicRes = target.resolve("public-res/values");
    Files.createDirectories(publicRes);
    StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    for (Map.Entry<String, Integer> e : wanted.entrySet()) {
      String[] tn = e.getKey().split("/");
      String name = tn[0].equals("style") ? tn[1].replace('_', '.') : tn[1];
      pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", tn[0], name, e.getValue()));
    }
    Files.writeString(publicRes.resolve("public.xml"), pub.append("</resources>\n"));

    // The manifest for the resource APK: the app's own plus the test activity of ui-test-manifest.
    String manifest = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
    manifest = manifest.replace("</application>",
        "    <activity android:name=\"androidx.activity.ComponentActivity\" android:exported=\"true\"/>\n    </application>");
    Path merged = target.resolve("merged/AndroidManifest.xml");
    Files.createDirectories(merged.getParent());
    Files.writeString(merged, manifest);

    Path gen = target.resolve("aapt-gen");
    deleteTree(gen);
    Files.createDirectories(gen);
    Path apk = target.resolve("resources.ap_");
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", merged.toString(), "-I", frameworkRes, "-F", apk.toString(),
        "-J", gen.toString(), "-S", base.resolve("src/main/res").toString(), "-S", publicRes.getParent().toString()));
    for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
    Path assets = base.resolve("src/main/assets");
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

    String genR = Files.readString(gen.resolve("com/lordavex/drive/R.java"));
    Map<String, Integer> got = parseR(genR);
    for (Map.Entry<String, Integer> e : wanted.entrySet()) {
      if (!e.getValue().equals(got.get(e.getKey())))
        throw new IllegalStateException("aapt gave " + e.getKey() + " " + got.get(e.getKey()) + ", R.java says " + e.getValue());
    }

    Path rOut = target.resolve("generated-sources/r");
    deleteTree(rOut);
    for (Map.Entry<String, Path> e : rTxt.entrySet()) {
      if (e.getKey().equals("com.lordavex.drive")) continue;
      writeLibraryR(e.getKey(), e.getValue(), got, rOut);
    }

    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + merged + "\nandroid_resource_apk=" + apk
        + "\nandroid_custom_package=com.lordavex.drive\n");
  }

  /** Symlinks every source file of src/main/java into target/kt-src but those named in build-excludes.txt. */
  static void mirrorSources() throws IOException {
    Path src = base.resolve("src/main/java"), out = target.resolve("kt-src");
    deleteTree(out);
    Set<String> excluded = new HashSet<>();
    Path ex = base.resolve("build-excludes.txt");
    if (Files.exists(ex)) {
      for (String l : Files.readAllLines(ex)) {
        l = l.strip();
        if (!l.isEmpty() && !l.startsWith("#")) excluded.add(l);
      }
    }
    List<Path> files;
    try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
    int kept = 0;
    for (Path f : files) {
      String rel = src.relativize(f).toString().replace('\\', '/');
      if (excluded.contains(rel)) continue;
      Path link = out.resolve(rel);
      Files.createDirectories(link.getParent());
      Files.createSymbolicLink(link, f);
      kept++;
    }
    System.out.println("AndroidPrep: " + kept + " source files in the build, " + excluded.size() + " excluded");
  }

  static String unpackAar(Path aar, Path classesDest, Path libDir) throws IOException {
    String pkg = null;
    try (ZipFile zip = new ZipFile(aar.toFile())) {
      for (ZipEntry e : Collections.list(zip.entries())) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          try (InputStream in = zip.getInputStream(e)) { unpackJar(in, classesDest); }
        } else if (n.equals("R.txt") || n.startsWith("res/")) {
          Path out = libDir.resolve(n);
          Files.createDirectories(out.getParent());
          byte[] data = zip.getInputStream(e).readAllBytes();
          if (n.startsWith("res/") && n.endsWith(".xml")) data = cleanXml(new String(data, "UTF-8")).getBytes("UTF-8");
          Files.write(out, data);
        } else if (n.equals("AndroidManifest.xml")) {
          Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
          if (m.find()) pkg = m.group(1);
        }
      }
    }
    return pkg;
  }

  /** aapt v1 refuses `<id name="x"/>` in values, and framework attributes newer than its framework-res. */
  static String cleanXml(String s) {
    s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
    s = s.replaceAll("(?m)^\\s*<attr name=\"android:[^\"]+\"\\s*/>\\s*$", "");
    s = s.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
    return s;
  }

  static void unpackJar(InputStream in, Path dest) throws IOException {
    ZipInputStream zin = new ZipInputStream(in);
    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
          || n.startsWith("META-INF/versions/")) continue;
      Path out = dest.resolve(n);
      Files.createDirectories(out.getParent());
      Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** type/name -> id from an R.java (ints only). */
  static Map<String, Integer> parseR(String java) {
    Map<String, Integer> ids = new TreeMap<>();
    Pattern cls = Pattern.compile("class (\\w+) \\{");
    Pattern field = Pattern.compile("static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");
    String type = null;
    for (String line : java.split("\n")) {
      Matcher c = cls.matcher(line);
      if (c.find() && !c.group(1).equals("R")) type = c.group(1);
      Matcher f = field.matcher(line);
      if (type != null && f.find()) ids.put(type + "/" + f.group(1), Integer.decode(f.group(2)).intValue());
    }
    return ids;
  }

  /** One R.java for a library package from its R.txt, with the final ids; styleables sorted by id. */
  static void writeLibraryR(String pkg, Path rTxt, Map<String, Integer> finalIds, Path outRoot) throws IOException {
    Map<String, StringBuilder> types = new TreeMap<>();
    Map<String, int[]> arrays = new LinkedHashMap<>();
    Map<String, List<String[]>> indexes = new HashMap<>();
    Map<Integer, String> oldAttr = new HashMap<>();
    List<String> lines = Files.readAllLines(rTxt);
    for (String l : lines) {
      String[] t = l.trim().split("\\s+", 4);
      if (t.length < 4) continue;
      if (t[0].equals("int") && t[1].equals("attr")) oldAttr.put(Integer.decode(t[3]), t[2]);
    }
    for (String l : lines) {
      String[] t = l.trim().split("\\s+", 4);
      if (t.length < 4) continue;
      if (t[0].equals("int[]")) {
        String body = t[3].replaceAll("[{}\\s]", "");
        int[] vals = body.isEmpty() ? new int[0] : Arrays.stream(body.split(",")).mapToInt(v -> Integer.decode(v)).toArray();
        arrays.put(t[2], vals);
      } else if (t[1].equals("styleable")) {
        indexes.computeIfAbsent("", k -> new ArrayList<>()).add(new String[] {t[2], t[3]});
      } else {
        Integer id = finalIds.get(t[1] + "/" + t[2]);
        int v = id != null ? id : Integer.decode(t[3]);
        types.computeIfAbsent(t[1], k -> new StringBuilder())
            .append(String.format("    public static final int %s = 0x%08x;%n", t[2], v));
      }
    }
    StringBuilder sty = new StringBuilder();
    Map<String, Map<Integer, Integer>> reindex = new HashMap<>();
    for (Map.Entry<String, int[]> a : arrays.entrySet()) {
      int[] old = a.getValue();
      Integer[] order = new Integer[old.length];
      int[] mapped = new int[old.length];
      for (int i = 0; i < old.length; i++) {
        order[i] = i;
        String attr = oldAttr.get(old[i]);
        Integer f = (old[i] >>> 24) == 0x7f && attr != null ? finalIds.get("attr/" + attr) : null;
        mapped[i] = f != null ? f : old[i];
      }
      Arrays.sort(order, Comparator.comparingLong(i -> mapped[i] & 0xffffffffL));
      Map<Integer, Integer> pos = new HashMap<>();
      StringBuilder vals = new StringBuilder();
      for (int i = 0; i < order.length; i++) {
        pos.put(order[i], i);
        vals.append(i == 0 ? "" : ", ").append(String.format("0x%08x", mapped[order[i]]));
      }
      reindex.put(a.getKey(), pos);
      sty.append(String.format("    public static final int[] %s = { %s };%n", a.getKey(), vals));
    }
    for (String[] ix : indexes.getOrDefault("", List.of())) {
      String owner = null;
      for (String name : arrays.keySet()) {
        if (ix[0].startsWith(name + "_") && (owner == null || name.length() > owner.length())) owner = name;
      }
      int old = Integer.decode(ix[1]);
      int now = owner == null ? old : reindex.get(owner).getOrDefault(old, old);
      sty.append(String.format("    public static final int %s = %d;%n", ix[0], now));
    }
    if (sty.length() > 0) types.put("styleable", sty);
    StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
    for (Map.Entry<String, StringBuilder> e : types.entrySet()) {
      out.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
    }
    out.append("}\n");
    Path f = outRoot.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, out);
  }

  static List<Path> list(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
  }

  static Set<String> listNames(Path dir) throws IOException {
    Set<String> names = new HashSet<>();
    for (Path p : list(dir)) names.add(p.getFileName().toString());
    return names;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
