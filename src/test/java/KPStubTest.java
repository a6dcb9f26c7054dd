/*
 * Tests KPStub's class loading and its output helpers against jars built while the test runs. A
 * helper compiles small sources in package p with the system Java compiler. It packs the classes
 * into a jar under a temporary folder and returns that jar's folder, which the tests pass to
 * KPStub.load as the library path. The tests check which jars a load can reach, that dotted and
 * slashed class names both resolve, and which loader the loaded classes get.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KPStubTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Compiles each "package p; public class X ..." source and writes the classes into jarFile.
    private File jar(File jarFile, String... sources) throws Exception {
        File src = tmp.newFolder(), out = tmp.newFolder();
        String[] args = new String[sources.length + 2];
        args[0] = "-d";
        args[1] = out.getPath();
        for (int i = 0; i < sources.length; i++) {
            // The regex keeps only the public class name, so "package p; public class Hello {}" is
            // written as Hello.java, the file name javac requires for a public class.
            File f = new File(src, sources[i].replaceAll("(?s).*public class (\\w+).*", "$1") + ".java");
            try (FileWriter w = new FileWriter(f)) {
                w.write(sources[i]);
            }
            args[i + 2] = f.getPath();
        }
        // run returns 0 on success; the null streams make it use System.in, System.out and
        // System.err.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
        jarFile.getParentFile().mkdirs();
        try (JarOutputStream j = new JarOutputStream(new FileOutputStream(jarFile))) {
            // Only out/p is read, so every source must declare package p or its classes never
            // reach the jar.
            for (File c : new File(out, "p").listFiles()) {
                j.putNextEntry(new JarEntry("p/" + c.getName()));
                j.write(Files.readAllBytes(c.toPath()));
            }
        }
        // The folder is returned rather than the jar, because load takes a directory: "a/app.jar"
        // gives the folder a under the temporary root.
        return jarFile.getParentFile();
    }

    private File pack(String jarPath, String className) throws Exception {
        return jar(new File(tmp.getRoot(), jarPath), "package p; public class " + className + " {}");
    }

    @Test
    public void loadsClassFromPackJar() throws Exception {
        File pack = pack("a/app.jar", "Hello");
        Class c = KPStub.load(pack.getPath(), "p.Hello", null);
        assertEquals("p.Hello", c.getName());
        // The code source location is the jar file itself, not the folder that was passed in.
        assertTrue(c.getProtectionDomain().getCodeSource().getLocation().getPath().endsWith("/a/app.jar"));
    }

    @Test
    public void toIsoBytesUsesLatin1() throws Exception {
        // Latin-1 turns é (U+00E9) into the single byte 0xE9, where UTF-8 would give two bytes.
        assertArrayEquals(new byte[] {'c', 'a', 'f', (byte) 0xE9}, KPStub.toIsoBytes("caf\u00e9"));
    }

    @Test
    public void exceptionDetailsListCauseAfterArrow() {
        String s = KPStub.getExceptionDetails(new RuntimeException("outer", new IllegalStateException("inner")));
        int arrow = s.indexOf("------------------>");
        assertTrue(s.startsWith("java.lang.RuntimeException: outer"));
        assertTrue(s.contains("Stack Trace:"));
        assertTrue(arrow > 0 && s.indexOf("java.lang.IllegalStateException: inner") > arrow);
    }

    @Test
    public void loadingRules() throws Exception {
        // kpstub.conf: "*" takes the jars there, a named entry a jar in a subfolder, a blank line is skipped.
        File conf = pack("c/top.jar", "Top");
        pack("c/sub/inner.jar", "Inner");
        Files.write(new File(conf, "kpstub.conf").toPath(), "*\n\nsub/inner.jar\n".getBytes("ISO-8859-1"));
        assertEquals("p.Top", KPStub.load(conf.getPath(), "p.Top", null).getName());
        // The same load accepts a name written with slashes in place of dots.
        assertEquals("p.Inner", KPStub.load(conf.getPath(), "p/Inner", null).getName());

        // Without kpstub.conf a jar in a subfolder is not used.
        File plain = pack("n/top.jar", "Top");
        pack("n/sub/inner.jar", "Inner");
        try {
            KPStub.load(plain.getPath(), "p.Inner", null);
            fail();
        } catch (ClassNotFoundException expected) {
        }

        // The jars of the libName folder beside the library path are used.
        File withLib = pack("w/pack/app.jar", "App");
        pack("w/libs/lib.jar", "Lib");
        // "libs" resolves against the parent of the library path, so w/pack reaches the jar in
        // w/libs.
        assertEquals("p.Lib", KPStub.load(withLib.getPath(), "p.Lib", "libs").getName());

        try {
            // A folder that does not exist may fail with any exception type.
            KPStub.load(new File(tmp.getRoot(), "missing").getPath(), "p.App", null);
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void classesOfOnePackShareOneLoader() throws Exception {
        File pack = jar(new File(tmp.getRoot(), "s/app.jar"),
                "package p; public class Counter { public int n = 7; }",
                "package p; public class Reader { public static int read(Object c) { return ((Counter) c).n; } }");
        Class counter = KPStub.load(pack.getPath(), "p/Counter", null);
        Class reader = KPStub.load(pack.getPath(), "p.Reader", null);
        assertSame(counter.getClassLoader(), reader.getClassLoader());
        assertSame(reader.getClassLoader(), Thread.currentThread().getContextClassLoader());
        Object c = counter.getDeclaredConstructor().newInstance();
        // The cast inside Reader only succeeds because Counter and Reader share one loader; invoke
        // returns the boxed 7.
        assertEquals(7, reader.getMethod("read", Object.class).invoke(null, c));
    }
}
