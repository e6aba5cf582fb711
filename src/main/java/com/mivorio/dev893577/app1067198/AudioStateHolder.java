/*
 * A holder that cannot be instantiated, kept only for the AudioState enum.
 */
package com.mivorio.dev893577.app1067198;

public final class AudioStateHolder {

    /**
     * The state names that the audio service broadcasts.
     */
    public enum AudioState {
        Paused
    }

    private AudioStateHolder() {
    }
}
