/*
 * Kinds of media, with PHOTO as the single constant.
 */
package com.ji.gallerywear;

public enum MediaType {
    PHOTO
}
