package unnamed;

/**
 * The encryption applied to file versions before they are uploaded.
 */
public final class Encryption {

    private Encryption() {
    }

    /**
     * A cipher with its parameters. Each chunk file holds the IV, then the cipher text with the
     * authentication tag at its end.
     */
    public enum Mode {
        /**
         * AES-256 in GCM mode, a fresh 12-byte IV per chunk and a 128-bit tag.
         */
        DEFAULT("AES", "AES/GCM/NoPadding", 256, 12, 128);

        private final String keyAlgorithm;
        private final String transformation;
        private final int keyBits;
        private final int ivBytes;
        private final int tagBits;

        Mode(String keyAlgorithm, String transformation, int keyBits, int ivBytes, int tagBits) {
            this.keyAlgorithm = keyAlgorithm;
            this.transformation = transformation;
            this.keyBits = keyBits;
            this.ivBytes = ivBytes;
            this.tagBits = tagBits;
        }

        public String getKeyAlgorithm() {
            return keyAlgorithm;
        }

        public String getTransformation() {
            return transformation;
        }

        public int getKeyBits() {
            return keyBits;
        }

        public int getIvBytes() {
            return ivBytes;
        }

        public int getTagBits() {
            return tagBits;
        }
    }
}
