package com.ralvotec.model;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Lets JAXB carry a {@link Path}, which it can't bind itself, as its string form. A null path
 * stays null both ways.
 */
public class PathAdapter extends XmlAdapter<String, Path> {

    @Override
    public Path unmarshal(String value) {
        return value == null ? null : Paths.get(value);
    }

    @Override
    public String marshal(Path path) {
        return path == null ? null : path.toString();
    }
}
