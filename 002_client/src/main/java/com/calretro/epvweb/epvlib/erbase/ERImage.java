/*
 * Keeps an image's UID, its block count and, once InitBlocks has run, one JTextureBlock per block,
 * numbered by position. Until then the image reports zero blocks and every descriptor lookup gives
 * null. BlockDownloaded rechecks all blocks, so the ordinal passed to it doesn't change the
 * outcome.
 */
package com.calretro.epvweb.epvlib.erbase;

import com.calretro.epvweb.epvlib.jvol.JTextureBlock;

/** An image streamed in blocks; status 2 once every block is downloaded. */
public abstract class ERImage {
    public String m_strUID;
    public int status = 0;
    int m_nBlocks;
    JTextureBlock[] m_blocks = new JTextureBlock[0];

    public ERImage(String UID, int nBlocks) {
        m_strUID = UID;
        m_nBlocks = nBlocks;
    }

    public void InitBlocks() {
        // Calling this again replaces every descriptor with a fresh one at status 0.
        m_blocks = new JTextureBlock[m_nBlocks];
        for (int i = 0; i < m_nBlocks; i++) {
            m_blocks[i] = new JTextureBlock();
            m_blocks[i].ordinal = i;
        }
    }

    public abstract ERImage GetThumbnail();

    public int GetNumBlocks() {
        return m_blocks.length;
    }

    public JTextureBlock GetBlockDescriptor(int n) {
        // An index out of range gives null instead of throwing.
        return n >= 0 && n < m_blocks.length ? m_blocks[n] : null;
    }

    public void BlockDownloaded(int nOrdinal) {
        // With zero blocks the loop has nothing to check, so status becomes 2 at once.
        for (JTextureBlock tb : m_blocks)
            if (tb.status != 2)
                return;
        status = 2;
    }
}
