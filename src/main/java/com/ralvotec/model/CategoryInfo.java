package com.ralvotec.model;

/**
 * The number of files and the total size a category has in the backup set. The category is null
 * when its id matches no known category, and such an entry is not valid.
 */
public class CategoryInfo {

    private Category category;
    private long numberOfResults;
    private long totalSize;

    /**
     * Creates an empty entry: no category, no files, no size.
     */
    public CategoryInfo() {
    }

    public CategoryInfo(Category category, long numberOfResults, long totalSize) {
        this.category = category;
        this.numberOfResults = numberOfResults;
        this.totalSize = totalSize;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public long getNumberOfResults() {
        return numberOfResults;
    }

    public void setNumberOfResults(long numberOfResults) {
        this.numberOfResults = numberOfResults;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * @return true when the entry belongs to a known category
     */
    public boolean isValid() {
        return category != null;
    }

    @Override
    public String toString() {
        return "CategoryInfo{category=" + category + ", numberOfResults=" + numberOfResults
                + ", totalSize=" + totalSize + "}";
    }
}
