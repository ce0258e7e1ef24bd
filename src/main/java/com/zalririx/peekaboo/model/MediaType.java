/*
 * Kinds of media a person holds; Person.from reads them back by their stored names.
 */
package com.zalririx.peekaboo.model;

public enum MediaType {
    PHOTO,
    VIDEO
}
