// Does the native host's part: java -cp target/classes example/Host.java LIBRARY_PATH CLASS_NAME [LIB_NAME]
public class Host {
    public static void main(String[] args) throws Exception {
        try {
            Class c = KPStub.load(args[0], args[1], args.length > 2 ? args[2] : null);
            String where = c.getProtectionDomain().getCodeSource().getLocation().toString();
            System.out.write(KPStub.toIsoBytes(c.getName() + " " + where + System.lineSeparator()));
            System.out.flush();
        } catch (Exception e) {
            System.err.print(KPStub.getExceptionDetails(e));
            System.exit(1);
        }
    }
}
