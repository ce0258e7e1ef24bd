/*
 * A serializable value pairing a media type with the path or Uri string of its file. Two instances
 * count as equal when both fields match, so copies restored from serialized state compare equal to
 * the originals.
 */
package com.zalririx.peekaboo.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A person's photo or video: its type and the path or Uri string of its file.
 */
public class Media implements Serializable {

    /**
     * A fixed version id lets a serialized instance be read back as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private MediaType type;
    private String uri;

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Equal by type and uri, so that a draft restored from saved state still matches the saved
     * media that it is.
     */
    @Override
    public boolean equals(Object o) {
        // The type is compared by identity, which suits an enum, and Objects.equals lets either
        // uri be null without throwing.
        return o instanceof Media && type == ((Media) o).type && Objects.equals(uri, ((Media) o).uri);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances always land in the
        // same hash bucket.
        return Objects.hash(type, uri);
    }
}
