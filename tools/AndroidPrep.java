/*
 * Builds the Android test inputs for a Maven build in a fixed order. main walks the sorted AARs,
 * extracting their jars into target/classes and their res files (patched for aapt v1) into per-AAR
 * dirs, each appended to one aapt command. It then runs that command to write resources.ap_ and R
 * sources for the app, Capacitor and the AAR packages that ship a non-empty R.txt. Test-only AARs
 * give only classes. Last come Robolectric's config file and, once per target dir, a keytool-made
 * certificate, trust store and hosts file.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step that Maven lacks for Android (run with java's source launcher by exec-maven-plugin).
 * Arguments: target dir, manifest, app res dir, Capacitor's src/main dir. It puts each AAR's classes
 * on the class paths, makes the resource table and the libraries' R classes with Debian's aapt (v1),
 * tells Robolectric where they are, and makes the TLS files of the app server's stand-in.
 */
public class AndroidPrep {
  public static void main(String[] args) throws Exception {
    Path target = Paths.get(args[0]), gen = target.resolve("generated-sources/r"), tests = target.resolve("test-classes"), tls = target.resolve("standin-tls");
    // aapt writes R sources for ru.syronor.nezabyt.aapt into gen (-m makes the package folders)
    // and the packed resources to resources.ap_. --non-constant-id makes the R fields non-final.
    // The app's and Capacitor's res dirs come first, and each AAR's dir is appended after them.
    List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", args[1], "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-J", gen.toString(), "-A", args[3] + "/assets", "-F", target.resolve("resources.ap_").toString(), "--custom-package", "ru.syronor.nezabyt.aapt", "-S", args[2], "-S", args[3] + "/res"));
    // Capacitor's package is listed by hand because its resources come from args[3], not from an
    // AAR.
    List<String> packages = new ArrayList<>(List.of("com.getcapacitor.android"));
    for (File aar : list(target.resolve("aars"))) {
      Path res = target.resolve("aar-res/" + aar.getName() + "/res");
      try (ZipFile zip = new ZipFile(aar)) {
        for (ZipEntry entry : Collections.list(zip.entries())) {
          String name = entry.getName();
          // All AAR jars land in one classes dir, so a class found in two jars keeps the copy from
          // the AAR that sorts last, since unzip replaces existing files.
          if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) unzip(zip.getInputStream(entry), target.resolve("classes"));
          else if (name.startsWith("res/") && !entry.isDirectory()) {
            byte[] bytes = zip.getInputStream(entry).readAllBytes();
            // aapt v1 with API 29's framework knows neither <id name=".."/> nor android:lStar (API 31)
            if (name.endsWith(".xml")) bytes = new String(bytes, StandardCharsets.UTF_8).replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replace("<attr name=\"android:lStar\"/>", "<attr format=\"float\" name=\"android_lStar\"/>").getBytes(StandardCharsets.UTF_8);
            // Dropping the 4 chars of "res/" maps res/values/values.xml of foo.aar to
            // aar-res/foo.aar/res/values/values.xml.
            Files.createDirectories(res.resolve(name.substring(4)).getParent());
            Files.write(res.resolve(name.substring(4)), bytes);
          }
        }
        ZipEntry r = zip.getEntry("R.txt");
        Matcher manifest = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8));
        // An AAR gets its own R class only if it has a non-empty R.txt and its manifest names a
        // package; the contains check keeps a package from being repeated in --extra-packages.
        if (r != null && r.getSize() > 0 && manifest.find() && !packages.contains(manifest.group(1))) packages.add(manifest.group(1));
      }
      // An AAR with no res files adds no -S, because its res dir was never created.
      if (Files.isDirectory(res)) { aapt.add("-S"); aapt.add(res.toString()); }
    }
    // Test AARs give only their classes.jar, unpacked into test-classes, and no resources or R
    // classes.
    for (File aar : list(target.resolve("aars-test"))) try (ZipFile zip = new ZipFile(aar)) { if (zip.getEntry("classes.jar") != null) unzip(zip.getInputStream(zip.getEntry("classes.jar")), tests); }
    aapt.add("--extra-packages"); aapt.add(String.join(":", packages));
    Files.createDirectories(gen);
    run(aapt);
    Files.createDirectories(tests.resolve("com/android/tools"));
    // Robolectric reads this file from the test class path under com/android/tools. It points at
    // resources.ap_, so it is written after run(aapt).
    Files.writeString(tests.resolve("com/android/tools/test_config.properties"), "android_merged_manifest=" + args[1] + "\nandroid_merged_assets=" + args[3] + "/assets\nandroid_resource_apk="
        + target.resolve("resources.ap_") + "\nandroid_custom_package=ru.syronor.nezabyt\n");
    // trust.p12 is the last keytool output, and run throws on any failure, so its presence means
    // the earlier files exist too. Later builds then reuse the same 30-day certificate.
    if (Files.exists(tls.resolve("trust.p12"))) return;
    Files.createDirectories(tls);
    String keytool = System.getProperty("java.home") + "/bin/keytool", server = tls.resolve("server.p12").toString();
    run(List.of(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30", "-storetype", "PKCS12", "-dname", "CN=app2.service.example",
        "-ext", "SAN=dns:app2.service.example", "-keystore", server, "-storepass", "standin"));
    run(List.of(keytool, "-exportcert", "-rfc", "-alias", "standin", "-keystore", server, "-storepass", "standin", "-file", tls.resolve("server.pem").toString()));
    // Only the certificate goes into trust.p12, so clients can trust it without holding the
    // private key.
    run(List.of(keytool, "-importcert", "-noprompt", "-alias", "standin", "-storetype", "PKCS12", "-file", tls.resolve("server.pem").toString(), "-keystore", tls.resolve("trust.p12").toString(), "-storepass", "standin"));
    Files.writeString(tls.resolve("hosts"), "127.0.0.1 app2.service.example\n127.0.0.1 localhost\n");
  }

  /**
   * Only .aar files are kept, and they are sorted so the -S order and which jar wins a clash match
   * on every build with the same inputs. A missing dir, for which listFiles gives null, counts as
   * empty.
   */
  static File[] list(Path dir) { File[] files = dir.toFile().listFiles((d, name) -> name.endsWith(".aar")); if (files == null) return new File[0]; Arrays.sort(files); return files; }

  /**
   * inheritIO sends the tool's output to the build log. A nonzero exit aborts main with the full
   * command in the message.
   */
  static void run(List<String> command) throws Exception { if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command)); }

  static void unzip(InputStream in, Path dir) throws IOException {
    ZipInputStream zip = new ZipInputStream(in);
    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
      Path out = dir.resolve(entry.getName()).normalize();
      // Skips directories (parents are made below), META-INF (the jars' manifests would overwrite
      // each other) and any entry whose normalized path leaves dir, such as ../x.class.
      if (entry.isDirectory() || entry.getName().startsWith("META-INF/") || !out.startsWith(dir)) continue;
      Files.createDirectories(out.getParent());
      // Files.copy reads the stream only up to the end of the current entry.
      Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
