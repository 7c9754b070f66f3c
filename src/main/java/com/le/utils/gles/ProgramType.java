package com.le.utils.gles;

/**
 * What a TextureProgram samples: a 2D texture, or a 2D texture drawn upside down (for glReadPixels,
 * which returns rows bottom-up).
 */
public enum ProgramType {
    /**
     * Both sample GL_TEXTURE_2D; the flip type negates y in the vertex shader.
     */
    TEXTURE_2D, TEXTURE_2D_UPDOWN_FLIP
}
