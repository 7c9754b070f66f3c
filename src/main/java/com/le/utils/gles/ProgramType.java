package com.le.utils.gles;

/**
 * What a TextureProgram samples: a 2D texture, a 2D texture drawn upside down (for glReadPixels,
 * which returns rows bottom-up), or an external OES texture such as the camera's.
 */
public enum ProgramType {
    TEXTURE_2D, TEXTURE_2D_UPDOWN_FLIP, TEXTURE_EXT
}
