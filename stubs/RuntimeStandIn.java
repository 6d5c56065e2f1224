/*
 * Stand-in for a Java 8 or 11 to 16 runtime, which these machines lack: the program accepts only
 * those (PKCS11Helper.getP11Instance) and only Java 17 is here. It sets java.version to an 11.x
 * value and starts the program's main window. Run as a source file, with the built jar on the
 * class path (see README).
 */
public class RuntimeStandIn {

    public static void main(String[] args) {
        System.setProperty("java.version", "11.0.24");
        com.obveren.MainGestor.main(args);
    }
}
