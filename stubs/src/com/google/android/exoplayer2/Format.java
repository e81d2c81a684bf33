// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2;

public final class Format {
    public final String id;
    public final String sampleMimeType;
    public final String language;

    Format(String id, String sampleMimeType, String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.language = language;
    }

    @Override
    public String toString() {
        // Prints three fields here; ExoPlayer's also prints label, codecs, bitrate and sizes.
        return "Format(" + id + ", " + sampleMimeType + ", " + language + ")";
    }

    public static final class Builder {
        private String id;
        private String sampleMimeType;
        private String language;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setSampleMimeType(String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public Format build() {
            return new Format(id, sampleMimeType, language);
        }
    }
}
