/*
 * Loads classes by name through URLClassLoaders that are built once per library path and lib name,
 * then reused from a static map. Jar URLs come from the sibling lib folder, then from the entries
 * of kpstub.conf in the library path or, without that file, from every jar there. The chosen
 * loader also becomes the calling thread's context loader. Helpers turn a string into ISO-8859-1
 * bytes and render a throwable with its cause chain as text.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.LogManager;

public final class KPStub {
    /**
     * Entries are never removed, so each loader stays in use for the life of this class.
     */
    private static final HashMap<String, ClassLoader> cachedClassLoaders;

    static {
        // Runs once at class initialisation and clears the JVM-wide logging configuration before
        // any class is loaded.
        LogManager.getLogManager().reset();
        cachedClassLoaders = new HashMap<>();
    }

    private KPStub() {

    }

    public static Class load(String librarypath, String classname, String libName) throws Exception {
        ClassLoader classLoader;
        // The cache key pairs path and libName, so there is one loader per pack and lib folder,
        // shared by all of its classes.
        String key = librarypath + "+" + libName;

        if (!cachedClassLoaders.containsKey(key)) {
            URL[] urls = getClassLoaderUrls(librarypath, libName);
            classLoader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
            cachedClassLoaders.put(key, classLoader);
        } else {
            classLoader = cachedClassLoaders.get(key);
        }

        // Set on every call, cache hits included, so the loaded code finds this same loader
        // through the thread.
        Thread.currentThread().setContextClassLoader(classLoader);

        // Slash-separated names such as a/b/C become a.b.C, the form loadClass takes.
        return classLoader.loadClass(classname.replace('/', '.'));
    }

    private static URL[] getClassLoaderUrls(String libraryPackPath, String libName) throws Exception {
        List<URL> urlList = new ArrayList<>();
        File configFile;

        if (libName != null && libName.length() > 0) {
            // For "packs/p1" and "lib" this reads "packs/lib"; those jars go first in the list, so
            // they are searched before the pack's own.
            loadJarsInPath(Path.of(libraryPackPath).resolveSibling(libName).toString(), urlList);
        }

        configFile = new File(libraryPackPath, "kpstub.conf");

        if (configFile.exists()) {
            FileReader fr = null;
            BufferedReader br = null;

            try {
                String name;

                fr = new FileReader(configFile);
                br = new BufferedReader(fr);
                // Each line names a file in the library path; "*" adds every jar found there
                while ((name = br.readLine()) != null) {
                    if (name.length() == 0) continue;

                    if (name.equals("*")) {
                        loadJarsInPath(libraryPackPath, urlList);
                    } else {
                        File f = new File(libraryPackPath, name);
                        // The name is neither checked for existence nor for a jar extension.
                        urlList.add(f.toURI().toURL());
                    }
                }
            } finally {
                if (br != null) {
                    br.close();
                }
                if (fr != null) {
                    fr.close();
                }
            }
        } else {
            loadJarsInPath(libraryPackPath, urlList);
        }

        URL[] urls = new URL[urlList.size()];
        urlList.toArray(urls);

        return urls;
    }

    private static void loadJarsInPath(String libraryPackPath, List<URL> urlList) throws Exception {
        // A path that is not a directory makes listFiles return null, and the loop then throws
        // NullPointerException.
        for (File f: new File(libraryPackPath).listFiles()) {
            if (f.isFile() && f.getName().endsWith(".jar")) {
                urlList.add(f.toURI().toURL());
            }
        }
    }

    public static byte[] toIsoBytes(String value) throws UnsupportedEncodingException {
        return value.getBytes("ISO-8859-1");
    }

    public static String getExceptionDetails(Throwable tr) {
        StringBuilder sb = new StringBuilder();
        appendThrowableRecursively(tr, sb);
        return sb.toString();
    }

    private static void appendThrowableRecursively(Throwable tr, StringBuilder sb) {
        String ls = System.getProperty("line.separator");

        sb.append(tr.toString());
        sb.append(ls);
        sb.append("Stack Trace:");
        sb.append(ls);

        // Each frame goes on its own tab-indented line.
        for (StackTraceElement e : tr.getStackTrace()) {
            sb.append("\t" + e.toString());
            sb.append(ls);
        }

        Throwable cause = tr.getCause();
        // Each cause follows an arrow line, one recursion level per link in the chain.
        if (cause != null) {
            sb.append("------------------>");
            sb.append(ls);

            appendThrowableRecursively(cause, sb);
        }
    }
}
