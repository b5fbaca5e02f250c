package com.ralvotec.model;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Which files a backup uploads: those whose name matches one of the patterns (regular
 * expressions over the whole file name) and, when there is a size limit, no larger than it.
 */
public class BackupSettings {

    private final List<String> fileNamePatterns;
    private final List<Pattern> compiledPatterns;
    /** In bytes; 0 means no limit. */
    private final long maxFileSize;
    private final boolean includeAll;

    public BackupSettings(List<String> fileNamePatterns, long maxFileSize, boolean includeAll) {
        this.fileNamePatterns = fileNamePatterns;
        this.compiledPatterns = fileNamePatterns.stream().map(Pattern::compile)
                .collect(Collectors.toList());
        this.maxFileSize = maxFileSize;
        this.includeAll = includeAll;
    }

    /**
     * The size is that of the file's version when it has one, else the size on disk.
     *
     * @return true when the file is larger than the limit, or its name matches no pattern
     */
    public boolean isOverLimit(BackupSetFile file) {
        File localFile = new File(file.getPath());
        long size = file.getVersion() != null ? file.getVersion().getFileSize() : localFile.length();
        if (maxFileSize > 0 && size > maxFileSize) {
            return true;
        }
        String name = localFile.getName();
        return compiledPatterns.stream().noneMatch(pattern -> pattern.matcher(name).matches());
    }

    @Override
    public String toString() {
        return "BackupSettings{fileNamePatterns=" + fileNamePatterns + ", maxFileSize="
                + maxFileSize + ", includeAll=" + includeAll + "}";
    }
}
