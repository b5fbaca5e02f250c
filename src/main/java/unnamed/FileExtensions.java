package unnamed;

/**
 * File name extensions, in the form that {@link PathHelper#normalizeExtension(String)} gives the
 * category definitions: without the dot.
 */
public final class FileExtensions {

    private FileExtensions() {
    }

    /**
     * @return the text after the last dot, as written; empty when the name has no dot, or only a
     * leading one (".profile"), or ends with one
     */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot <= 0 ? "" : fileName.substring(dot + 1);
    }
}
