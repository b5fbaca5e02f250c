package com.ralvotec.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories that make up a backup set, the manual selection category included. The list
 * is live: callers fill it in place.
 */
public class BackupSet {

    private final List<Category> categories = new ArrayList<>();

    public List<Category> getCategories() {
        return categories;
    }
}
