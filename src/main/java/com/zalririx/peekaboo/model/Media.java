package com.zalririx.peekaboo.model;

import java.io.Serializable;

/**
 * A person's photo or video: its type and the path or Uri string of its file.
 */
public class Media implements Serializable {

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
}
