/*
 * CONTENT is the only placement there is.
 */
package com.mivorio.dev893577.app1067198;

/**
 * Where on a screen a banner goes.
 */
public enum AdPlacement {
    CONTENT
}
