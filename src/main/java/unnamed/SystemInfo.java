package unnamed;

import java.io.File;

/**
 * Facts about the operating system the program runs on.
 */
public final class SystemInfo {

    private SystemInfo() {
    }

    /**
     * The running system, read once from the os.name property and the environment.
     */
    public static final class Current {

        private static final String OS_NAME = System.getProperty("os.name", "");

        public static final boolean nonWindows = !OS_NAME.startsWith("Windows");

        public static final boolean windowsXp = OS_NAME.equals("Windows XP");

        public static final boolean windowsServer = !nonWindows && OS_NAME.contains("Server");

        /**
         * The program files folder; null on other systems than Windows.
         */
        public static final File programFiles = nonWindows ? null
                : programFilesFolder("ProgramFiles", "ProgramFiles(x86)");

        /**
         * The second program files folder ("Program Files (x86)" on 64-bit Windows); the same as
         * programFiles where there is only one; null on other systems than Windows.
         */
        public static final File alternateProgramFiles = nonWindows ? null
                : programFilesFolder("ProgramFiles(x86)", "ProgramFiles");

        private Current() {
        }

        private static File programFilesFolder(String variable, String fallbackVariable) {
            String folder = System.getenv(variable);
            if (folder == null) {
                folder = System.getenv(fallbackVariable);
            }
            return new File(folder == null ? "C:\\Program Files" : folder);
        }
    }
}
